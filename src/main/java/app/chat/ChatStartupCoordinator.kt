/*
 * Starts a chat session, either by asking the visitor for an email or by checking agent
 * availability and then running a fixed sequence. That sequence identifies the customer,
 * subscribes to push, tracks the start, saves a token, starts and saves the chat, and then moves
 * ChatState from created to awaiting an agent. The steps share state through BeaconDatastore,
 * ChatDatastore and ChatState.
 */
package app.chat

import app.chat.store.ChatDatastore
import app.chat.store.ChatRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import chat.IdentifyCustomerUseCase
import app.chat.state.ChatState
import notification.PushSubscriptionDelegate
import analytics.AnalyticsTracker

class ChatStartupCoordinator(
    private val datastore: BeaconDatastore,
    private val chatDatastore: ChatDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val uploadEventsPostChatCreationUseCase: UploadEventsPostChatCreationUseCase,
    private val tracker: AnalyticsTracker,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val getChatTokenUseCase: GetChatTokenUseCase,
    private val chatSessionStarter: ChatSessionStarter,
    private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase
) {

    /**
     * On devices without push support, push subscription is skipped without any signal to the
     * caller.
     */
    private suspend fun subscribeToPush() {
        if (pushSubscriptionDelegate.isPushSupported()) {
            pushSubscriptionDelegate.subscribe()
        }
    }

    /**
     * Manages the initial setup and state transitions during chat session startup.
     * Starts the chat unless an email is still required from the visitor.
     */
    suspend fun startChatSession(hasEmail: Boolean) {
        // When an email is needed, only ChatState changes, and none of the startup steps run.
        if (requiresEmailBeforeChat(hasEmail)) {
            chatState.requireEmail()
        } else {
            startChat()
        }
    }

    private suspend fun startChat() {
        // When no agents are available, the state finishes with that reason, and nothing is
        // identified, tracked, saved or started.
        if (!chatAgentAvailabilityUseCase.execute()) {
            chatState.finish(ChatState.ChatStateReason.NO_AGENTS_AVAILABLE)
        } else {
            identifyCustomerUseCase.identifyCustomer()
            subscribeToPush()
            // ChatStarted is tracked before recordedEvents() is read and before flush(), so the
            // order of these calls matters.
            tracker.track(TimelineEvent.ChatStarted())
            val installId = getPushInstallId()
            val token = getChatTokenUseCase.getChatToken()
            chatDatastore.saveToken(token)
            val chat = chatSessionStarter.startChat(tracker.recordedEvents(), installId)
            val savedChat = chatRepository.saveChat(chat)
            // The flag copies whether the user has an email at this point, so a startup without an
            // email sets it to false.
            datastore.hasPreviousConversations = datastore.userHasEmail()
            tracker.flush()
            datastore.clearSessionAttributes()
            chatState.create()
            // The upload uses the customer id from the chat returned by saveChat, not from the
            // chat that was started.
            uploadEventsPostChatCreationUseCase.upload(savedChat.customerId)
            chatState.awaitAgent()
        }
    }

    private fun getPushInstallId(): String? {
        // startChat receives the install id only when a push token is registered, and null
        // otherwise.
        return if (datastore.pushTokenRegistered) {
            datastore.installId
        } else {
            null
        }
    }

    private fun requiresEmailBeforeChat(hasEmail: Boolean): Boolean {
        // Comparing with true makes a null chatConfig mean no email is required.
        return datastore.isVisitor &&
            datastore.chatConfig?.requireEmail == true &&
            !hasEmail
    }

}
