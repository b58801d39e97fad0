/*
 * Checks a visitor's email and, when valid, stores it in the beacon datastore and sends it as a
 * local-only chat message. The caller gets a sealed result that says which case applied.
 */
package app.chat

import app.preferences.EmailValidator
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

class ChatEmailSubmitter(
    private val beaconDatastore: BeaconDatastore,
    private val messageSender: ChatMessageSender
) {
    /**
     * Handles email submission from the visitor.
     */
    suspend fun submitEmail(email: String): SubmitResult {
        if (!EmailValidator.isValid(email)) {
            return SubmitResult.InvalidEmail
        }
        // The email is stored before the message is sent, so it stays stored even if sendMessage
        // throws.
        beaconDatastore.email = email
        messageSender.sendMessage(email, ChatEventStatus.LOCAL_ONLY)
        return SubmitResult.EmailAccepted
    }

    sealed class SubmitResult {
        object InvalidEmail: SubmitResult()
        object EmailAccepted : SubmitResult()
    }
}
