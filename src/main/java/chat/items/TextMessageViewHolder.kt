/*
 * Renders an agent text message or a typing indicator, followed by the author's name or avatar and
 * the bubble layout. A typing event shows animated loading dots, and any other event stops the
 * dots and shows linkified text. Compact events skip the base class helper and only show the
 * avatar; otherwise the helper receives a continuation style and an initial style.
 */
package chat.items

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import app.beacon.ext.makeVisible
import app.beacon.ext.setAnimatedVectorDrawable
import app.beacon.ext.setGone
import app.beacon.ext.setInvisible
import app.beacon.ext.setMargins
import app.beacon.ext.stopAnimatedDrawable
import app.ui.binding.ChatItemMessageBinding
import chat.model.Agent
import chat.model.ChatEventUi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.ui.R

class TextMessageViewHolder(private val containerView: View) : BaseChatViewHolder(containerView) {

    private val binding = ChatItemMessageBinding.bind(containerView)

    fun bind(event: ChatEventUi) {
        // Only the isTypingMessage type shows the dots. Every other type is rendered as text, even
        // when that text is empty.
        if (event.type == ChatEventType.isTypingMessage) {
            showLoadingDots()
        } else {
            showMessageText(event.text)
        }
        bindAuthor(event.author)
        bindBubbleLayout(event)
    }

    fun showLoadingDots() {
        binding.chatItemMessage.setGone()
        binding.chatItemLoadingDots.makeVisible()
        binding.chatItemLoadingDots
            .setAnimatedVectorDrawable(R.drawable.hs_beacon_loading_dots, true)
    }

    private fun showMessageText(text: String) {
        // The dots are stopped before the text appears because this holder may have been showing a
        // typing indicator before it was recycled.
        binding.chatItemLoadingDots.stopAnimatedDrawable(true)
        binding.chatItemMessage.makeVisible()
        binding.chatItemMessage.text = text.linkifyWithoutFromHtml()
        // LinkMovementMethod lets the link spans in the linkified text react to taps.
        binding.chatItemMessage.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindAuthor(agent: Agent) {
        // When useInitials is true, the name label and initials are shown. Otherwise the name
        // label is hidden, and renderAvatarOrInitials gets both the name and the avatar URL.
        if (agent.useInitials) {
            bindAuthorName(agent)
        } else {
            binding.chatItemAuthorName.setGone()
            binding.chatItemAuthorAvatar.renderAvatarOrInitials(agent.name, agent.avatarUrl)
        }
    }

    private fun bindAuthorName(agent: Agent) {
        // A null or an empty displayName both hide the label, yet initials are still rendered from
        // agent.name.
        if (agent.displayName.isNullOrEmpty()) {
            binding.chatItemAuthorName.setGone()
        } else {
            binding.chatItemAuthorName.makeVisible()
            binding.chatItemAuthorName.text = agent.displayName
        }
        binding.chatItemAuthorAvatar.renderInitials(agent.name)
    }

    private fun bindBubbleLayout(event: ChatEventUi) {
        if (event.isCompact) {
            // Avatar shown without the top margin, bubble left as is
            binding.chatItemAuthorAvatar.makeVisible()
            binding.chatItemRootContainer.setMargins(top = 0)
        } else {
            setupViewDependingOnPreviousMessage(binding.chatItemRootContainer,
                event.hasPreviousMessage,
                { applyBubbleStyle(event.isMiddle) },
                { applyInitialStyle(event.isMiddle) })
        }
    }

    /**
     * Unlike the caption holder, isMiddle true picks the initial bubble here and false picks the
     * normal bubble. The avatar is shown either way.
     */
    private fun applyInitialStyle(isMiddle: Boolean) {
        if (isMiddle) {
            binding.chatItemBubble.background =
                ContextCompat.getDrawable(
                    binding.chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                )
        } else {
            binding.chatItemBubble.background =
                ContextCompat.getDrawable(
                    binding.chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                )
        }
        binding.chatItemAuthorAvatar.makeVisible()
    }

    /**
     * Stops the dots animation without changing visibility, so the dots view stays as bind left
     * it.
     */
    fun stopLoadingDots() {
        binding.chatItemLoadingDots.stopAnimatedDrawable(true)
    }

    private fun applyBubbleStyle(isMiddleMessage: Boolean) {
        // Continuation rows hide the name and make the avatar invisible, which keeps the avatar's
        // space in the layout.
        binding.chatItemAuthorName.setGone()
        binding.chatItemAuthorAvatar.setInvisible()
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
