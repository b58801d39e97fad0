/*
 * Loads the contact form state, builds the form from its options, validates it and sends it, then
 * swaps the form for the sent view. load puts a MessageState.Loaded into state, and showForm adds
 * only the fields the options and the datastore call for. send collects FormFieldValues and marks
 * what is missing; only when nothing is missing does it log in, identify the customer, upload the
 * attachments and create the conversation. Picked files are uploaded and appended to the
 * attachments list, which send reads. Until sent is set, onPause saves the current values as a
 * draft.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import analytics.AnalyticsTracker
import app.conversation.MessageFormStateLoader
import app.conversation.PrefilledFormSaver
import app.mock.beacon.ApiClient
import app.preferences.EmailValidator
import app.strings.AttachmentHelper
import app.strings.BaseBeaconActivity
import app.ui.binding.SendMessageBinding
import chat.IdentifyCustomerUseCase
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.launch
import model.Attachment
import model.FormFieldValues
import model.MissingFields
import org.koin.core.component.inject
import reply.AttachmentUploaderUseCase

/**
 * The contact form (SendMessageBinding): name, e-mail, subject, message, custom fields and
 * attachments as the beacon's contact form options ask; the ended view once the conversation is
 * created.
 */
class SendMessageActivity : BaseBeaconActivity() {

    private lateinit var binding: SendMessageBinding
    private val datastore: BeaconDatastore by inject()
    private val formStateLoader: MessageFormStateLoader by inject()
    private val formSaver: PrefilledFormSaver by inject()
    private val attachmentHelper: AttachmentHelper by inject()
    private val attachmentUploader: AttachmentUploaderUseCase by inject()
    private val apiClient: ApiClient by inject()
    private val tracker: AnalyticsTracker by inject()
    private val identifyCustomerUseCase: IdentifyCustomerUseCase by inject()
    /**
     * Set only by load; onPause checks that it is initialized before saving a draft, because it
     * can run before the load finishes.
     */
    private lateinit var state: MessageState.Loaded
    /**
     * Kept in pick order: showForm refills it from the state's attachments, onActivityResult
     * appends to it, and send uploads it.
     */
    private val attachments = mutableListOf<Attachment>()
    /**
     * Set only once the conversation is created, so that onPause stops saving a draft.
     */
    private var sent = false

    /**
     * The fields are lazy and reused, so they keep their text when showForm adds them again. A
     * field that was never added still exists and reads as empty, which lets values() fall back to
     * the datastore.
     */
    private val nameField by lazy { field(stringResolver.getNameLabel(), InputType.TYPE_TEXT_VARIATION_PERSON_NAME) }
    private val emailField by lazy { field(stringResolver.getEmailLabel(), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) }
    /**
     * A variation of 0 leaves plain TYPE_CLASS_TEXT.
     */
    private val subjectField by lazy { field(stringResolver.getSubjectLabel(), 0) }
    private val messageField by lazy { field(stringResolver.getMessageLabel(), InputType.TYPE_TEXT_FLAG_MULTI_LINE) }
    private val customFieldsView by lazy { BeaconFormCustomFieldsView(this) }
    private val attachmentsText by lazy { TextView(this) }

