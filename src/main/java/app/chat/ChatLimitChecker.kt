/*
 * Decides whether a chat has hit its attachment cap. It counts the visible attachment items whose
 * status is sent or received and compares that count with a fixed limit.
 */
package app.chat

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import chat.model.AttachmentChatItem

class ChatLimitChecker {

    /**
     * Checks if the chat has reached the limit of attachments allowed.
     */
    fun checkChatLimit(chatEvents: List<*>): LimitResult {
        // Reaching the limit counts as reached: 20 counted attachments gives LimitReached, and 19
        // gives WithinLimit.
        if (countSentAttachments(chatEvents) >= ATTACHMENT_LIMIT) {
            return LimitResult.LimitReached
        }
        return LimitResult.WithinLimit
    }

    private fun countSentAttachments(chatEvents: List<*>): Int {
        val sentEventStatusList = listOf(ChatEventStatus.RECEIVED, ChatEventStatus.SENT)
        // Other item types, hidden attachments and attachments in any other status, such as
        // LOCAL_ONLY, are not counted.
        return chatEvents
            .filterIsInstance<AttachmentChatItem>()
            .filter { it.status in sentEventStatusList }
            .filterNot { it.isHidden }
            .size
    }

    sealed class LimitResult {
        object WithinLimit : LimitResult()
        object LimitReached : LimitResult()
    }

    companion object {
        private const val ATTACHMENT_LIMIT = 20
    }
}
