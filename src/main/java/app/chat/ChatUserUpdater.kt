/*
 * Records the agent in the repository and saves a connected-status line naming the agent. It then
 * switches the chat state to that agent.
 */
package app.chat

import app.chat.state.ChatState
import app.strings.LocalizedStrings
import app.chat.store.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal class ChatUserUpdater(
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val stringResolver: LocalizedStrings,
    private val saveLineItemUseCase: SaveLineItemUseCase
) {

    suspend fun syncUser(user: UserApi) {
        chatRepository.updateAgent(user)

        // A null display name falls back to the localized default agent name.
        val agentName = user.displayName ?: stringResolver.getAgentNameIfMissing()
        val statusMessage = stringResolver.getChatConnectedMessage(agentName)
        saveLineItemUseCase.execute(statusMessage)

        chatState.startWithAgent(user)
    }
}
