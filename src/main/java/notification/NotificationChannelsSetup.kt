/*
 * Registers two notification channels, with ids and names taken from LocalizedStrings, at default
 * importance. Both calls in createChannels go through ensureChannel, so the version check and the
 * lookup by id apply to each channel on its own.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import app.strings.LocalizedStrings

class NotificationChannelsSetup(
    private val notificationManager: NotificationManager,
    private val stringResolver: LocalizedStrings
) : NotificationChannelsCreator {

    /**
     * On Android O and later, creates two channels, each only if a channel with its id is not already registered.
     */
    override fun createChannels() {
        ensureChannel(
            id = stringResolver.getChatNotificationChannelId(),
            name = stringResolver.getChatNotificationChannel()
        )
        ensureChannel(
            id = stringResolver.getNotificationChannelId(),
            name = stringResolver.getNotificationChannel()
        )
    }

    private fun ensureChannel(
        id: String,
        name: String
    ) {
        // Returning early keeps the channel APIs, which only exist from Android O on, from being
        // touched on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Matching is by id alone, so a channel already registered under that id keeps its old
        // name even if the localized name has changed.
        val areChannelsCreated = notificationManager.notificationChannels
            .any { it?.id == id }

        if (areChannelsCreated.not()) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    id,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }
}
