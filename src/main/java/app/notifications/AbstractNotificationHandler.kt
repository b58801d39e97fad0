/*
 * Shared base for the notification handlers: it builds a branded, auto-cancelling notification
 * builder that opens an activity on tap. showNotification turns the HTML title and message into
 * text and posts the result through NotificationHelper under an id the caller picks. Subclasses
 * decide which reply and mark-as-read actions are added and how a notification already on screen
 * is updated. createUserPerson supplies the local user's Person, tinted with the same brand color
 * as the notification.
 */
package app.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import com.melvinia.beacon.ui.R
import notification.NotificationHelper

internal abstract class AbstractNotificationHandler(
    protected val context: Context,
    private val beaconColors: BeaconColors,
    protected val stringResolver: LocalizedStrings,
    protected val notificationHelper: NotificationHelper
) : NotificationHandler {

    override fun createBuilder(onPressLaunchActivityIntent: Intent, channelId: String): Builder {
        // A time-based request code gives each content intent its own PendingIntent, so each
        // notification keeps its own intent extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            onPressLaunchActivityIntent,
            notificationHelper.getImmutableUpdateFlags()
        )

        return Builder(context, channelId)
            .setColor(beaconColors.color())
            .setSmallIcon(R.drawable.hs_beacon_ic_notification)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
    }

    override fun showNotification(
        id: Int,
        notificationBuilder: Builder,
        title: String,
        message: String,
        person: Person?,
        intent: Intent?
    ) {
        val textMessage = htmlToText(message)
        val textTitle = htmlToCompactText(title)

        // With a sender, a MessagingStyle holding just this one message is attached to the builder
        // through setBuilder; without one, the notification keeps only the plain title and text
        // set below.
        person?.let { sender ->
            MessagingStyle(sender)
                .setConversationTitle(textTitle)
                .addMessage(textMessage, System.currentTimeMillis(), sender)
                .setBuilder(notificationBuilder)
        }

        // The reply action is added only when a reply intent is given; mark-as-read is always
        // requested, though a subclass may add nothing.
        intent?.let { addReplyAction(it, notificationBuilder) }
        addMarkAsReadAction(id, notificationBuilder)

        // Title and text are set in both cases, so a view that ignores the style still shows
        // readable content.
        notificationBuilder.setContentTitle(textTitle)
        notificationBuilder.setContentText(textMessage)

        notificationHelper.show(id, notificationBuilder.build())
    }

    override fun createUserPerson(): Person {
        return Person.Builder()
            .setName(stringResolver.getDefaultUsersName())
            .setIcon(IconCompat.createWithResource(context, R.drawable.hs_beacon_ic_push_nofication_user).setTint(beaconColors.color()))
            .build()
    }

    override fun cancelNotification(id: Int) {
        notificationHelper.cancel(id)
    }

    companion object
}
