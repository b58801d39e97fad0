/*
 * Feeds a RecyclerView with MediaUi items, diffed through ChatEventDiff.callback. The layout
 * resource id that ChatViewHolderFactory.layoutFor picks for an item serves as its view type.
 * RecyclerView hands that id back to onCreateViewHolder, where the same factory builds the holder
 * with the constructor callbacks. onBindViewHolder then dispatches on the item's model class and
 * the holder's class.
 */
package chat.items

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import chat.model.AttachmentChatItem
import chat.model.CaptionChatItem
import chat.model.ChatEventUi
import chat.model.MediaUi

internal class ChatEventAdapter(
    private val viewHolderFactory: ChatViewHolderFactory = ChatViewHolderFactory(),
    private val messageFailToDeliverCallback: (ChatEventUi) -> Unit,
    private val onOpenAttachment: (AttachmentChatItem) -> Unit,
    private val attachmentUploadFailsListener: (AttachmentChatItem) -> Unit,
    private val onImageTap: (AttachmentChatItem, ImageView) -> Unit
) :
    ListAdapter<MediaUi, RecyclerView.ViewHolder>(ChatEventDiff.callback) {

    /**
     * Submitting a copy means the adapter never holds the caller's list instance, so a caller that
     * mutates and resubmits its own list still hands ListAdapter a new list to diff.
     */
    fun submitEvents(events: List<MediaUi>) {
        submitList(events.toList())
    }

    override fun getItemCount(): Int {
        return currentList.size
    }

    override fun getItemViewType(position: Int): Int {
        val chatEventUi = currentList[position]
        return viewHolderFactory.layoutFor(chatEventUi)
    }

    /**
     * Dispatch is by model class; an item that is none of these three classes is not bound at all.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val media = currentList[position]) {
            is ChatEventUi -> bindMessage(holder, media)
            is AttachmentChatItem -> bindAttachment(holder, media)
            is CaptionChatItem -> bindUnfurledMedia(holder, media)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return viewHolderFactory.createViewHolder(
            parent,
            viewType,
            messageFailToDeliverCallback,
            onOpenAttachment,
            attachmentUploadFailsListener,
            onImageTap
        )
    }

    /**
     * Only text message holders are reset here, through showLoadingDots; other holders keep
     * whatever their last bind set.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is TextMessageViewHolder) {
            holder.showLoadingDots()
        }
    }

    // region private

    private fun bindMessage(holder: RecyclerView.ViewHolder, message: ChatEventUi) {
        // A ChatEventUi is expected to land in one of these three holders; any other holder
        // throws.
        when (holder) {
            is TextMessageViewHolder -> holder.bind(message)
            is FailedTextViewHolder -> holder.bind(message)
            is LineItemViewHolder -> holder.bind(message)
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    private fun bindAttachment(holder: RecyclerView.ViewHolder, attachment: AttachmentChatItem) {
        when (holder) {
            is ImageAttachmentViewHolder -> holder.bind(attachment)
            is FileAttachmentViewHolder -> holder.bind(attachment)
            is CustomerAttachmentViewHolder -> holder.bind(attachment)
            is CustomerImageAttachmentViewHolder -> holder.bind(attachment)
            else -> throw IllegalArgumentException("Unsupported View Holder")
        }
    }

    private fun bindUnfurledMedia(holder: RecyclerView.ViewHolder, caption: CaptionChatItem) {
        // This binder has no else branch, unlike the two above, so an unmatched holder is left as
        // it is.
        when (holder) {
            is CaptionViewHolder -> holder.bind(caption)
            is UnfurledLinkViewHolder -> holder.bind(caption)
        }
    }

    // endregion
}
