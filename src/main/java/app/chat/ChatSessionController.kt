/*
 * Decides which screen a chat session resumes to by checking local chat state against the remote
 * chat envelope. resolveChatSession is the only entry point, and each branch ends in a ChatResult.
 * An inactive state gives a beacon list after stored events and state are cleared. An ongoing chat
 * starts event synchronization, then gives a ready result or a beacon list depending on the stored
 * agent. Any other case gives a stale result after the state is reset.
 */
package app.chat

import app.chat.state.ChatState
import app.chat.store.ChatEventMapper
import app.chat.store.ChatRepository
import app.chat.store.ChatEventRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import repository.ArticleRepository
import repository.DataSource

class ChatSessionController(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val eventSynchronizer: ChatEventSynchronizerService,
    private val mapper: ChatEventMapper,
    private val startChatUseCase: StartChatUseCase,
    private val errorHandler: ChatErrorHandler,
    private val beaconRepository: ArticleRepository
) {
    suspend fun resolveChatSession(): ChatResult {
        // With no active local state, stored events and state are cleared before showing the
        // beacon list.
        val isInactive = chatState.isActive().not()
        return if (isInactive) {
            clearChat()
        } else {
            // The agent is read before the remote fetch, and loadUserState compares this value
            // with a second read to decide whether a chat must be started.
            val user = chatRepository.getAgent()
            val chat = fetchRemoteEnvelope()

            // A null envelope, from a failed fetch or from no remote chat, is handled like an
            // ended chat and gives the stale result.
            val isChatOngoing = chat != null && !chat.isEnded()
            if (isChatOngoing) {
                loadUserState(user)
            } else {
                staleChatResult()
            }
        }
    }

    // Failures are passed to the error handler and reported as no chat
    private suspend fun fetchRemoteEnvelope(): ChatEnvelopeDB? =
        try {
            chatRepository.getChat(DataSource.REMOTE_ONLY)
        } catch (error: Throwable) {
            errorHandler.handleError(error)
            null
        }

    private suspend fun clearChat(): ChatResult {
        // Deletes the stored chat events, then resets the chat state.
        eventRepository.clearAllChatEvents()
        chatState.reset()

        return loadBeaconList()
    }

    private suspend fun loadUserState(user: UserDB?): ChatResult {
        // This second read, taken after the remote fetch, decides the result; the parameter only
        // tells whether an agent existed before that fetch.
        val userDb = chatRepository.getAgent()

        eventSynchronizer.start()

        return if (userDb == null) {
            loadBeaconList()

        } else {
            // When no agent existed at the first read but one does now, the chat is started for it
            // with an id-less mapping; if the mapping yields null, nothing is started and the
            // ready result is still returned.
            if (user == null) {
                val userApi = mapper.toUserApi(userDb, withId = false)
                if (userApi != null) {
                    startChatUseCase.execute(userApi)
                }
            }

            // The attachments flag comes from the datastore's contact form options, not from the
            // chat.
            ChatResult.ChatResultReady(
                datastore.contactFormOptions.allowAttachments,
                mapper.toAuthorUi(userDb)
            )
        }
    }

    private fun staleChatResult(): ChatResult.ChatResultStale {
        // Only the state is reset here; stored chat events are kept, unlike in clearChat.
        chatState.reset()
        return ChatResult.ChatResultStale(ChatState.ChatStateReason.STALE_USER_ACTIVITY)
    }

    private suspend fun loadBeaconList(): ChatResult {
        val result = beaconRepository.getBeacons()
        return ChatResult.ChatResultLoaded(result)
    }
}
