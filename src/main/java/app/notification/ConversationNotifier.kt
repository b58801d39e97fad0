/*
 * Drives the notifications for conversation replies, keyed by conversation id, which is carried
 * through both the tap target and the reply intent. An incoming reply updates the notification
 * already shown for that conversation or posts a new one, and it also posts when the update
 * reports false. updateConversationMessage adds the user's own reply to an active notification,
 * and cancelConversationNotification removes it. Missing titles and agent names fall back to
 * localized defaults.
 */
package app.notification

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import app.notifications.NotificationHandler
import app.strings.LocalizedStrings
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.presentation.push.receiver.ConversationNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import notification.NotificationHelper
import kotlin.math.abs

class ConversationNotifier(
    private val context: Context,
    private val notificationHandler: NotificationHandler,
    private val stringResolver: LocalizedStrings,
    private val notificationHelper: NotificationHelper
) {

    /**
     * Each builder opens ConversationActivity for the given conversation, so the tap target is
     * fixed per conversation.
     */
    private fun createBuilder(conversationId: String): NotificationCompat.Builder =
        notificationHandler.createBuilder(
            activity = ConversationActivity.newIntent(context, conversationId),
            channelId = stringResolver.getNotificationChannelId()
        )

    /**
     * The same conversation id always gives the same notification id, so the show, update and
     * cancel calls for one conversation meet on a single notification.
     */
    private fun hashId(s: String): Int = abs(s.hashCode())

    fun showConversationReply(notification: BeaconConversationReplyNotification) {
        val id = hashId(notification.conversationId)
        val existing = notificationHelper.findActiveNotification(id)

        if (existing == null) {
            postConversationReply(id, notification)
            return
        }

        tryUpdateConversationReply(existing, id, notification)
    }

    /**
     * The id is used as given, not derived again from conversationId, so callers must pass a
     * matching pair. Nothing happens if no notification with that id is still active.
     */
    fun updateConversationMessage(id: Int, conversationId: String, message: String) {
        val existing = notificationHelper.findActiveNotification(id)
        existing ?: return
        notificationHandler.updateActiveNotification(
            id = id,
            notification = existing,
            builder = createBuilder(conversationId),
            body = message,
            person = notificationHandler.createUserPerson(),
            intent = createReplyIntent(id, conversationId)
        )
    }

    private fun tryUpdateConversationReply(
        notification: Notification,
        id: Int,
        replyNotification: BeaconConversationReplyNotification
    ) {
        // Unlike the chat flow, the title is also refreshed when the notification is updated.
        val updated = notificationHandler.updateActiveNotification(
                id = id,
                notification = notification,
                builder = createBuilder(replyNotification.conversationId),
                title = resolveTitle(replyNotification),
                body = replyNotification.body,
                person = buildPerson(replyNotification.agentName, replyNotification.agentPhotoUrl),
                intent = createReplyIntent(id, replyNotification.conversationId),
        )
        if (!updated) {
            postConversationReply(id, replyNotification)
        }
    }

    private fun postConversationReply(
        id: Int,
        notification: BeaconConversationReplyNotification
    ) {
        notificationHandler.showNotification(
            id = id,
            builder = createBuilder(notification.conversationId),
            title = resolveTitle(notification),
            body = notification.body,
            person = buildPerson(notification.agentName, notification.agentPhotoUrl),
            intent = createReplyIntent(
                id,
                notification.conversationId
            )
        )
    }

    fun cancelConversationNotification(conversationId: String) {
        notificationHandler.cancelNotification(hashId(conversationId))
    }

    /**
     * Both null and empty titles fall back to the default, so a reply with the title "" shows
     * getConversationDefaultTitle().
     */
    private fun resolveTitle(notification: BeaconConversationReplyNotification) =
        notification.title?.takeIf { it.isNotEmpty() } ?: stringResolver.getConversationDefaultTitle()

    private fun buildPerson(agentName: String?, agentPhotoUrl: String?): Person {
        val name = agentName?.takeIf { it.isNotEmpty() } ?: stringResolver.getConversationDefaultAgentName()
        return notificationHandler.createAgentPerson(context, name, agentPhotoUrl)
    }

    /**
     * The extras hold both the conversation id and the notification id, under the keys defined
     * below.
     */
    private fun createReplyIntent(id: Int, conversationId: String) =
        Intent(context, ConversationNotificationReplyReceiver::class.java).apply {
            action = ACTION_REPLY
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
            putExtra(EXTRA_NOTIFICATION_ID, id)
        }

    companion object {
        private const val ACTION_REPLY = "com.melvinia.beacon.ui.ACTION_REPLY"
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
        private const val EXTRA_NOTIFICATION_ID = "android.intent.extra.NOTIFICATION_ID"
    }
}
