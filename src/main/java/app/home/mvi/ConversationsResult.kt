package app.home.mvi

import app.common.ViewState

/**
 * Describes the various viewstates for expressing the output of rendering the conversation results
 */
sealed class ConversationsResult : ViewState {

    object Initial : ConversationsResult()
    object Loading : ConversationsResult()

    /**
     * MoreConversations and Conversations share one shape, and the type alone tells callers to
     * append or to replace.
     */
    data class MoreConversations(val convos: MutableList<Any>, val hasMorePages: Boolean) :
        ConversationsResult()

    data class Conversations(val convos: MutableList<Any>, val hasMorePages: Boolean) :
        ConversationsResult()

    /**
     * Empty is distinct from Initial, meaning a load finished with nothing to show.
     */
    object Empty : ConversationsResult() // Load Nothing

    object Refreshing : ConversationsResult()
}
