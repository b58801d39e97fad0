/*
 * Posts only the first notification. Building and showing come from AbstractNotificationHandler,
 * but no reply or mark-as-read actions are added, and an active notification is never updated.
 */
package app.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.Person
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import notification.NotificationHelper

internal class SilentNotificationHandler(
    context: Context,
    beaconColors: BeaconColors,
    stringResolver: LocalizedStrings,
    notificationHelper: NotificationHelper
) : AbstractNotificationHandler(context, beaconColors, stringResolver, notificationHelper) {

    /**
     * This always returns false, so under the interface contract nothing is posted for later
     * messages while one is already shown.
     */
    override fun updateActiveNotification(
        id: Int,
        activeNotification: Notification,
        notificationBuilder: Builder,
        title: String?,
        message: String,
        sender: Person,
        intent: Intent?
    ): Boolean {
        // Only show the first push message notification
        return false
    }

    /**
     * With both action methods empty, notifications from this handler carry only the tap intent
     * set by createBuilder.
     */
    override fun addReplyAction(
        messageReplyIntent: Intent,
        builder: Builder
    ) {
        // Do nothing
    }

    override fun addMarkAsReadAction(
        id: Int,
        builder: Builder
    ) {
        // Do nothing
    }
}
