/*
 * Maps each chat item to a layout resource id and maps that id back to a view holder, so the
 * layout id doubles as the RecyclerView view type. layoutFor picks the id from the item's event
 * type, from whether its agent is the customer and, for attachments, from whether it is an image.
 * createViewHolder inflates that id and wraps it in the matching holder, passing only the
 * callbacks that holder takes. The two when tables must stay in step: an id that layoutFor returns
 * without a branch in createViewHolder throws IllegalArgumentException.
 */
package chat.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import chat.model.Agent
import chat.model.AttachmentChatItem
import chat.model.ChatEventUi
import chat.model.MediaUi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.ui.R

internal class ChatViewHolderFactory {

    fun createViewHolder(
        parent: ViewGroup,
        viewType: Int,
        messageFailToDeliverCallback: (ChatEventUi) -> Unit,
        onOpenAttachment: (AttachmentChatItem) -> Unit,
        attachmentUploadFailsListener: (AttachmentChatItem) -> Unit,
        onTap: (AttachmentChatItem, ImageView) -> Unit
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            // This layout also serves typing events, so TextMessageViewHolder binds both real
            // agent messages and the typing indicator.
            R.layout.hs_beacon_chat_item_agent_message -> {
                TextMessageViewHolder(parent.inflate(viewType))
            }
            // Every customer message layout gets FailedTextViewHolder with the delivery-failure
            // callback, whatever the message's status.
            R.layout.hs_beacon_chat_item_customer_message -> FailedTextViewHolder(
                parent.inflate(viewType),
                messageFailToDeliverCallback
            )
            R.layout.hs_beacon_chat_item_line -> {
                LineItemViewHolder(parent.inflate(viewType))
            }
            R.layout.hs_beacon_chat_item_agent_attachment_image -> {
                ImageAttachmentViewHolder(parent.inflate(viewType), onTap)
            }
            R.layout.hs_beacon_chat_item_agent_attachment_generic -> {
                FileAttachmentViewHolder(parent.inflate(viewType), onOpenAttachment)
            }
            R.layout.hs_beacon_chat_item_agent_unfurled_media -> {
                CaptionViewHolder(parent.inflate(viewType))
            }
            R.layout.hs_beacon_chat_item_customer_attachment_image -> {
                // Image attachments from the customer use the image holder and generic ones use the
                // plain holder; both get the upload-failure listener.
                CustomerImageAttachmentViewHolder(
                    parent.inflate(viewType),
                    attachmentUploadFailsListener,
                    onTap
                )
            }
            R.layout.hs_beacon_chat_item_customer_attachment_generic -> {
                CustomerAttachmentViewHolder(
                    parent.inflate(viewType),
                    onOpenAttachment,
                    attachmentUploadFailsListener
                )
            }
            R.layout.hs_beacon_chat_item_customer_unfurled_media -> {
                UnfurledLinkViewHolder(parent.inflate(viewType))
            }
            else -> throw IllegalArgumentException("Unsupported View type")
        }
    }

    private fun ViewGroup.inflate(viewType: Int): View {
        // Inflating with attachToRoot false lets the parent supply layout params while
        // RecyclerView itself attaches the view.
        return LayoutInflater.from(context).inflate(viewType, this, false)
    }

    /**
     * For example, an attachment from the customer that is not an image maps to the customer
     * generic attachment layout, which createViewHolder turns into a CustomerAttachmentViewHolder.
     */
    fun layoutFor(event: MediaUi): Int {
        return when (event.type()) {
            ChatEventType.message -> {
                if (event.agent().isCustomer()) {
                    R.layout.hs_beacon_chat_item_customer_message
                } else {
                    R.layout.hs_beacon_chat_item_agent_message
                }
            }
            // Typing events use the agent message layout without checking who is typing.
            ChatEventType.isTypingMessage -> {
                R.layout.hs_beacon_chat_item_agent_message
            }
            ChatEventType.lineItem -> {
                R.layout.hs_beacon_chat_item_line
            }
            ChatEventType.attachment -> {
                // Attachment-typed items are cast to AttachmentChatItem, so any other MediaUi
                // class carrying this type fails with ClassCastException.
                layoutForAttachment(event as AttachmentChatItem)
            }
            // Any event type not listed here reaches the else branch and throws, with the type in
            // the message.
            ChatEventType.unfurledMedia -> {
                layoutForUnfurledMedia(event.agent())
            }
            else -> throw IllegalArgumentException("Cannot find a view type of this event: ${event.type()}")
        }
    }

    private fun layoutForAttachment(attachment: AttachmentChatItem): Int {
        return if (attachment.agent().isCustomer()) {
            if (attachment.isImage()) {
                R.layout.hs_beacon_chat_item_customer_attachment_image
            } else {
                R.layout.hs_beacon_chat_item_customer_attachment_generic
            }
        } else {
            if (attachment.isImage()) {
                R.layout.hs_beacon_chat_item_agent_attachment_image
            } else {
                R.layout.hs_beacon_chat_item_agent_attachment_generic
            }
        }
    }

    private fun layoutForUnfurledMedia(agent: Agent): Int {
        return if (agent.isCustomer()) {
            R.layout.hs_beacon_chat_item_customer_unfurled_media
        } else {
            R.layout.hs_beacon_chat_item_agent_unfurled_media
        }
    }

}
