/*
 * Turns one page from the conversations use case into a ConversationsResult. It returns Loading
 * while the datastore reports no user email. A first page becomes Empty or Conversations, and any
 * later page becomes MoreConversations.
 */
package app.conversation

import app.home.mvi.ConversationsResult
import com.melvinia.beacon.BeaconDatastore
import reply.GetConversationsUseCase

class ConversationFetcher(
  private val dataStore: BeaconDatastore,
  private val getConversationsUseCase: GetConversationsUseCase
) {
  suspend fun fetchConversations(page: Int = 1): ConversationsResult {
    if (!dataStore.userHasEmail()) return ConversationsResult.Loading

    val result = getConversationsUseCase.execute(page)
    // A later page is passed on even when it holds no conversations, so only a first page can
    // produce Empty.
    return if (result.isFirstPage()) {
      buildResult(result.convos, result.hasMorePages)
    } else {
      ConversationsResult.MoreConversations(result.convos.toMutableList<Any>(), result.hasMorePages)
    }
  }

  private fun buildResult(
    convos: List<Conversation>,
    hasMorePages: Boolean
  ): ConversationsResult {
    return if (convos.isEmpty()) {
      ConversationsResult.Empty
    } else {
      ConversationsResult.Conversations(convos.toMutableList<Any>(), hasMorePages)
    }
  }
}
