package com.melvinia.beacon.internal.domain.model

/**
 * A push message meant for the Beacon.
 */
interface BeaconNotification {
    companion object {
        /**
         * Beacon pushes carry a "twi_action" (chat) or a "conversationId" (reply) key.
         */
        @JvmStatic
        fun isBeaconNotification(data: Map<String, String>): Boolean =
            data.containsKey("twi_action") || data.containsKey("conversationId")
    }
}

data class BeaconConversationReplyNotification(
    val conversationId: String,
    val title: String?,
    val body: String,
    val agentName: String?,
    val agentPhotoUrl: String?
) : BeaconNotification
