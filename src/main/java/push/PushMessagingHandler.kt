/*
 * Routes a push payload to a notifier. The parser's chat reply, chat ended and inactivity types go
 * to ChatNotifier. A payload the parser does not recognize is shown as a conversation reply when
 * it carries a conversationId.
 */
package push

import app.notification.ChatNotifier
import app.notification.ConversationNotifier
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import notification.ChatNotification
import notification.ChatNotificationParser

/**
 * Shows a Beacon push: chat events through [ChatNotifier], conversation replies through
 * [ConversationNotifier]. Returns false for a payload it does not know.
 */
class PushMessagingHandler(
    private val parser: ChatNotificationParser,
    private val chatNotifier: ChatNotifier,
    private val conversationNotifier: ConversationNotifier
) {
    fun handle(data: Map<String, String>): Boolean {
        when (val notification = parser.parse(data)) {
            is ChatNotification.BeaconChatReplyNotification -> chatNotifier.showChatReply(notification)
            is ChatNotification.BeaconChatEndedNotification -> chatNotifier.showChatEnded(notification)
            is ChatNotification.BeaconChatInactivityNotification -> chatNotifier.showInactivityNotification(notification)
            ChatNotification.UnknownNotification -> {
                // Without a conversationId, the method returns false and shows nothing.
                val conversationId = data["conversationId"] ?: return false
                // A missing title, agentName or agentPhotoUrl stays null; a missing body becomes
                // an empty string.
                conversationNotifier.showConversationReply(
                    BeaconConversationReplyNotification(
                        conversationId = conversationId,
                        title = data["title"],
                        body = data["body"].orEmpty(),
                        agentName = data["agentName"],
                        agentPhotoUrl = data["agentPhotoUrl"]
                    )
                )
            }
        }
        // Every recognized chat type and every payload with a conversationId counts as handled.
        return true
    }
}
