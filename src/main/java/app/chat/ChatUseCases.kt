package app.chat

import app.chat.state.ChatState
import app.chat.store.ChatDatastore
import app.chat.store.ChatEventRepository
import app.chat.store.ChatIdGenerator
import app.mock.beacon.ApiClient
import chat.model.Agent
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import repository.ArticleRepository
import timber.log.Timber

/**
 * What opening the chat leads to: the chat itself, a chat that went stale, or the Beacon's home.
 */
sealed class ChatResult {
    data class ChatResultReady(val allowAttachments: Boolean, val agent: Agent) : ChatResult()
    data class ChatResultStale(val reason: ChatState.ChatStateReason) : ChatResult()
    data class ChatResultLoaded(val config: BeaconConfigApi) : ChatResult()
}

/**
 * Chat is offered only when it is enabled and some agent can answer.
 */
class ChatAgentAvailabilityUseCase(
    private val datastore: BeaconDatastore,
    private val repository: ArticleRepository
) {
    suspend fun execute(): Boolean =
        datastore.chatEnabled && try {
            repository.fetchAgents().isNotEmpty()
        } catch (e: Exception) {
            Timber.w(e, "Agents not available")
            false
        }
}

/**
 * The chat token: bound to the visitor's email when there is one, anonymous otherwise.
 */
class GetChatTokenUseCase(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient
) {
    suspend fun getChatToken(): String =
        if (datastore.userHasEmail()) {
            apiClient.getChatToken(datastore.installId)
        } else {
            apiClient.getAnonymousChatToken()
        }.orEmpty()
}

/**
 * Resumes a chat with the agent already assigned to it.
 */
class StartChatUseCase(private val chatState: ChatState) {
    fun execute(agent: UserApi) {
        chatState.startWithAgent(agent)
    }
}

/**
 * Sends what the visitor wrote before the chat existed, now under the chat's customer.
 */
class UploadEventsPostChatCreationUseCase(private val eventRepository: ChatEventRepository) {
    suspend fun upload(customerId: Long) {
        eventRepository.loadWaitingChatEvents().forEach { event ->
            eventRepository.updateEventAuthor(event.id, customerId)
            eventRepository.resendEventById(event.id)
        }
    }
}

/**
 * Adds a status line (such as "Connected to Ann") to the chat, on this device only.
 */
class SaveLineItemUseCase(
    private val eventRepository: ChatEventRepository,
    private val idGenerator: ChatIdGenerator
) {
    suspend fun execute(text: String) {
        eventRepository.saveEvent(
            ChatEventApi(id = idGenerator.generateId(), type = ChatEventType.lineItem, body = text, author = DefaultUsers.SYSTEM_AUTHOR_API),
            ChatEventStatus.LOCAL_ONLY
        )
    }
}

/**
 * Sends the visitor's rating of the chat with an optional comment.
 */
class RateChatUseCase(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatDatastore
) {
    enum class Sentiment(val code: Int) { POSITIVE(1), NEUTRAL(2), NEGATIVE(3) }

    suspend fun rate(sentiment: Sentiment, feedback: String?) {
        chatApiClient.rateChat(chatDatastore.chatId, sentiment.code, feedback)
    }
}
