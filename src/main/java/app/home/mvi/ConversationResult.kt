/*
 * Conversation view states: a loaded conversation, more threads with a has-more flag, or a
 * failure.
 */
package app.home.mvi

import app.common.ViewState
import app.model.ConversationUi

sealed class ConversationResult : ViewState {
    data class Conversation(val conversation : ConversationUi) : ConversationResult()
    /**
     * Extends ViewState.Error, not ConversationResult, so exhaustive checks over
     * ConversationResult leave it out.
     */
    class ConversationFailed(error : Throwable) : ViewState.Error(error)

    data class MoreThreads(val threads: List<Any>, val hasMoreThreads: Boolean) :
        ConversationResult()
}
