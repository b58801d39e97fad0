package chatheader

import chat.model.Agent

/**
 * What the chat header is asked to show.
 */
sealed class ChatHeaderAction {
    data class UpdateAgents(val agents: List<*>) : ChatHeaderAction()
    data class AssignAgent(val agent: Agent) : ChatHeaderAction()
    data class UpdateAgentsLeft(val agents: List<*>) : ChatHeaderAction()
    data class ChatEnded(val shouldAnimate: Boolean) : ChatHeaderAction()
    object Close : ChatHeaderAction()
}

/**
 * Which part of the header the last state changed.
 */
enum class ChatHeaderUpdate { INITIAL, AGENTS, AGENT_ASSIGNED, AGENT_LEFT, ENDED }
