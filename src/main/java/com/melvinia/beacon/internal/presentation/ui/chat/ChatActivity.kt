/*
 * Runs the live chat screen. onCreate wires the header and rating views to one shared
 * MotionSceneDelegate, feeds stored chat events into the list, sends chat state updates to render,
 * and then launches load to resolve any existing session. Sending text and uploading a file both
 * end in startIfIdle, which starts the server session; the chat-active check and the starting flag
 * keep it to one start at a time. While emailRequired is set, the next send is treated as an
 * e-mail rather than a message. A Finished update hides the composer and hands the agent to the
 * rating view, whose event closes the screen.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.beacon.ext.openDocumentPicker
import app.beacon.ext.openFileWithChooser
import app.chat.ChatAttachmentUploader
import app.chat.ChatEmailSubmitter
import app.chat.ChatLimitChecker
import app.chat.ChatMessageSender
import app.chat.ChatResult
import app.chat.ChatSessionController
import app.chat.ChatStartupCoordinator
import app.chat.ChatTypingIndicator
import app.chat.rating.ChatRatingView
import app.chat.state.ChatEventSender
import app.chat.state.ChatState
import app.chat.store.ChatEventMapper
import app.chat.store.ChatEventRepository
import app.strings.AttachmentFileSystem
import app.strings.BaseBeaconActivity
import app.ui.binding.ChatHeaderBinding
import app.ui.binding.EndChatDialogBinding
import chat.items.ChatEventAdapter
import chat.model.Agent
import chat.model.AttachmentChatItem
import chat.model.MediaUi
import chatheader.ChatHeaderView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.presentation.common.widget.chat.ChatComposerBottomBar
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import repository.ArticleRepository

/**
 * The chat: the header with the agents, the transcript kept in the chat database, the composer
 * that sends messages and attachments (or takes the visitor's e-mail when the chat asks for it),
 * and ending and rating the chat. The chat itself starts with the visitor's first message.
 */
class ChatActivity : BaseBeaconActivity() {

    /**
     * Public and lateinit, and assigned in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ChatHeaderBinding

    private lateinit var composer: ChatComposerBottomBar
    private lateinit var header: ChatHeaderView
    private lateinit var rating: ChatRatingView
    private val datastore: BeaconDatastore by inject()
    private val chatState: ChatState by inject()
    private val sessionController: ChatSessionController by inject()
    private val startupCoordinator: ChatStartupCoordinator by inject()
    private val messageSender: ChatMessageSender by inject()
    private val attachmentUploader: ChatAttachmentUploader by inject()
    private val typingIndicator: ChatTypingIndicator by inject()
    private val emailSubmitter: ChatEmailSubmitter by inject()
    private val limitChecker: ChatLimitChecker by inject()
    private val eventSender: ChatEventSender by inject()
    private val eventRepository: ChatEventRepository by inject()
    private val synchronizer: ChatEventSynchronizerService by inject()
    private val mapper: ChatEventMapper by inject()
    private val errorHandler: ChatErrorHandler by inject()
    private val repository: ArticleRepository by inject()
    private val fileSystem: AttachmentFileSystem by inject()
    /**
     * A failed message and a failed upload both go to resend by event id. Opening an attachment
     * and tapping an image both go to open, and the tap's second argument is ignored.
     */
    private val adapter = ChatEventAdapter(
        messageFailToDeliverCallback = { resend(it.id) },
        onOpenAttachment = { open(it) },
        attachmentUploadFailsListener = { resend(it.eventId) },
        onImageTap = { attachment, _ -> open(attachment) }
    )
    /**
     * The last flattened list from the event observer, and empty until the first emission;
     * pickAttachment checks the attachment limit against it.
     */
    private var items: List<MediaUi> = emptyList()
    /**
     * Set from a ready session or a Started update. While it is null, endChat reports
     * USER_END_CHAT_UNASSIGNED and a Finished update gives the rating view no agent.
     */
    private var agent: Agent? = null
    /**
     * True from MissingEmailState until submitEmail gets EmailAccepted. Meanwhile send routes the
     * input to submitEmail, and showComposer passes the flag to the composer.
     */
    private var emailRequired = false
    /**
     * True only while startChatSession runs, so a send or upload made before it returns does not
     * start a second session.
     */
    private var starting = false

