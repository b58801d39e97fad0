/*
 * Fetches one page of conversations from the API client and wraps the items with the requested
 * page number and the server's has-more flag; page 1 counts as the first page.
 */
package reply

import app.conversation.Conversation
import app.mock.beacon.ApiClient

/**
 * Loads one page of the user's previous conversations.
 */
class GetConversationsUseCase(private val apiClient: ApiClient) {

    data class ConversationsPage(
        val page: Int,
        val convos: List<Conversation>,
        val hasMorePages: Boolean
    ) {
        fun isFirstPage(): Boolean = page == 1
    }

    suspend fun execute(page: Int): ConversationsPage {
        val response = apiClient.getConversations(page)
        return ConversationsPage(page, response.items, response.paging.hasMore)
    }
}
