/*
 * Shows one conversation. load fetches it by the intent's id and follows paging until no page is
 * left. It then swaps the full thread list into the inner adapter and marks unseen threads read.
 * The reply dialog is prefilled from the draft store and sends through SendReplyUseCase. A send
 * that succeeds reloads the conversation; closing unsent text saves it as a draft.
 * showReplyButtons picks the draft or plain reply button. Image attachments open a full-screen
 * dialog that downloads their bytes for Glide.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mock.beacon.ApiClient
import app.strings.BaseBeaconActivity
import app.ui.binding.ComposeReplyBinding
import app.ui.binding.ConversationBinding
import app.ui.binding.FullScreenImageBinding
import com.bumptech.glide.Glide
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import com.melvinia.beacon.internal.domain.model.ConversationThreadApi
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyResult
import draft.DraftStore
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import reply.SendReplyUseCase

/**
 * One conversation (ConversationBinding): its subject and threads, newest first; a reply
 * (ComposeReplyBinding, SendReplyUseCase, a draft kept in DraftStore); an image attachment full
 * screen (FullScreenImageBinding).
 */
class ConversationActivity : BaseBeaconActivity() {

    private lateinit var binding: ConversationBinding
    private val apiClient: ApiClient by inject()
    private val sendReplyUseCase: SendReplyUseCase by inject()
    private val draftStore: DraftStore by inject()
    /**
     * A missing extra becomes an empty id, which is passed to the API calls unchanged.
     */
    private val conversationId by lazy { intent.getStringExtra(EXTRA_CONVERSATION_ID).orEmpty() }
    /**
     * Shared by load and ThreadAdapter; load replaces it only after every page has arrived, so the
     * list never shows part of a conversation.
     */
    private val threads = mutableListOf<ConversationThreadApi>()
    /**
     * Holds the last reply dialog opened; it is readable from outside, set only here and not
     * cleared on dismiss.
     */
    var replyDialog: Dialog? = null
        private set

