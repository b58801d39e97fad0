/*
 * Posts the help bot's canned messages into the local chat history. Each public method fetches one
 * localized text and hands it to sendTypingEvent, which wraps it in a message event authored by a
 * bot user. The event is then either stored under the bot's typing-event ID or saved as a new
 * event, always with LOCAL_ONLY status.
 */
package app.chat.state

import app.chat.store.ChatEventRepository
import app.chat.store.ChatIdGenerator
import app.strings.LocalizedStrings
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.extensions.initials

class ChatEventSender(
    private val chatEventRepository: ChatEventRepository,
    private val stringResolver: LocalizedStrings,
    private val chatIdGenerator: ChatIdGenerator,
) {

    suspend fun sendConfirmationMessage() {
        sendTypingEvent(stringResolver.getChatbotConfirmationMessage())
    }

    suspend fun sendGenericError() {
        sendTypingEvent(stringResolver.getChatbotGenericErrorMessage())
    }

    suspend fun sendGreeting() {
        sendTypingEvent(stringResolver.getChatbotGreet())
    }

    suspend fun sendInactivityPrompt() {
        sendTypingEvent(stringResolver.getChatbotInactivityPrompt())
    }

    suspend fun sendEmailValidationError() {
        sendTypingEvent(stringResolver.getEmailValidationLabel())
    }

    suspend fun sendEmailPrompt() {
        sendTypingEvent(stringResolver.getChatbotPromptEmail())
    }

    suspend fun sendAgentDisconnected(message: String) {
        sendTypingEvent(stringResolver.getChatbotAgentDisconnectedMessage(message))
    }

    /**
     * The same literal ID is passed to saveTypingEvent below, so this check and that write target
     * the same stored event.
     */
    private suspend fun hasTypingEvent(): Boolean {
        return chatEventRepository.containsEvent("HELP_BOT_IS_TYPING_EVENT_ID")
    }

    // Replaces the bot's typing event if there is one, else saves a new local event.
    private suspend fun sendTypingEvent(message: String) {
        // A fresh ID is generated on each call, even when the event ends up stored under the
        // typing-event ID.
        val event = ChatEventApi(
            chatIdGenerator.generateId(),
            ChatEventType.message,
            message,
            null,
            createBot(),
            null,
            null
        )
        // Checking first keeps at most one typing event: the bot's reply takes its place instead
        // of appearing beside it.
        if (hasTypingEvent()) {
            chatEventRepository.saveTypingEvent(event, ChatEventStatus.LOCAL_ONLY, "HELP_BOT_IS_TYPING_EVENT_ID")
        } else {
            chatEventRepository.saveEvent(event, ChatEventStatus.LOCAL_ONLY)
        }
    }

    /**
     * Id 1L matches the shared ID that UserIdResolver gives non-customer authors, and
     * resolveId(UserDB) turns it back into null. The name is fetched twice, once as the display
     * name and once for its initials.
     */
    private fun createBot(): UserApi {
        return UserApi(
            1L,
            AuthorType.system,
            stringResolver.getChatbotName(),
            stringResolver.getChatbotName().initials(),
            ""
        )
    }
}
