/*
 * Shows, updates and removes the system notification for a live chat. Each chat id is hashed into
 * a notification id, so every event for one chat lands on the same notification. An agent reply
 * updates the notification already showing or posts a new one, showReplyMessage adds the user's
 * own reply, and the chat-ended event rewrites it in place. Reply notifications carry an explicit
 * intent to ChatNotificationReplyReceiver with that id as an extra.
 */
package app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import app.notifications.NotificationHandler
import app.strings.LocalizedStrings
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.push.receiver.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import notification.ChatNotification
import notification.NotificationHelper
import kotlin.math.abs

class ChatNotifier(
    private val context: Context,
    private val beaconDatastore: BeaconDatastore,
    private val notificationHandler: NotificationHandler,
    private val stringResolver: LocalizedStrings,
    private val notificationHelper: NotificationHelper
) {

    /**
     * A new builder is made for each notification, with ChatActivity as the tap target and the
     * chat channel id from the string resolver.
     */
    private fun createChatBuilder(): NotificationCompat.Builder =
        notificationHandler.createBuilder(
            activity = ChatActivity.newIntent(context, true),
            channelId = stringResolver.getChatNotificationChannelId()
        )

    /**
     * The same chat id always gives the same value, so the show, update and cancel calls for one
     * chat all address one notification id.
     */
    private fun hashId(s: String): Int = abs(s.hashCode())

    fun showInactivityNotification(inactivityNotification: ChatNotification.BeaconChatInactivityNotification) {
        notificationHandler.showNotification(
            id = hashId(inactivityNotification.chatId),
            builder = createChatBuilder(),
            title = stringResolver.getInactivityNotificationTitle(),
            body = inactivityNotification.body
        )
    }

    /**
     * Posts a new notification when none with this chat's id is active. Otherwise it tries to
     * update the active one, and tryUpdateChatReply posts anew if that update reports false.
     */
    fun showChatReply(chatReplyNotification: ChatNotification.BeaconChatReplyNotification) {
        val id = hashId(chatReplyNotification.chatId)
        val existing = notificationHelper.findActiveNotification(id)

        if (existing == null) {
            postChatReply(id, chatReplyNotification)
            return
        }

        tryUpdateChatReply(existing, id, chatReplyNotification)
    }

    /**
     * Does nothing if no notification with this id is still active. The message is attributed to
     * the user person, and the handler's boolean result is ignored, so nothing is reposted here.
     */
    fun showReplyMessage(id: Int, message: String) {
        val existing = notificationHelper.findActiveNotification(id)
        existing ?: return
        notificationHandler.updateActiveNotification(
            id = id,
            notification = existing,
            builder = createChatBuilder(),
            body = message,
            person = notificationHandler.createUserPerson(),
            intent = createReplyIntent(id)
        )
    }

    private fun tryUpdateChatReply(
        notification: Notification,
        id: Int,
        chatReplyNotification: ChatNotification.BeaconChatReplyNotification
    ) {
        val updated = notificationHandler.updateActiveNotification(
            id = id,
            notification = notification,
            builder = createChatBuilder(),
            body = chatReplyNotification.body,
            person = buildPerson(
                chatReplyNotification.agentName,
                chatReplyNotification.agentPhotoUrl
            ),
            intent = createReplyIntent(id)
        )
        // A false result from the update leads to a fresh notification being posted under the same
        // id.
        if (!updated) {
            postChatReply(id, chatReplyNotification)
        }
    }

    private fun postChatReply(
        id: Int,
        chatReplyNotification: ChatNotification.BeaconChatReplyNotification
    ) {
        val person = buildPerson(
            chatReplyNotification.agentName,
            chatReplyNotification.agentPhotoUrl
        )
        // A null title falls back to the default agent-replied text, but an empty title is kept as
        // it is.
        notificationHandler.showNotification(
            id = id,
            builder = createChatBuilder(),
            title = chatReplyNotification.title ?: stringResolver.getAgentRepliedDefaultTitle(),
            body = chatReplyNotification.body,
            person = person,
            intent = createReplyIntent(id)
        )
    }

    fun showChatEnded(chatEndedNotification: ChatNotification.BeaconChatEndedNotification) {
        val id = hashId(chatEndedNotification.chatId)
        val existing = notificationHelper.findActiveNotification(id)
        existing ?: return

        // With previous messages enabled, a tap returns the user to the chat; otherwise it opens
        // the home screen with the stored signature.
        val launchIntent = if (beaconDatastore.enablePreviousMessages) {
            ChatActivity.newIntent(context, true)
        } else {
            HomeActivity.newIntent(context, beaconDatastore.signature)
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            notificationHelper.getImmutableUpdateFlags()
        )

        // Built directly rather than through the handler, then posted over the existing id.
        // setOnlyAlertOnce keeps the replacement from sounding or vibrating again while the
        // notification is still showing.
        val updated = createChatBuilder()
            .setContentTitle(stringResolver.getChatEndedTitle())
            .setContentText(chatEndedNotification.body)
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true)
            .build()

        notificationHelper.show(id, updated)
    }

    fun cancelChatNotification(chatId: String) {
        notificationHandler.cancelNotification(hashId(chatId))
    }

    /**
     * A null or empty agent name falls back to the default, so "" gives getDefaultAgentName().
     */
    private fun buildPerson(agentName: String?, agentPhotoUrl: String?): Person {
        val name = agentName?.takeIf { it.isNotEmpty() } ?: stringResolver.getDefaultAgentName()
        return notificationHandler.createAgentPerson(context, name, agentPhotoUrl)
    }

    /**
     * The explicit intent to the reply receiver carries the chat reply action and this
     * notification's id under EXTRA_NOTIFICATION_ID.
     */
    private fun createReplyIntent(id: Int) = Intent(context, ChatNotificationReplyReceiver::class.java).apply {
        action = ACTION_CHAT_REPLY
        putExtra(EXTRA_NOTIFICATION_ID, id)
    }

    companion object {
        private const val ACTION_CHAT_REPLY = "com.melvinia.beacon.ui.ACTION_CHAT_REPLY"
        private const val EXTRA_NOTIFICATION_ID = "android.intent.extra.NOTIFICATION_ID"
    }
}
