/*
 * Turns header actions into view states and animation events. reduce sends each action to a
 * handler that copies the previous state with a new ChatHeaderUpdate tag and posts it, and the
 * handler may then post an event. The update tag tells the view which fields to redraw. Titles and
 * subtitles come from the injected string resolver at the moment of each update, not from the
 * action.
 */
package chatheader

import chat.model.Agent
import app.strings.LocalizedStrings
import chatheader.ChatHeaderUpdate.AGENTS
import chatheader.ChatHeaderUpdate.AGENT_ASSIGNED
import chatheader.ChatHeaderUpdate.AGENT_LEFT
import chatheader.ChatHeaderUpdate.ENDED
import chatheader.ChatHeaderUpdate.INITIAL
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import model.toAgentsUi

class ChatHeaderReducer(
    coroutineConfig: MviCoroutineConfig,
    private val stringResolver: LocalizedStrings
) : MviReducer<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>(coroutineConfig) {

    override fun getReducerName() = "ChatHeaderReducer"

    override fun getInitialState(): ChatHeaderViewState {
        return ChatHeaderViewState(chatHeaderViewStateUpdate = INITIAL)
    }

    override fun reduce(action: ChatHeaderAction, previousState: ChatHeaderViewState) {
        when (action) {
            is ChatHeaderAction.UpdateAgents -> postAgents(action.agents, previousState)
            is ChatHeaderAction.AssignAgent -> onAgentAssigned(action.agent, previousState)
            is ChatHeaderAction.UpdateAgentsLeft -> onAgentLeft(action.agents, previousState)
            is ChatHeaderAction.ChatEnded -> onChatEnded(previousState, action.shouldAnimate)
            ChatHeaderAction.Close -> postEndAnimation()
        }
    }

    private fun postEndAnimation() {
        postEvent(ChatHeaderEvent.AnimateEndAction)
    }

    private fun postAgents(
        untypedAgents: List<*>,
        state: ChatHeaderViewState
    ) {
        // Elements that are not BeaconAgent are dropped before toAgentsUi runs.
        val agents = untypedAgents.filterIsInstance<BeaconAgent>().toAgentsUi()

        // An unchanged agents model posts neither state nor event, so repeating an identical
        // update does not replay an animation.
        if (state.agents != agents) {
            postState(
                state.copy(
                    chatHeaderViewStateUpdate = AGENTS,
                    title = stringResolver.getChatHeadingTitle(),
                    subtitle = stringResolver.getChatHeadingSublabel(),
                    agents = agents
                )
            )

            // Only animate if no assigned agent is present
            if (state.assignedAgent == null) {
                // If every name is blank, or there are no items at all, the header animates to its
                // empty form; a single non-blank name picks AnimateClose instead.
                val animateEvent = if (agents.items.none { it.name.isNotBlank() }) {
                    ChatHeaderEvent.AnimateAgentsEmpty
                } else {
                    ChatHeaderEvent.AnimateClose
                }
                postEvent(animateEvent)
            }
        }
    }

    private fun onAgentAssigned(
        agent: Agent,
        state: ChatHeaderViewState
    ) {
        // The check uses equals, so assigning an agent equal to the current one posts nothing and
        // no animation repeats.
        val hasNewAgent = state.assignedAgent != agent
        if (hasNewAgent.not()) {
            return
        }

        postState(
            state.copy(
                chatHeaderViewStateUpdate = AGENT_ASSIGNED,
                assignedAgent = agent
            )
        )

        postEvent(ChatHeaderEvent.AnimateAgentAssigned)
    }

    private fun onAgentLeft(
        untypedAgents: List<*>,
        state: ChatHeaderViewState
    ) {
        // Without an assigned agent there is nothing to leave, so the action is ignored and
        // nothing is posted.
        val hasLeaveAgent = state.assignedAgent != null
        if (hasLeaveAgent.not()) return

        val agents = untypedAgents.filterIsInstance<BeaconAgent>().toAgentsUi()
        // True when at least one remaining agent has a non-blank name; for example, one named
        // agent and one blank agent gives true, and the view uses this to choose the left
        // animation.
        val isPriorStateVisible = agents.items.any { it.name.isNotBlank() }

        postState(
            state.copy(
                chatHeaderViewStateUpdate = AGENT_LEFT,
                title = stringResolver.getChatHeadingTitle(),
                subtitle = stringResolver.getChatHeadingSublabel(),
                agents = agents,
                assignedAgent = null
            )
        )

        postEvent(ChatHeaderEvent.AnimateAgentLeft(isPriorStateVisible))
    }

    private fun onChatEnded(state: ChatHeaderViewState, animate: Boolean) {
        // Only the tag and title change; the subtitle, agents and assigned agent carry over from
        // the previous state.
        postState(
            state.copy(
                chatHeaderViewStateUpdate = ENDED,
                title = stringResolver.getChatEndedTitle()
            )
        )

        if (animate) {
            postEvent(ChatHeaderEvent.AnimateEnded)
        }
    }
}
