/*
 * Renders a file attachment row: a button labelled with the file name, a loader or an icon
 * depending on download status, and an avatar and bubble chosen by the base class helper from the
 * previous-message flag. Taps go through the throttler before they reach the open callback, and
 * the status state is rebuilt on every bind.
 */
package chat.items

import android.view.View
import androidx.core.content.ContextCompat
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import app.beacon.ext.setInvisible
import app.koin.KoinAware
import app.strings.Throttler
import app.ui.binding.ChatItemAvatarBinding
import chat.model.AttachmentChatItem
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.ui.R

class FileAttachmentViewHolder(
    private val containerView: View,
    private val onOpenAttachment: (AttachmentChatItem) -> Unit,
    private val throttler: Throttler = Throttler()
) : BaseChatViewHolder(containerView), KoinAware {

    private val binding = ChatItemAvatarBinding.bind(containerView)

    fun bind(event: AttachmentChatItem) {
        binding.chatItemBubbleContent.attachmentButton.text = event.fileName
        binding.chatItemBubbleContent.attachmentButton.setOnClickListener {
            // The listener captures this bind's event, so after recycling a tap opens the item
            // bound last. The callback runs inside throttler.throttle, not directly.
            throttler.throttle { onOpenAttachment(event) }
        }
        // A null status is treated as Downloaded, so an item with no status shows an enabled
        // button and the icon.
        updateForStatus(event.attachmentStatus ?: ChatAttachmentStatus.Downloaded)
        bindActions(event)
    }

    private fun bindActions(event: AttachmentChatItem) {
        setupViewDependingOnPreviousMessage(
            binding.chatItemRootContainer,
            event.hasPreviousMessage,
            {
                updateBubble(event.isMiddle)
            },
            {
                binding.chatItemBubble.background =
                    ContextCompat.getDrawable(
                        binding.chatItemRootContainer.context,
                        R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                    )

                binding.chatItemAuthorAvatar
                    .renderAvatarOrInitials(event.author.name, event.author.avatarUrl)
                // The avatar is made visible here because the continuation path in updateBubble
                // hides it with setInvisible, which keeps its space.
                binding.chatItemAuthorAvatar.makeVisible()
            })
    }

    /**
     * Only Downloading disables the button. Every other status value, whatever it is, shows the
     * ready state.
     */
    private fun updateForStatus(status: ChatAttachmentStatus) {
        when (status) {
            ChatAttachmentStatus.Downloading -> showDownloading()
            else -> showAttachmentReady()
        }
    }

    private fun showDownloading() {
        binding.chatItemBubbleContent.attachmentButton.isEnabled = false
        binding.chatItemBubbleContent.attachmentIcon.setInvisible()
        binding.chatItemBubbleContent.downloadingAttachmentLoader.makeVisible()
    }

    private fun showAttachmentReady() {
        binding.chatItemBubbleContent.attachmentButton.isEnabled = true
        binding.chatItemBubbleContent.attachmentIcon.makeVisible()
        // setGone removes the loader from the layout, while showDownloading only makes the icon
        // invisible, so the icon keeps its space.
        binding.chatItemBubbleContent.downloadingAttachmentLoader.setGone()
    }

    private fun updateBubble(isMiddle: Boolean) {
        binding.chatItemAuthorAvatar.setInvisible()
        if (isMiddle) {
            binding.chatItemBubble.background =
                ContextCompat.getDrawable(
                    binding.chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_middle_bubble_bg
                )
        } else {
            binding.chatItemBubble.background =
                ContextCompat.getDrawable(
                    binding.chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                )
        }
    }

}
