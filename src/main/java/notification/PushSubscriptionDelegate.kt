package notification

import app.mock.beacon.ApiClient
import com.melvinia.beacon.BeaconDatastore
import timber.log.Timber

/**
 * Registers the device's push token with the Beacon API and subscribes it to conversations.
 * Without a token there is nothing to register, and failures are only logged.
 */
class PushSubscriptionDelegate(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient
) {
    fun isPushSupported(): Boolean = datastore.pushToken.isNotEmpty()

    suspend fun subscribe() {
        if (!isPushSupported() || datastore.pushTokenRegistered) return
        try {
            datastore.pushTokenRegistered = apiClient.registerPushToken(datastore.pushToken)
        } catch (e: Exception) {
            Timber.w(e, "Push token not registered")
        }
    }

    suspend fun subscribe(conversationId: String) {
        if (!isPushSupported()) return
        try {
            apiClient.subscribeToConversation(conversationId)
        } catch (e: Exception) {
            Timber.w(e, "Not subscribed to conversation $conversationId")
        }
    }
}

/**
 * Makes sure the notification channels exist before a notification is shown.
 */
interface NotificationChannelsCreator {
    fun createChannels()
}
