/*
 * Shows and hides a typing indicator by saving or deleting one chat event with a fixed id in
 * ChatEventRepository. updateTypingIndicator is the only public method, and the private helpers
 * build, save and delete that event.
 */
package app.chat

import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import app.chat.store.ChatEventRepository

class ChatTypingIndicator(
    private val chatEventRepository: ChatEventRepository
) {

    suspend fun updateTypingIndicator(isTyping: Boolean) {
        // A typing event is saved only if none exists yet, so at most one typing item shows; when
        // typing stops it is deleted.
        if (isTyping) {
            if (!chatEventRepository.containsEvent(HELP_BOT_IS_TYPING_EVENT_ID)) {
                sendTypingIndicator()
            }
        } else {
            // The delete is requested even when no typing event is stored.
            clearTypingIndicator()
        }
    }

    private suspend fun sendTypingIndicator() {
        val typingIndicatorEvent = createTypingEvent()
        chatEventRepository.saveEvent(typingIndicatorEvent, ChatEventStatus.LOCAL_ONLY)
    }

    private suspend fun clearTypingIndicator() {
        chatEventRepository.deleteEvent(HELP_BOT_IS_TYPING_EVENT_ID)
    }

    /**
     * The fixed id lets containsEvent and deleteEvent find this event. It has an empty createdAt
     * and the default system author.
     */
    private fun createTypingEvent(): ChatEventApi {
        return ChatEventApi(
            id = HELP_BOT_IS_TYPING_EVENT_ID,
            type = ChatEventType.isTypingMessage,
            createdAt = "",
            author = DefaultUsers.SYSTEM_AUTHOR_API
        )
    }

    companion object {
        private const val HELP_BOT_IS_TYPING_EVENT_ID = "HELP_BOT_IS_TYPING_EVENT_ID"
    }
}
