/*
 * Builds the chat result from cached data only, without clearing or resetting anything. The agent
 * is shown only when the state is active and started, the cached chat is not ended, an agent is
 * stored and the chat's agent id is valid; every other case falls back to the beacon list.
 */
package app.chat

import app.chat.state.ChatState
import app.chat.store.ChatEventMapper
import app.chat.store.ChatRepository
import com.melvinia.beacon.BeaconDatastore
import repository.ArticleRepository
import repository.DataSource

class ChatSessionLoader(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val mapper: ChatEventMapper,
    private val beaconRepository: ArticleRepository
) {

    suspend fun loadChatState(): ChatResult {
        // Reading the cache means the result reflects the last stored chat, not the server.
        val chat = chatRepository.getChat(DataSource.CACHE)

        return if (chat == null) {
            loadBeaconList()

        } else {
            // An active state with an ended cached chat still falls back to the beacon list.
            val isExpectedChatState = chatState.isActive() && !chat.isEnded()
            if (isExpectedChatState) {
                loadUserState(chat.agentId)
            } else {
                loadBeaconList()
            }
        }
    }

    private suspend fun loadUserState(agentId: Long?): ChatResult {
        val user = chatRepository.getAgent()
        // For example, a started state with a stored agent but an agentId of null or 1 fails this
        // check and gives the beacon list.
        val userState = chatState.isStarted()
                && user != null
                && agentId.isValidAgentId()

        return if (userState) {
            ChatResult.ChatResultReady(
                datastore.contactFormOptions.allowAttachments,
                mapper.toAuthorUi(user)
            )
        } else {
            loadBeaconList()
        }
    }

    private suspend fun loadBeaconList(): ChatResult {
        val result = beaconRepository.getBeacons()
        return ChatResult.ChatResultLoaded(result)
    }

    // Only ids greater than 1 count as a real assigned agent
    private fun Long?.isValidAgentId(): Boolean {
        return this != null && this > 1L
    }
}