    override fun initView() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ConversationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.closeImage.setOnClickListener { finish() }
        binding.openReplyButton.setOnClickListener { openReply() }
        binding.openDraftReplyButton.setOnClickListener { openReply() }
        with(binding.dataView.binding.recyclerView) {
            layoutManager = LinearLayoutManager(this@ConversationActivity)
            adapter = ThreadAdapter()
        }
        // Pull-to-refresh reruns the whole load, including fetching every page.
        binding.refreshLayout.setOnRefreshListener { load() }
        load()
    }

    private fun load() {
        val data = binding.dataView.binding
        data.loadingView.visibility = View.VISIBLE
        data.errorView.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val conversation = apiClient.getConversation(conversationId)
                binding.titleView.text = conversation.subject
                val loaded = conversation.threads.items.toMutableList()
                var paging = conversation.threads.paging
                // Each request uses the page after the latest response's page. If the first
                // response is page 1 with hasMore, pages 2, 3 and so on follow until one reports
                // no more, each appended in turn.
                while (paging.hasMore) { // the older threads, a page at a time
                    val older = apiClient.getConversationThreads(conversationId, paging.page + 1)
                    loaded.addAll(older.items)
                    paging = older.paging
                }
                // The whole list is replaced, so the adapter is told that its full data set
                // changed.
                threads.clear()
                threads.addAll(loaded)
                data.recyclerView.adapter?.notifyDataSetChanged()
                // The threads are marked read one at a time. An exception from any of these calls
                // lands in the catch below, just like a load failure.
                threads.filter { !it.customerViewed }.forEach { apiClient.markThreadAsRead(conversationId, it.id) }
            } catch (e: Exception) {
                // The error view's retry reruns load.
                data.errorView.setErrorType(ErrorView.ErrorType.BeaconViewStateError(e, ErrorView.ErrorAction { load() }))
                data.errorView.visibility = View.VISIBLE
            } finally {
                // Runs after success and failure alike, so the spinner and refresh indicator
                // always stop and the reply buttons match the draft store.
                data.loadingView.visibility = View.GONE
                binding.refreshLayout.isRefreshing = false
                showReplyButtons()
            }
        }
    }

    private fun showReplyButtons() {
        // Exactly one of the two reply buttons is visible.
        val hasDraft = draftStore.hasDraft(conversationId)
        binding.openDraftReplyButton.visibility = if (hasDraft) View.VISIBLE else View.GONE
        binding.openReplyButton.visibility = if (hasDraft) View.GONE else View.VISIBLE
    }

    private fun openReply() {
        val reply = ComposeReplyBinding.inflate(layoutInflater, null, false)
        // The dialog uses a full-screen no-action-bar theme and is sized to match its parent
        // below.
        val dialog = Dialog(this, android.R.style.Theme_Material_Light_NoActionBar)
        var sent = false
        dialog.setContentView(reply.root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        reply.toolbar.title = binding.titleView.text
        reply.toolbar.setNavigationOnClickListener { dialog.dismiss() }
        reply.replyMessageInputLayout.hint = stringResolver.getAddYourMessageHere()
        reply.replyMessage.setText(draftStore.getDraft(conversationId))
        // The trailing lambda is the send action.
        reply.replyBottomBar.render(false, true, {}) {
            val text = reply.replyMessage.text.toString().trim()
            // Text that is blank after trimming shows an input error and sends nothing.
            if (text.isEmpty()) {
                reply.replyMessageInputLayout.error = stringResolver.getAddYourMessageHere()
                return@render
            }
            reply.loadingView.visibility = View.VISIBLE
            lifecycleScope.launch {
                val result = sendReplyUseCase.sendReply(conversationId, text, emptyList())
                reply.loadingView.visibility = View.GONE
                // On failure the dialog stays open with the text. The error action only hides the
                // error view.
                if (result is ReplyResult.Failure) {
                    reply.errorView.setErrorType(ErrorView.ErrorType.BeaconViewStateError(result.error,
                        ErrorView.ErrorAction { reply.errorView.visibility = View.GONE }))
                    reply.errorView.visibility = View.VISIBLE
                } else {
                    // sent is set before dismiss, so the dismiss listener does not save the sent
                    // text as a draft.
                    sent = true
                    dialog.dismiss()
                    Toast.makeText(this@ConversationActivity, stringResolver.getReplySent(), Toast.LENGTH_SHORT).show()
                    // Reloading shows the new reply and refreshes the reply buttons.
                    load()
                }
            }
        }
        // a reply closed unsent stays as the conversation's draft
        dialog.setOnDismissListener {
            val text = reply.replyMessage.text.toString().trim()
            // Blank text leaves the draft store untouched.
            if (!sent && text.isNotEmpty()) draftStore.saveDraft(conversationId, text)
            // The buttons are refreshed after every dismissal, whether the reply was sent or not.
            showReplyButtons()
        }
        replyDialog = dialog
        dialog.show()
    }

    private fun openImage(attachment: BeaconAttachment) {
        val image = FullScreenImageBinding.inflate(layoutInflater, null, false)
        val dialog = Dialog(this, android.R.style.Theme_Material_Light_NoActionBar)
        dialog.setContentView(image.root)
        image.toolbar.title = attachment.filename
        image.toolbar.setNavigationOnClickListener { dialog.dismiss() }
        lifecycleScope.launch {
            try {
                val body = apiClient.downloadThreadAttachment(conversationId, attachment.id).body()
                // A null body becomes an empty byte array, which is still passed to Glide.
                val bytes = body?.bytes() ?: ByteArray(0)
                Glide.with(this@ConversationActivity).load(bytes).into(image.attachmentImage)
            } catch (e: Exception) {
                // Any failure shows a toast naming the file; the dialog stays open.
                Toast.makeText(this@ConversationActivity, stringResolver.getDownloadingAttachmentError(attachment.filename), Toast.LENGTH_SHORT).show()
            } finally {
                // The indicator hides whether the download succeeded or failed.
                image.loadingIndicator.visibility = View.GONE
            }
        }
        // The dialog is shown at once while the download runs in the background.
        dialog.show()
    }

    /** A thread: who wrote it, its text and its attachments (an image opens full screen). */
    private inner class ThreadAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = threads.size

        /**
         * Each row starts as an empty vertical LinearLayout and is filled in onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            android.widget.LinearLayout(parent.context).apply { orientation = android.widget.LinearLayout.VERTICAL }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val thread = threads[position]
            val row = holder.itemView as ViewGroup
            // Rows are recycled, so the views from the previous binding are removed first.
            row.removeAllViews()
            // A thread without createdBy shows an empty author line.
            row.addView(TextView(row.context).apply { text = thread.createdBy?.name.orEmpty() })
            // The body is rendered as HTML in compact mode.
            row.addView(TextView(row.context).apply { text = Html.fromHtml(thread.body, Html.FROM_HTML_MODE_COMPACT) })
            thread.attachments.forEach { attachment ->
                row.addView(TextView(row.context).apply {
                    text = attachment.filename
                    // Only a MIME type starting with "image/" makes the filename tappable; a null
                    // type counts as empty.
                    if (attachment.mimeType.orEmpty().startsWith("image/")) setOnClickListener { openImage(attachment) }
                })
            }
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, conversationId: String): Intent =
            Intent(context, ConversationActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId)

        const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
    }
}
