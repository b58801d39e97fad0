/*
 * Binds a customer-sent attachment row, showing its name and styling it by delivery status. An
 * item whose status is FAILED gets upload-failure tap handlers on the row and on the name, the
 * header text color, a visible error line and a failed bubble. Every other status gets a throttled
 * open-attachment tap on the name only, the link color, a hidden status line and the normal
 * bubble. Both paths pick the bubble background and margins from hasPreviousMessage through
 * setupViewDependingOnPreviousMessage.
 */
package chat.items

import android.view.View
import androidx.core.content.ContextCompat
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import app.koin.KoinAware
import app.strings.LocalizedStrings
import app.strings.Throttler
import app.ui.binding.ChatItemAttachmentBinding
import chat.model.AttachmentChatItem
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal class CustomerAttachmentViewHolder(
    private val containerView: View,
    private val onOpenAttachment: (AttachmentChatItem) -> Unit,
    private val attachmentUploadFailsListener: (AttachmentChatItem) -> Unit,
    private val throttler: Throttler = Throttler()
) : BaseChatViewHolder(containerView), KoinAware {

    /**
     * Resolved lazily through Koin on first use, which happens only when a failed item is bound.
     */
    private val strings: LocalizedStrings by inject()
    /**
     * The binding is made once per holder and its views are reused across binds, so each status
     * path resets the listeners, color and status visibility that the other path sets.
     */
    private val binding = ChatItemAttachmentBinding.bind(containerView)

    fun bind(event: AttachmentChatItem) {
        binding.chatItemAttachment.chatItemText.text = event.name

        // Any status other than FAILED, pending ones included, takes the sent path.
        when (event.status()) {
            ChatEventStatus.FAILED -> bindFailedMessage(event)
            else -> bindSentMessage(event)
        }
    }

    // region private

    private fun bindFailedMessage(event: AttachmentChatItem) {
        // The tap target is the whole row for failed uploads but only the text for sent ones. A
        // holder reused for a sent item has this row listener cleared.
        binding.chatItemRootContainer.setOnClickListener { attachmentUploadFailsListener.invoke(event) }
        // Setting the name's listener here also replaces an open-attachment listener left from an
        // earlier sent bind, so a tap on the name reports the failure instead of opening the file.
        binding.chatItemAttachment.chatItemText.setOnClickListener { attachmentUploadFailsListener.invoke(event) }
        binding.chatItemAttachment.chatItemText.apply {
            setTextColor(
                ContextCompat.getColor(
                    binding.chatItemRootContainer.context,
                    R.color.hs_beacon_chat_end_text_header_color
                )
            )
        }
        bindStatusText()
        bindFailedBubble(event)
    }

    private fun bindSentMessage(event: AttachmentChatItem) {
        binding.chatItemStatusText.setGone()
        binding.chatItemRootContainer.setOnClickListener(null)
        binding.chatItemAttachment.chatItemText.setOnClickListener {
            // Only this open tap goes through the holder's throttler; failure taps call their
            // listener directly.
            throttler.throttle { onOpenAttachment.invoke(event) }
        }
        binding.chatItemAttachment.chatItemText.apply {
            setTextColor(
                ContextCompat.getColor(
                    binding.chatItemRootContainer.context,
                    R.color.hs_beacon_text_link_color
                )
            )
        }
        bindSentBubble(event)
    }

    private fun bindSentBubble(event: AttachmentChatItem) {
        // With hasPreviousMessage true the container gets the compact 6 margins top and bottom and
        // the normal bubble; with false it gets the 16 margins and the initial bubble.
        setupViewDependingOnPreviousMessage(
            binding.chatItemRootContainer,
            event.hasPreviousMessage,
            {
                binding.chatItemBubble.background = ContextCompat.getDrawable(
                    binding.chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                )
            },
            {
                binding.chatItemBubble.background = ContextCompat.getDrawable(
                    binding.chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_bg
                )
            }
        )
    }

    private fun bindFailedBubble(event: AttachmentChatItem) {
        setupViewDependingOnPreviousMessage(
            binding.chatItemRootContainer,
            event.hasPreviousMessage,
            {
                binding.chatItemBubble.background = ContextCompat.getDrawable(
                    binding.chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                )
            },
            {
                binding.chatItemBubble.background = ContextCompat.getDrawable(
                    binding.chatItemRootContainer.context,
                    R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                )
            }
        )
    }

    private fun bindStatusText() {
        binding.chatItemStatusText.text = strings.getAttachmentUploadError()
        binding.chatItemStatusText.makeVisible()
    }

    // endregion
}