    override fun initView() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.hs_beacon_activity_chat, null)
        setContentView(root)
        binding = ChatHeaderBinding.bind(root)
        composer = root.findViewById(R.id.chatComposer)
        // The header and the rating view get the same delegate, so both drive transitions on the
        // one chat motion layout.
        val scene = MotionSceneDelegate(
            binding.chatMotionLayout,
            MotionSceneDelegate.States(
                R.id.hs_beacon_chat_header_cs_agents,
                R.id.hs_beacon_chat_header_cs_agent_assigned,
                R.id.hs_beacon_chat_header_cs_closed,
                R.id.hs_beacon_chat_header_cs_chat_ended,
                R.id.hs_beacon_chat_header_cs_chat_ended_rate
            )
        )
        header = ChatHeaderView.create(this, scene)
        header.setOnBackClickListener { finish() }
        header.setOnExitClickListener { confirmEnd() }
        rating = ChatRatingView.create(this, scene)
        // Any event from the rating view closes the activity.
        rating.getEventLiveData().observe(this) { finish() }
        // Restored only after both views exist; on a first launch the bundle is null and this is
        // skipped.
        savedInstanceState?.let { header.restoreState(it); rating.restoreViewState(it) }

        // stackFromEnd anchors a short transcript at the bottom, next to the composer.
        binding.recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recyclerView.adapter = adapter
        // Each index is mapped with the event at index+1 first and the one at index-1 second, and
        // getOrNull gives null past either end. With three events, index 0 passes (events[1],
        // null, events[0]) and index 2 passes (null, events[1], events[2]). flatMap lets one event
        // yield several items.
        eventRepository.observeChatEvents().observe(this) { events ->
            // each event with its older and newer neighbours, which group the bubbles by author
            items = events.indices.flatMap { mapper.toChatEventUis(events.getOrNull(it + 1), events.getOrNull(it - 1), events[it]) }
            adapter.submitEvents(items)
        }
        // Any insertion, whatever its range, scrolls to the last item so the newest message stays
        // in view.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
                binding.recyclerView.scrollToPosition(adapter.itemCount - 1)
        })
        chatState.getState().observe(this) { render(it) }
        lifecycleScope.launch { load() }
    }

    private suspend fun load() {
        // A session that is ready comes with an agent and its own attachment setting; every other
        // result is handled as a chat without an agent.
        when (val result = sessionController.resolveChatSession()) {
            is ChatResult.ChatResultReady -> {
                agent = result.agent
                header.assignAgent(result.agent)
                showComposer(result.allowAttachments)
            }
            else -> {
                // no agent yet: the help bot greets a new chat, and the visitor's first message starts one
                header.updateAgents(runCatching { repository.fetchAgents() }.getOrDefault(emptyList()))
                // The typing indicator and greeting run only when no chat is active, so reopening
                // a running chat does not greet again.
                if (!chatState.isActive()) {
                    typingIndicator.updateTypingIndicator(true)
                    eventSender.sendGreeting()
                }
                showComposer(datastore.contactFormOptions.allowAttachments)
            }
        }
    }

    /**
     * Only four updates change the screen; every other update is ignored.
     */
    private fun render(state: ChatState.Update) {
        when (state) {
            ChatState.Update.MissingEmailState -> {
                emailRequired = true
                // emailRequired is set before showComposer, because the composer is rebuilt from
                // the flag's current value. The prompt goes out in its own coroutine because
                // render is not suspending.
                showComposer(false)
                lifecycleScope.launch { eventSender.sendEmailPrompt() }
            }
            ChatState.Update.AwaitingAgentState -> synchronizer.start()
            is ChatState.Update.Started -> {
                agent = mapper.toAuthorUi(state.agent).also { header.assignAgent(it) }
                synchronizer.start()
            }
            is ChatState.Update.Finished -> {
                // Syncing stops before the composer is hidden. The rating view gets an agent only
                // if one was assigned during this screen's life.
                synchronizer.stop()
                composer.visibility = View.GONE
                header.onKeyboardVisibilityChanged()
                agent?.let { rating.assignAgent(it) }
            }
            else -> Unit
        }
    }

    private fun showComposer(allowAttachments: Boolean) {
        // The arguments are the attachments flag, the picker callback, emailRequired, a no-op
        // lambda, send and upload. Each call rebuilds the composer, so callers must set
        // emailRequired first.
        composer.show(allowAttachments, ::pickAttachment, emailRequired, {}, ::send, ::upload)
    }

    private fun send() {
        val text = composer.messageInput
        // The input is read and cleared before the coroutine starts, so it is cleared even if
        // sending later fails.
        composer.clearInput()
        lifecycleScope.launch {
            // In e-mail mode the text is never sent as a message.
            if (emailRequired) return@launch submitEmail(text)
            messageSender.sendMessage(text)
            startIfIdle(datastore.userHasEmail())
        }
    }

    private suspend fun submitEmail(email: String) {
        when (emailSubmitter.submitEmail(email)) {
            // On an invalid address emailRequired stays true, so the next send is tried as an
            // e-mail again; the input was already cleared by send.
            ChatEmailSubmitter.SubmitResult.InvalidEmail -> composer.showError(stringResolver.getEmailValidationLabel())
            ChatEmailSubmitter.SubmitResult.EmailAccepted -> {
                emailRequired = false
                eventSender.sendConfirmationMessage()
                showComposer(datastore.contactFormOptions.allowAttachments)
                // The address was just accepted, so the session starts with hasEmail true and does
                // not ask the datastore.
                startIfIdle(true)
            }
        }
    }

    /** Starts the chat on the server once, with what the visitor wrote so far. */
    private suspend fun startIfIdle(hasEmail: Boolean) {
        // lifecycleScope runs on the main thread and nothing suspends between this check and
        // setting the flag, so two coroutines cannot both get past it.
        if (chatState.isActive() || starting) return
        starting = true
        try {
            startupCoordinator.startChatSession(hasEmail)
        } catch (e: Exception) {
            errorHandler.handleError(e)
            eventSender.sendGenericError()
        } finally {
            starting = false
        }
    }

    private fun pickAttachment() {
        // When the limit is reached the picker is not opened; only an error is shown.
        if (limitChecker.checkChatLimit(items) == ChatLimitChecker.LimitResult.LimitReached) {
            composer.showError(stringResolver.getChatMaxAttachmentsReached())
        } else {
            openDocumentPicker()
        }
    }

    private fun upload(uri: Uri) {
        lifecycleScope.launch {
            // The URI is resolved to a document file before uploading. An attachment starts the
            // chat just as a first message does.
            attachmentUploader.uploadAttachment(uri, fileSystem.resolveDocumentFile(uri))
            startIfIdle(datastore.userHasEmail())
        }
    }

    /**
     * A local URI is preferred; otherwise a non-empty remote URL is parsed. With neither, nothing
     * opens.
     */
    private fun open(attachment: AttachmentChatItem) {
        (attachment.localUri ?: attachment.url.takeIf { it.isNotEmpty() }?.let(Uri::parse))?.let { openFileWithChooser(it) }
    }

    private fun resend(eventId: String) {
        lifecycleScope.launch {
            try {
                // Resend failures go to the error handler and are not shown here.
                eventRepository.resendEventById(eventId)
            } catch (e: Exception) {
                errorHandler.handleChatMissingOrIgnore(e)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a successful result for PICK_ATTACHMENT that carries a URI uploads; a cancelled
        // pick is ignored.
        if (requestCode == PICK_ATTACHMENT && resultCode == RESULT_OK && uri != null) upload(uri)
    }

    /** Ends the chat, or only leaves it running (minimize), as the visitor chooses. */
    private fun confirmEnd() {
        // With no active chat there is nothing to end, so the screen closes without the dialog.
        if (!chatState.isActive()) return finish()
        val dialog = BottomSheetDialog(this)
        val end = EndChatDialogBinding.inflate(layoutInflater, null, false)
        end.endChatHeader.text = stringResolver.chatEndDialogHeader
        end.endButtonLabel.text = stringResolver.getEndChat()
        end.hideButtonLabel.text = stringResolver.getMinimizeChatLabel()
        end.endChatLayout.setOnClickListener { dialog.dismiss(); endChat() }
        // Minimize only closes the screen and sends no closed event.
        end.hideChatLayout.setOnClickListener { dialog.dismiss(); finish() }
        dialog.setContentView(end.root)
        dialog.show()
    }

    private fun endChat() {
        lifecycleScope.launch {
            try {
                // A failed closed event is caught, so chatState.finish still runs. The reason
                // depends on whether an agent was ever assigned.
                eventRepository.sendBeaconClosedEvent()
            } catch (e: Exception) {
                errorHandler.handleChatMissingOrIgnore(e)
            }
            chatState.finish(if (agent == null) ChatState.ChatStateReason.USER_END_CHAT_UNASSIGNED else ChatState.ChatStateReason.USER_END_CHAT)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These states are what onCreate restores.
        header.saveState(outState)
        rating.saveViewState(outState)
    }

    companion object {
        /**
         * The intent that opens the chat; [fromNotification] tells it was opened from one.
         */
        @JvmStatic
        fun newIntent(context: Context, fromNotification: Boolean = false): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_FROM_NOTIFICATION, fromNotification)

        const val EXTRA_FROM_NOTIFICATION = "com.melvinia.beacon.ui.EXTRA_FROM_NOTIFICATION"

        /** The request code openDocumentPicker delivers the picked document under. */
        private const val PICK_ATTACHMENT = 1009
    }
}
