package notification

/**
 * Maps a push payload to its chat notification; unknown actions map to [ChatNotification.UnknownNotification]
 */
class ChatNotificationParser {

    /**
     * Only known actions reach fromData, so a payload with an unknown action never throws, but a
     * known action with missing fields does.
     */
    fun parse(data: Map<String, Any?>) =
        when (data["twi_action"] as String?) {
            "BEACON_CHAT_AGENT_REPLY" -> ChatNotification.BeaconChatReplyNotification.fromData(data = data)
            "BEACON_CHAT_ENDED" -> ChatNotification.BeaconChatEndedNotification.fromData(data = data)
            "BEACON_CHAT_INACTIVITY" -> ChatNotification.BeaconChatInactivityNotification.fromData(data = data)
            else -> ChatNotification.UnknownNotification
        }
}
