package notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import com.melvinia.common.utils.AndroidVersion

/**
 * Utility that centralises notification calls under our own channel and emits/dispatches them.
 * Consolidates most Android version-specific logic here.
 */
class NotificationHelper(
    private val notificationManager: NotificationManager,
    private val notificationChannelsCreator: NotificationChannelsCreator
) {

    /**
     * Immutable is added only from Android M, where the flag exists.
     */
    private val oneShotFlags =
        when {
            AndroidVersion.M.orGreater() ->
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            else -> PendingIntent.FLAG_ONE_SHOT
        }

    private val immutableUpdateFlags =
        when {
            AndroidVersion.M.orGreater() ->
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else -> PendingIntent.FLAG_UPDATE_CURRENT
        }

    /**
     * FLAG_MUTABLE is added only from Android S, which requires mutability to be declared
     * explicitly.
     */
    private val mutableFlags =
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else -> PendingIntent.FLAG_UPDATE_CURRENT
        }

    /**
     * Before Android M this always reports allowed without asking the manager.
     */
    private fun areNotificationsAllowed(): Boolean = AndroidVersion.M.orLower() || notificationManager.areNotificationsEnabled()

    /**
     * @return PendingIntent flags for a one-shot intent, immutable where the API Level supports it
     */
    fun getOneShotFlags() = oneShotFlags

    /**
     * @return PendingIntent flags that update the current intent, immutable where the API Level supports it
     */
    fun getImmutableUpdateFlags() = immutableUpdateFlags

    /**
     * @return PendingIntent flags that update the current intent, explicitly mutable from API Level 31
     */
    fun getMutableFlags() = mutableFlags

    /**
     * @param id Unique id to identify the notification
     * @param notification Notification to post
     * Version and preference-safe utility to post notifications
     */
    fun show(id: Int, notification: Notification) {
        if (areNotificationsAllowed()) {
            // Channels are ensured before each post, so a notification never targets a missing
            // channel.
            notificationChannelsCreator.createChannels()
            // Nothing is posted when notifications are disabled; the call returns silently.
            notificationManager.notify(id, notification)
        }
    }

    /**
     * @param id Unique id to identify the notification
     * Find the notification that is visible in the status tray
     */
    fun findActiveNotification(id: Int): Notification? {
        // Active notifications are read only from Android M; older versions always get null.
        return if (AndroidVersion.M.orGreater()) {
            notificationManager.activeNotifications
                .firstOrNull { it.id == id }
                ?.notification
        } else {
            null
        }
    }

    /**
     * @param id Unique id to identify the notification
     * Close an existing notification by matching its id
     */
    fun cancel(id: Int) {
        notificationManager.cancel(id)
    }
}
