/*
 * Starts a chat through the remote API client with a fresh generated id. The opening message is
 * the body of the first subject event in the repository. The timeline events, the app name and the
 * session attributes are passed along. The result is whatever the client's startChat returns.
 */
package app.chat

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import app.chat.store.ChatEventRepository
import app.chat.store.ChatIdGenerator

class ChatSessionStarter(
    private val chatApiClient: ChatApiClient,
    private val chatIdGenerator: ChatIdGenerator,
    private val eventRepository: ChatEventRepository,
    private val beaconDatastore: BeaconDatastore
) {

    suspend fun startChat(
        events: List<TimelineEvent>,
        appName: String?
    ) = run {
        val msgEvent = eventRepository.getFirstSubjectEvent()
        val chatId = chatIdGenerator.generateId()
        // With no subject event or a null body, the message is an empty string.
        val message = msgEvent?.body.orEmpty()
        val attributes = beaconDatastore.sessionAttributes

        chatApiClient.startChat(
            chatId = chatId,
            message = message,
            events = events,
            appName = appName,
            attributes = attributes
        )
    }
}
