/*
 * One-shot animation signals that the reducer posts and the header view maps one-to-one onto
 * motion scene calls; toString prints only the subclass name.
 */
package chatheader

sealed class ChatHeaderEvent {
    object AnimateAgentAssigned : ChatHeaderEvent()
    data class AnimateAgentLeft(val hasAgents: Boolean) : ChatHeaderEvent()
    object AnimateEnded : ChatHeaderEvent()
    object AnimateEndAction : ChatHeaderEvent()
    object AnimateClose : ChatHeaderEvent()
    object AnimateAgentsEmpty : ChatHeaderEvent()

    override fun toString(): String = this::class.java.simpleName
}
