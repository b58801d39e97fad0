/*
 * Renders the chat composer bar, with its input field, send button, attachment icon and progress
 * indicator inflated from a binding. Call show() before using the bar. It sets up the input for
 * either an email address or a free message, and routes the enter key, the editor action and the
 * send button through one check that skips blank input. It also starts the button disabled. Text
 * and typing listeners are attached only in message mode, and strings and colors come from
 * injected resolvers.
 */
package com.melvinia.beacon.internal.presentation.common.widget.chat

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout
import app.beacon.ext.addTextChangeListener
import app.beacon.ext.addTypingListener
import app.beacon.ext.applyButtonColors
import app.beacon.ext.applyProgressTint
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import app.beacon.ext.setOnEditorAction
import app.beacon.ext.setVisibleOrGone
import app.koin.KoinAware
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import app.ui.binding.ChatComposerBottomBarBinding
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.common.extensions.layoutInflater
import org.koin.core.component.inject

class ChatComposerBottomBar @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0
) : LinearLayout(
    context,
    attrs,
    defStyleAttr,
    defStyleRes
),
  KoinAware {

  companion object {
    /**
     * This is used as typingTimeoutMs below, so 2_000 means two seconds given in milliseconds.
     */
    const val SECONDS_TO_RENDER_FINISH_TYPING = 2_000L
  }

  private val stringResolver: LocalizedStrings by inject()
  private val colors: BeaconColors by inject()

  /**
   * Inflation is skipped in the layout editor preview, so any member that reads binding there
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var binding: ChatComposerBottomBarBinding

  init {
    if (!isInEditMode) {
      binding = ChatComposerBottomBarBinding.inflate(
        layoutInflater,
        this,
        true
      )
    }
  }

  val messageInput: String
    get() {
      // The text is read at call time and never cached.
      return binding.chatComposeMessageInput.text.toString()
    }

  private fun afterSendTextChanged(editable: Editable) {
    // Sending is enabled only when the text has a non-whitespace character; for example, "  "
    // keeps the button disabled.
    binding.composeSend.isEnabled = editable.isNotBlank()
  }

  private fun renderAttachmentButton(
    allowAttachments: Boolean,
    attachmentClick: () -> Unit
  ) {
    // The description is set even when the icon is hidden right after.
    binding.chatAttachmentIcon.contentDescription = stringResolver.getAttachAFile()

    if (allowAttachments) {
      binding.chatAttachmentIcon.makeVisible()
      binding.chatAttachmentIcon.setOnClickListener {
        attachmentClick.invoke()
      }
    } else {
      binding.chatAttachmentIcon.setGone()
    }
  }

  private fun renderInputText(
    emailRequired: Boolean,
    sendClick: () -> Unit
  ) {
    // Email mode limits input to one line with the email keyboard variation, while message mode
    // allows up to five lines with capitalization and autocorrect.
    when (emailRequired) {
      true -> {
        binding.chatComposeMessageInput.apply {
          hint = stringResolver.getChatEmailHint()
          inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
          maxLines = 1
        }
      }

      false -> {
        binding.chatComposeMessageInput.apply {
          hint = stringResolver.getMessageLabel()
          inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
          maxLines = 5
        }
      }
    }

    // Only an enter key-up returns true and is consumed, so each press sends at most once; all
    // other events return false and are handled normally.
    binding.chatComposeMessageInput.setOnKeyListener { _, keyCode, event ->
      // If the event is a key-up event on the "enter" button, send the message if there is one.
      if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
        sendClickIfThereIsAMessage(sendClick)
        return@setOnKeyListener true
      }
      false
    }

    // The IME action goes through the same blank check as the enter key and the button.
    binding.chatComposeMessageInput.setOnEditorAction {
      sendClickIfThereIsAMessage(sendClick)
    }
  }

  private fun renderSendButton(
    sendClick: () -> Unit,
    isTyping: (Boolean) -> Unit,
    emailRequired: Boolean
  ) {
    // In email mode neither listener is attached, so typing is never reported and text changes do
    // not update the send button's enabled state.
    if (!emailRequired) {
      binding.chatComposeMessageInput.addTextChangeListener(
        afterTextChanged = { afterSendTextChanged(it) }
      )
      binding.chatComposeMessageInput.addTypingListener(
        typingTimeoutMs = SECONDS_TO_RENDER_FINISH_TYPING,
        isTyping = isTyping
      )
    }

    // The button click also goes through the blank check, not just through the enabled state.
    binding.composeSend.setOnClickListener {
      sendClickIfThereIsAMessage(sendClick)
    }
  }

  private fun sendClickIfThereIsAMessage(sendClick: () -> Unit) {
    // isNullOrBlank treats null, empty and whitespace-only text the same, so none of the send
    // paths calls sendClick for them.
    if (!binding.chatComposeMessageInput.text.isNullOrBlank()) {
      sendClick()
    }
  }

  /**
   * The safe call covers a null text, and the error is cleared as well so a message from showError
   * does not stay after the reset.
   */
  fun clearInput() {
    binding.chatComposeMessageInput.text?.clear()
    binding.chatComposeMessageInput.error = null
  }

  fun show(
    allowAttachments: Boolean,
    attachmentClick: () -> Unit,
    emailRequired: Boolean,
    isTyping: (Boolean) -> Unit,
    sendClick: () -> Unit,
    mediaSelected: (Uri) -> Unit
  ) {
    // The listeners are wired first and isEnabled = false is set last, so the button starts
    // disabled even if text is already present, until the next text change.
    renderInputText(emailRequired, sendClick)
    renderAttachmentButton(allowAttachments, attachmentClick)
    renderSendButton(sendClick, isTyping, emailRequired)
    binding.chatComposeProgress.applyProgressTint(colors)
    binding.composeSend.applyButtonColors(colors)
    binding.composeSend.isEnabled = false

    // The media listener is installed only when attachments are allowed; otherwise mediaSelected
    // is never called.
    if (allowAttachments) {
      binding.chatComposeMessageInput.setMediaListener { uri ->
        mediaSelected(uri)
      }
    }

    // The bar becomes visible only after all wiring and coloring are done.
    makeVisible()
  }

  fun showError(errorMessage: String) {
    // The message appears as the input field's error, which clearInput removes.
    binding.chatComposeMessageInput.error = errorMessage.toSpannableStringBuilder()
  }

  fun showLoading(loading: Boolean) {
    // A true value shows the progress indicator, and false hides it.
    binding.chatComposeProgress.setVisibleOrGone(loading)
  }
}
