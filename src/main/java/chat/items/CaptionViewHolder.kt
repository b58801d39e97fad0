/*
 * Fills a caption chat row with a title and a description, then picks its bubble background. bind
 * writes both texts and passes the previous-message flag to the base class helper with two styling
 * lambdas: one chooses the middle or normal bubble from isMiddle, and the other sets the initial
 * bubble.
 */
package chat.items

import android.view.View
import androidx.core.content.ContextCompat
import app.ui.binding.ChatItemUnfurledBinding
import chat.model.CaptionChatItem
import com.melvinia.beacon.ui.R

class CaptionViewHolder(private val containerView: View) : BaseChatViewHolder(containerView) {

    private val binding = ChatItemUnfurledBinding.bind(containerView)

    fun bind(event: CaptionChatItem) {
        binding.chatItemUnfurledTitle.text = event.title
        binding.chatItemUnfurledDescription.text = event.description
        bindBubble(event.hasPreviousMessage, event.isMiddle)
    }

    private fun bindBubble(hasPreviousMessage: Boolean, isMiddle: Boolean) {
        setupViewDependingOnPreviousMessage(binding.chatItemRootContainer,
            hasPreviousMessage, { applyBubbleStyle(isMiddle) }, {
                binding.chatItemBubble.background =
                    ContextCompat.getDrawable(
                        binding.chatItemRootContainer.context,
                        R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                    )
            })
    }

    /**
     * Both branches assign the background, so whichever runs replaces the bubble left by the row
     * this recycled holder showed before. For example, isMiddle false gives the normal bubble.
     */
    private fun applyBubbleStyle(
        isMiddleMessage: Boolean
    ) {
        if (isMiddleMessage) {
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
