/*
 * Binds the chat header layout to its view model. Public methods turn caller calls into actions
 * sent through interpret, rendered states arrive at render, and animation events arrive at
 * reactTo. renderState writes only the widgets named by the state's update tag, while handleEvent
 * forwards each event to a single MotionSceneDelegate call. Rotating to landscape or showing the
 * keyboard sends Close, which the reducer answers with an end-action animation event. Instances
 * are built only through the Factory, which binds the activity as lifecycle owner.
 */
package chatheader

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.LifecycleObserver
import chat.model.Agent
import app.beacon.ext.applyPrimaryTextColor
import app.beacon.ext.isLandscape
import app.beacon.ext.setTintedDrawable
import app.koin.KoinAware
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import app.ui.binding.ChatHeaderBinding
import chatheader.ChatHeaderUpdate.AGENTS
import chatheader.ChatHeaderUpdate.AGENT_ASSIGNED
import chatheader.ChatHeaderUpdate.AGENT_LEFT
import chatheader.ChatHeaderUpdate.ENDED
import chatheader.ChatHeaderUpdate.INITIAL
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.MotionSceneDelegate
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import timber.log.Timber

internal class ChatHeaderView private constructor(
    private val layout: MotionLayout,
    private val motionSceneDelegate: MotionSceneDelegate
) : MviView<ChatHeaderViewState, ChatHeaderEvent>, KoinAware, LifecycleObserver {

    /**
     * Held in a field so that the click handler installed once in init calls whatever listener is
     * set later; a null listener makes a click do nothing.
     */
    private var backClickListener: ((View) -> Unit)? = null

    private var exitClickListener: ((View) -> Unit)? = null

    /**
     * Assigned in init; the binding is found from the parent of the motion layout, not from the
     * layout itself.
     */
    private val binding: ChatHeaderBinding

    /**
     * Resolved lazily through Koin under the CV_CHAT_HEADER qualifier on first use.
     */
    override val viewModel: MviViewModel<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> by inject(named("CV_CHAT_HEADER"))

    private val theme: BeaconColors by inject()

    private val strings: LocalizedStrings by inject()

    /**
     * Declared above init so it is already set when init reaches the landscape and keyboard
     * checks.
     */
    private val context = layout.context

    /**
     * Order matters here: binding must be set before styling, and the close checks may interpret
     * an action while the object is still being constructed.
     */
    init {
        binding = ChatHeaderBinding.bind(layout.parent as View)
        binding.apply {
            btnBack.contentDescription = strings.getEndChat()
            btnBack.setOnClickListener { backClickListener?.invoke(it) }

            btnExit.contentDescription = strings.getEndChat()
            btnExit.setOnClickListener { exitClickListener?.invoke(it) }

            avatarsView.setConfig(AgentsView.Config.AdaptiveMode.HEADER)
        }

        applyStyling()

        listenKeyboardVisibility()

        closeIfLandscape()
    }

    fun setOnBackClickListener(listener: ((View) -> Unit)?) {
        backClickListener = listener
    }

    fun setOnExitClickListener(listener: ((View) -> Unit)?) {
        exitClickListener = listener
    }

    override fun render(state: ChatHeaderViewState) {
        renderState(state)
    }

    override fun reactTo(event: ChatHeaderEvent) {
        handleEvent(event)
    }

    fun restoreState(bundle: Bundle) {
        viewModel.restoreViewState(bundle)
    }

    fun saveState(bundle: Bundle) {
        viewModel.saveViewState(bundle)
    }

    fun assignAgent(assignedAgent: Agent) {
        viewModel.interpret(ChatHeaderAction.AssignAgent(assignedAgent))
    }

    /**
     * Takes an untyped list; the reducer keeps only the BeaconAgent elements.
     */
    fun updateAgents(agents: List<*>) {
        viewModel.interpret(ChatHeaderAction.UpdateAgents(agents))
    }

    fun updateAgentsLeft(agents: List<*>) {
        viewModel.interpret(ChatHeaderAction.UpdateAgentsLeft(agents))
    }

    /**
     * The flag becomes ChatEnded's shouldAnimate, so passing false ends the chat without the
     * AnimateEnded event.
     */
    fun onKeyboardVisibilityChanged(isKeyboardClosed: Boolean = true) {
        viewModel.interpret(ChatHeaderAction.ChatEnded(isKeyboardClosed))
    }

    fun renderState(state: ChatHeaderViewState) {
        // States flagged as placeholders are logged and dropped without touching any widget.
        val isValid = state.isPlaceholder().not()
        if (isValid) {
            when (state.chatHeaderViewStateUpdate) {
                // The initial state leaves the layout as it was inflated.
                INITIAL -> {
                }
                AGENTS, AGENT_LEFT -> {
                    binding.title.text = state.title
                    binding.subtitle.text = state.subtitle
                    // A null agents model leaves the avatar row unchanged.
                    state.agents?.let(binding.avatarsView::renderAgents)
                }
                AGENT_ASSIGNED -> {
                    binding.assignedAgentName.text = state.getAssignedAgentName()
                    state.assignedAgent?.let { agent ->
                        binding.avatarView.renderAvatarOrInitials(
                            avatarUrl = agent.avatarUrl,
                            initials = agent.initials
                        )
                    }
                }
                // Only the title is rewritten; the subtitle keeps its last text.
                ENDED -> {
                    binding.title.text = state.title
                }
            }
        } else {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
        }
    }

    fun handleEvent(event: ChatHeaderEvent) {
        when (event) {
            ChatHeaderEvent.AnimateAgentAssigned -> {
                motionSceneDelegate.animateAgentAssigned()
            }
            is ChatHeaderEvent.AnimateAgentLeft -> {
                motionSceneDelegate.animateAgentLeft(event.hasAgents)
            }
            ChatHeaderEvent.AnimateClose -> {
                motionSceneDelegate.animateClose()
            }
            ChatHeaderEvent.AnimateAgentsEmpty -> {
                motionSceneDelegate.animateAgentsEmpty()
            }
            ChatHeaderEvent.AnimateEnded -> {
                motionSceneDelegate.animateEnded()
            }
            ChatHeaderEvent.AnimateEndAction -> {
                motionSceneDelegate.animateEndAction()
            }
        }
    }

    /**
     * Close only triggers the end-action animation; the reducer posts no new state for it.
     */
    private fun interpretClose() {
        viewModel.interpret(ChatHeaderAction.Close)
    }

    private fun closeIfLandscape() {
        // A context that is not an Activity skips the check, so no Close is sent.
        val activity = context as? Activity
        if (activity != null && activity.isLandscape()) {
            interpretClose()
        }
    }

    private fun listenKeyboardVisibility() {
        val activity = context as? Activity
        if (activity != null) {
            // Only the keyboard opening sends Close; closing it sends nothing.
            KeyboardVisibilityEvent.setEventListener(activity) { isVisible ->
                if (isVisible) {
                    interpretClose()
                }
            }
        }
    }

    private fun applyStyling() {
        binding.apply {
            title.applyPrimaryTextColor(theme)
            subtitle.applyPrimaryTextColor(theme)
            assignedAgentName.applyPrimaryTextColor(theme)
            header.setBackgroundColor(theme.backgroundColor())
            avatarContainer.setBackgroundColor(theme.backgroundColor())
            // SRC_IN paints the shadow image's visible pixels in the background color while
            // keeping its alpha shape.
            avatarsShadow.setColorFilter(theme.backgroundColor(), PorterDuff.Mode.SRC_IN)

            btnBack.setTintedDrawable(R.drawable.hs_beacon_ic_back, theme.iconColor())
            btnExit.setTintedDrawable(R.drawable.hs_beacon_ic_exit, theme.iconColor())
        }
    }

    companion object Factory {
        fun create(
            chatActivity: ChatActivity,
            motionSceneDelegate: MotionSceneDelegate
        ): ChatHeaderView {
            // The header view is built on the activity's chat motion layout, whose parent holds
            // the header widgets.
            val chatHeaderView = ChatHeaderView(
                chatActivity.binding.chatMotionLayout,
                motionSceneDelegate
            )
            // This runs before returning, so the caller receives a view already bound to the
            // activity.
            chatHeaderView.bindLifecycleOwner(chatActivity)
            return chatHeaderView
        }
    }
}
