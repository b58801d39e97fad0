/*
 * Posts chat-style notifications that grow as messages arrive. For an update, the MessagingStyle
 * is pulled from the notification already shown, rebuilt with a trimmed history, given the new
 * message and reposted under the same id. Every post gets a mark-as-read action, and gets a reply
 * action with a text input when a reply intent is supplied.
 */
package app.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import com.melvinia.beacon.internal.presentation.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.ui.R
import notification.NotificationHelper

internal class MessagingNotificationHandler(
    context: Context,
    beaconColors: BeaconColors,
    stringResolver: LocalizedStrings,
    notificationHelper: NotificationHelper
) : AbstractNotificationHandler(context, beaconColors, stringResolver, notificationHelper) {

    override fun updateActiveNotification(
        id: Int,
        activeNotification: Notification,
        notificationBuilder: Builder,
        title: String?,
        message: String,
        sender: Person,
        intent: Intent?
    ): Boolean {
        val textMessage = htmlToText(message)
        val textTitle = htmlToCompactText(title)

        // If the shown notification carries no MessagingStyle, nothing is posted, and false tells
        // the caller that no update happened.
        val currentMessagingStyle = copyMessagingStyle(activeNotification) ?: return false

        // A null title keeps the conversation title copied from the old notification.
        textTitle?.let { currentMessagingStyle.setConversationTitle(it) }

        currentMessagingStyle.addMessage(
            MessagingStyle.Message(
                textMessage,
                System.currentTimeMillis(),
                sender
            )
        )

        intent?.let { addReplyAction(it, notificationBuilder) }
        addMarkAsReadAction(id, notificationBuilder)

        textTitle?.let { notificationBuilder.setContentTitle(it) }
        notificationBuilder.setStyle(currentMessagingStyle)
        // The repost uses the same id, so only-alert-once keeps each update from replaying sound
        // or vibration while the notification is still shown.
        notificationBuilder.setOnlyAlertOnce(true)

        notificationHelper.show(id, notificationBuilder.build())
        return true
    }

    /**
     * Builds a fresh style around the local user's Person instead of reusing the extracted one,
     * and copies over only the title and the trimmed message list.
     */
    private fun copyMessagingStyle(activeNotification: Notification): MessagingStyle? {
        val currentMessagingStyle = MessagingStyle.extractMessagingStyleFromNotification(activeNotification)
            ?: return null

        val userPerson = createUserPerson()
        return MessagingStyle(userPerson).also { newStyle ->
            newStyle.setConversationTitle(currentMessagingStyle.conversationTitle)
            copyRecentMessages(currentMessagingStyle.messages, newStyle)
        }
    }

    override fun addReplyAction(
        messageReplyIntent: Intent,
        builder: Builder
    ) {
        val replyActionLabel = stringResolver.getReplyActionLabel()
        // The text the user types is attached to the reply broadcast under this result key.
        val remoteInput = RemoteInput.Builder("com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY")
            .setLabel(replyActionLabel)
            .build()

        // The notification id is the request code, so each notification's reply keeps its own
        // extras; the mutable flags let the system fill in the RemoteInput reply text.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context,
            messageReplyIntent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0),
            messageReplyIntent,
            notificationHelper.getMutableFlags()
        )

        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.hs_beacon_notif_action_reply,
            replyActionLabel,
            replyPendingIntent
        )

        replyAction.addRemoteInput(remoteInput)
        builder.addAction(replyAction.build())
    }

    override fun addMarkAsReadAction(
        id: Int,
        builder: Builder
    ) {
        val markAsRead = Intent(context, MarkAsReadReceiver::class.java).apply {
            putExtra("android.intent.extra.NOTIFICATION_ID", id)
        }

        // Using the notification id as the request code keeps a separate PendingIntent for each
        // notification.
        val markAsReadPendingIntent = PendingIntent.getBroadcast(
            context,
            id,
            markAsRead,
            notificationHelper.getImmutableUpdateFlags()
        )

        val markAsReadAction = NotificationCompat.Action.Builder(
            android.R.drawable.ic_notification_clear_all,
            stringResolver.getMarkAsReadActionLabel(),
            markAsReadPendingIntent
        ).apply {
            // The semantic action marks this button as mark-as-read for the system, apart from its
            // label.
            setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
        }

        builder.addAction(markAsReadAction.build())
    }

    private fun copyRecentMessages(
        messages: MutableList<MessagingStyle.Message>?,
        messagingStyle: MessagingStyle
    ) {
        // A null or empty history copies nothing, which leaves the new style with only its title.
        if (messages.isNullOrEmpty()) {
            return
        }

        // Only keep 4 most recent.
        if (messages.size >= 5) {
            // Example: with five stored messages, the oldest is dropped here and four are copied,
            // and the caller's new message brings the style back to five.
            messages.removeAt(0)
        }

        // Each message is rebuilt from its text, timestamp and person, so the copies belong to the
        // new style.
        messages.forEach { message ->
            messagingStyle.addMessage(
                MessagingStyle.Message(
                    message.text,
                    message.timestamp,
                    message.person
                )
            )
        }
    }
}