    override fun initView() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SendMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarExpandedTitle.text = stringResolver.getSendAMessage()
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.messageSentView.binding.returnHomeButton.setOnClickListener { finish() }
        load()
    }

    /**
     * The finally block hides the spinner on both success and failure.
     */
    private fun load() {
        binding.beaconLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                state = formStateLoader.loadMessageState()
                showForm()
            } catch (e: Exception) {
                // The error action hides the error view and runs load again as a retry.
                showError(e) {
                    binding.errorView.visibility = View.GONE
                    load()
                }
            } finally {
                binding.beaconLoading.visibility = View.GONE
            }
        }
    }

    /**
     * The variation is OR-ed onto TYPE_CLASS_TEXT; for example, TYPE_TEXT_FLAG_MULTI_LINE gives a
     * multi-line text field.
     */
    private fun field(label: String, variation: Int) = EditText(this).apply {
        hint = label
        inputType = InputType.TYPE_CLASS_TEXT or variation
    }

    private fun showForm() {
        val form = binding.messageForm
        val options = state.options
        val prefilled = state.preFilledForm
        // Android throws when a view that already has a parent is added again, so the form is
        // emptied before a reload rebuilds it.
        form.removeAllViews()
        // The name field appears only when the options show it and the datastore has no name. The
        // e-mail field appears only when the user has no e-mail.
        if (options.showName && datastore.name.isNullOrEmpty()) form.addView(nameField.apply { setText(prefilled.name) })
        if (!datastore.userHasEmail()) form.addView(emailField.apply { setText(prefilled.email) })
        if (options.showSubject) form.addView(subjectField.apply { setText(prefilled.subject) })
        form.addView(messageField.apply { setText(prefilled.text) })
        form.addView(customFieldsView)
        // The callback passed here does nothing.
        customFieldsView.render(state) { _, _ -> }
        form.addView(attachmentsText)
        // The list is rebuilt from the state's LinkedHashMap, in insertion order.
        attachments.clear()
        attachments.addAll(state.attachments.values)
        showAttachments()
        binding.beaconBottomBar.render(options.allowAttachments, true, { pickAttachment() }, { send() })
    }

    /**
     * Values are trimmed. An empty name falls back to the datastore name or an empty string, and
     * an empty e-mail falls back to datastore.email, so hidden fields still send known values.
     * toList copies the attachments as they are at this moment.
     */
    private fun values() = FormFieldValues(
        name = nameField.text.toString().trim().ifEmpty { datastore.name.orEmpty() },
        subject = subjectField.text.toString().trim(),
        message = messageField.text.toString().trim(),
        email = emailField.text.toString().trim().ifEmpty { datastore.email },
        fields = customFieldsView.values(),
        attachments = attachments.toList()
    )

    /**
     * The name counts as missing only when its field is on screen, that is, when it has a parent.
     * The subject counts only when shown. The message is always required. The e-mail is validated
     * after its fallback. A required custom field is missing when its value is blank. Example:
     * name and subject hidden, message "Hi", and a valid stored e-mail give a complete form, and
     * it sends.
     */
    private fun send() {
        val values = values()
        val options = state.options
        val missing = MissingFields(
            nameMissing = nameField.parent != null && values.name.isBlank(),
            subjectMissing = options.showSubject && values.subject.isBlank(),
            messageMissing = values.message.isBlank(),
            emailMissing = !EmailValidator.isValid(values.email),
            missingRequiredCustomFields = values.fields.filter { it.key.required && it.value.value.isBlank() }.keys.toList()
        )
        // Filled fields get a null error, which clears a message left by an earlier tap.
        nameField.error = if (missing.nameMissing) getString(R.string.help_field_required, stringResolver.getNameLabel()) else null
        emailField.error = if (missing.emailMissing) stringResolver.getEmailValidationLabel() else null
        subjectField.error = if (missing.subjectMissing) getString(R.string.help_field_required, stringResolver.getSubjectLabel()) else null
        messageField.error = if (missing.messageMissing) getString(R.string.help_field_required, stringResolver.getMessageLabel()) else null
        // When anything is missing, the custom fields are drawn again with the missing set, and
        // nothing is sent.
        if (!missing.isComplete) {
            customFieldsView.render(state.copy(missingFields = missing)) { _, _ -> }
            return
        }
        binding.beaconLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // The typed e-mail is used to log in only when the datastore has none; a blank
                // name becomes null.
                if (!datastore.userHasEmail()) datastore.login(values.email, values.name.ifEmpty { null })
                // the customer, with the attributes the app set, is known before the conversation
                identifyCustomerUseCase.identifyCustomer()
                // Ids come back in attachment order. zip sets each id as its attachment's
                // originalUri and stops at the shorter of the two lists.
                val ids = attachmentUploader.upload(values.attachments)
                apiClient.createConversation(
                    values.copy(attachments = values.attachments.zip(ids) { a, id -> a.copy(originalUri = id) }),
                    emptyList(), tracker.recordedEvents(), values.nonEmptyFields.mapKeys { it.key.toString() })
                // After success, the activity marks itself sent, returns RESULT_OK, clears the
                // draft and records that a conversation exists.
                sent = true
                setResult(RESULT_OK)
                datastore.clearContactFormDraft()
                datastore.hasPreviousConversations = true
                showSent(values.email)
            } catch (e: Exception) {
                // This error action only hides the error view; the form stays on screen for
                // another attempt.
                showError(e) { binding.errorView.visibility = View.GONE }
            } finally {
                binding.beaconLoading.visibility = View.GONE
            }
        }
    }

    /**
     * Hides the form and the bottom bar and shows the sent view with the e-mail that was used.
     */
    private fun showSent(email: String) {
        binding.scrollView.visibility = View.GONE
        binding.beaconBottomBar.visibility = View.GONE
        with(binding.messageSentView.binding) {
            headerText.text = getString(R.string.help_message_sent)
            descriptionText.text = getString(R.string.help_message_sent_text, email)
            returnHomeButton.text = stringResolver.getChatEndCalloutLink()
            secondaryButton.visibility = View.GONE
        }
        binding.messageSentView.visibility = View.VISIBLE
    }

    private fun pickAttachment() {
        // Opens the system document picker for any openable file; the result returns to
        // onActivityResult under PICK_ATTACHMENT.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ATTACHMENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other request codes, cancelled picks and results that carry no URI.
        if (requestCode != PICK_ATTACHMENT || resultCode != RESULT_OK || uri == null) return
        lifecycleScope.launch {
            try {
                // Each pick is handled in its own coroutine and is appended when its upload
                // returns. On failure the error is shown and the list stays as it was.
                attachments.add(attachmentHelper.uploadAttachment(uri))
                showAttachments()
            } catch (e: Exception) {
                showError(e) { binding.errorView.visibility = View.GONE }
            }
        }
    }

    private fun showAttachments() {
        // An empty list shows blank text. Otherwise the names are joined with ", " into the
        // help_attachments string.
        attachmentsText.text = if (attachments.isEmpty()) "" else getString(R.string.help_attachments, attachments.joinToString { it.name })
    }

    /** A draft not sent is kept for the next time the form opens. */
    override fun onPause() {
        super.onPause()
        // Runs on every pause, even when nothing has been typed.
        if (!sent && ::state.isInitialized) formSaver.saveFormFieldValues(values())
    }

    /**
     * Every error goes through here; onAction decides what the error view's action does.
     */
    private fun showError(e: Throwable, onAction: () -> Unit) {
        binding.errorView.setErrorType(ErrorView.ErrorType.BeaconViewStateError(e, ErrorView.ErrorAction { onAction() }))
        binding.errorView.visibility = View.VISIBLE
    }

    companion object {
        /**
         * The request code that matches the picker's result back in onActivityResult.
         */
        private const val PICK_ATTACHMENT = 4101
    }
}
