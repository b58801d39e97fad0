/*
 * Contract shared by the notification handlers, with default helpers that build an agent Person
 * and turn HTML titles and bodies into trimmed text. An implementation creates the builder, then
 * either shows a new notification or updates one already shown. Both paths attach the reply and
 * mark-as-read actions through the two add methods.
 */
package app.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.strings.GlideImageLoader
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.extensions.fromHtmlCompact

interface NotificationHandler {
    fun createBuilder(
        activity: Intent,
        channelId: String
    ): Builder

    fun createUserPerson(): Person

    /**
     * With no avatar URL, or when GlideImageLoader.downloadBitmap returns null, the Person gets
     * only the name and no icon.
     */
    fun createAgentPerson(context: Context, agentName: String, avatarUrl: String?): Person {
        val avatarIcon = if (avatarUrl != null) {
            GlideImageLoader.downloadBitmap(context, avatarUrl)
        } else {
            null
        }

        return Person.Builder().apply {
            setName(agentName)
            if (avatarIcon != null) {
                setIcon(IconCompat.createWithBitmap(avatarIcon))
            }
        }.build()
    }

    /**
     * Null input returns null; otherwise this returns the compact HTML rendering, trimmed of
     * surrounding whitespace.
     */
    fun htmlToCompactText(html: String?): CharSequence? {
        return html?.run { this.fromHtmlCompact()?.trim() }
    }

    /**
     * Works like htmlToCompactText but uses the full fromHtml rendering.
     */
    fun htmlToText(html: String?): CharSequence? {
        return html?.run { this.fromHtml()?.trim() }
    }

    fun showNotification(
        id: Int,
        builder: Builder,
        title: String,
        body: String,
        person: Person? = null,
        intent: Intent? = null
    )

    // Returns `true` if an active notification was found and was updated
    // Otherwise `false` and no notification is shown
    fun updateActiveNotification(
        id: Int,
        notification: Notification,
        builder: Builder,
        title: String? = null,
        body: String,
        person: Person,
        intent: Intent? = null
    ): Boolean

    fun addReplyAction(messageReplyIntent: Intent, builder: Builder)

    fun addMarkAsReadAction(id: Int, builder: Builder)

    fun cancelNotification(id: Int)
}
