/*
 * Models chat push notifications as a closed hierarchy of three payload-backed data classes plus
 * an UnknownNotification fallback. Each data class's companion fromData builds an instance from a
 * raw key-value map, and ChatNotificationParser picks the builder from the action value. Keys read
 * with getValue are required: a missing key throws NoSuchElementException, and a value that is
 * null or not a String makes the cast throw.
 */
package notification

import com.melvinia.beacon.internal.domain.model.BeaconNotification

sealed class ChatNotification : BeaconNotification {

    companion object ChatNotificationMarker

    /**
     * action is a private constructor property, so it still takes part in equals, hashCode and
     * toString but cannot be read from outside.
     */
    data class BeaconChatReplyNotification(
        private val action: String,
        val chatId: String,
        val eventId: String,
        val title: String?,
        val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?
    ) : ChatNotification() {

        /**
         * Optional keys use the nullable cast, so an absent key yields null, while a present value
         * of another type still throws.
         */
        companion object {
            // Payload keys: twi_action, chatId, eventId and twi_body are required;
            // twi_title, agentDisplayName and agentPhotoUrl are optional
            fun fromData(data: Map<String, Any?>) =
                BeaconChatReplyNotification(
                    action = data.getValue(key = "twi_action") as String,
                    chatId = data.getValue("chatId") as String,
                    eventId = data.getValue("eventId") as String,
                    title = data["twi_title"] as String?,
                    body = data.getValue("twi_body") as String,
                    agentName = data["agentDisplayName"] as String?,
                    agentPhotoUrl = data["agentPhotoUrl"] as String?
                )
        }
    }

    /**
     * Payload keys: twi_action, chatId and twi_body
     */
    data class BeaconChatEndedNotification(
        private val action: String,
        val chatId: String,
        val body: String
    ) : ChatNotification() {

        companion object {
            /**
             * All three keys are required, so a map missing any one of them throws instead of
             * yielding a partial notification.
             */
            fun fromData(data: Map<String, Any?>) =
                BeaconChatEndedNotification(
                    action = data.getValue(key = "twi_action") as String,
                    chatId = data.getValue("chatId") as String,
                    body = data.getValue("twi_body") as String
                )
        }
    }

    /**
     * Payload keys: twi_action, chatId and twi_body
     */
    data class BeaconChatInactivityNotification(
        private val action: String,
        val chatId: String,
        val body: String
    ) : ChatNotification() {

        companion object {
            fun fromData(data: Map<String, Any?>) =
                BeaconChatInactivityNotification(
                    action = data.getValue(key = "twi_action") as String,
                    chatId = data.getValue("chatId") as String,
                    body = data.getValue("twi_body") as String
                )
        }
    }

    /**
     * Carries no payload and is the result for any action value, including a missing one, that
     * matches none of the known ones.
     */
    object UnknownNotification : ChatNotification()
}
