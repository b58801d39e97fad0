/*
 * Stores a customer text message locally as a chat event with an upload status. A blank body is
 * logged and dropped. Otherwise the body is trimmed, and a TO_UPLOAD request is changed to
 * WAITING_CHAT_CREATION while the datastore holds no chat id. Save failures go to the error
 * handler.
 */
package app.chat

import app.chat.store.ChatDatastore
import app.chat.store.ChatEventRepository
import app.chat.store.ChatIdGenerator
import app.chat.store.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import timber.log.Timber

class ChatMessageSender(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatDatastore: ChatDatastore,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend fun sendMessage(
        body: String,
        status: ChatEventStatus = ChatEventStatus.TO_UPLOAD
    ) {
        // isBlank also rejects whitespace-only input such as "   ", so the trim below never yields
        // an empty body.
        if (body.isBlank()) {
            Timber.w("Message is empty. Chat event not sent!")
            return
        }

        val eventId = chatIdGenerator.generateId()
        var eventStatus = status

        // Example: status TO_UPLOAD with an empty chatId gives WAITING_CHAT_CREATION, and
        // TO_UPLOAD with a stored chatId stays TO_UPLOAD.
        if (requiresChatCreation(status)) {
            eventStatus = ChatEventStatus.WAITING_CHAT_CREATION
        }

        val event = ChatEventApi(
            id = eventId,
            type = ChatEventType.message,
            body = body.trim(),
            author = chatRepository.getCustomerApi()
        )

        try {
            chatEventRepository.saveEvent(event, eventStatus)
        } catch (throwable: Throwable) {
            chatErrorHandler.handleChatMissingOrIgnore(throwable)
        }
    }

    // A message to upload while no chat id exists yet has to wait until the chat is created
    private fun requiresChatCreation(status: ChatEventStatus) =
        (status == ChatEventStatus.TO_UPLOAD && chatDatastore.chatId.isEmpty())
}
