/*
 * Binds a customer text message, turning links in its text into tappable spans and styling the
 * bubble by send status. bind sets the text, then bindState runs
 * setupViewDependingOnPreviousMessage for every item and branches on status. Failed messages show
 * the error line, use the failed bubble backgrounds and get a throttled root tap that calls
 * failsListener. Any other status clears that listener, hides the line and uses the sent
 * backgrounds. Both branches pick the normal or initial background from event.isNormalBubble().
 */
package chat.items

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import chat.model.ChatEventUi
import app.koin.KoinAware
import app.strings.LocalizedStrings
import app.strings.Throttler
import app.ui.binding.TextItemBinding
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.presentation.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

class FailedTextViewHolder(
    private val containerView: View,
    private val failsListener: (ChatEventUi) -> Unit,
) : BaseChatViewHolder(containerView), KoinAware {

    private val binding = TextItemBinding.bind(containerView)
    private val strings: LocalizedStrings by inject()

    /**
     * A single instance per holder, so its state carries across every event this recycled holder
     * binds.
     */
    private val clickThrottle = Throttler(1000L)

    private fun bindFailedState(event: ChatEventUi) {
        // The non-failed path clears this listener, so a recycled holder does not keep the
        // previous failed event's listener.
        binding.rootContainer.setOnClickListener {
            // The retry callback passes through clickThrottle instead of being invoked directly.
            clickThrottle.throttle {
                failsListener(event)
            }
        }
        binding.statusText.makeVisible()
        binding.statusText.setText(strings.getChatMessageFailed())

        // If isNormalBubble() is true the normal failed background is used, and if it is false the
        // initial failed one.
        binding.bubble.background =
            if (event.isNormalBubble()) {
                ContextCompat.getDrawable(binding.rootContainer.context, R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg)
            } else {
                ContextCompat.getDrawable(binding.rootContainer.context, R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg)
            }
    }

    private fun bindState(event: ChatEventUi) {
        // Runs before the status branch for every item, whatever its status.
        setupViewDependingOnPreviousMessage(binding.rootContainer, isNormalBubble = event.isNormalBubble())
        when (event.status) {
            ChatEventStatus.FAILED -> bindFailedState(event)
            else -> {
                // Clearing the listener makes the root container inert for messages that did not
                // fail.
                binding.rootContainer.setOnClickListener(null)
                setBubbleStyle(event.isNormalBubble())
            }
        }
    }

    fun bind(event: ChatEventUi) {
        binding.messageText.text = event.text.linkifyWithoutFromHtml()
        // LinkMovementMethod is what lets link spans in a TextView react to taps.
        binding.messageText.movementMethod = LinkMovementMethod.getInstance()
        bindState(event)
    }

    private fun setBubbleStyle(isNormalBubble: Boolean) {
        binding.statusText.setGone()
        binding.bubble.background =
            if (isNormalBubble) {
                ContextCompat.getDrawable(binding.rootContainer.context, R.drawable.hs_beacon_customer_chat_normal_bubble_bg)
            } else {
                ContextCompat.getDrawable(binding.rootContainer.context, R.drawable.hs_beacon_customer_chat_initial_bubble_bg)
            }
    }

    companion object
}
