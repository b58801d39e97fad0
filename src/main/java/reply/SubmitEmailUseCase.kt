/*
 * Handles an email entered by the user: a valid address is stored in the datastore and
 * conversations are refetched for it.
 */
package reply

import app.conversation.ConversationFetcher
import app.home.mvi.ConversationsResult
import app.preferences.EmailValidator
import com.melvinia.beacon.BeaconDatastore

class SubmitEmailUseCase(
    private val dataStore: BeaconDatastore,
    private val conversationFetcher: ConversationFetcher
) {
    suspend fun submitEmail(value: String): ConversationsResult {
        if (value.isBlank()) {
            return ConversationsResult.Refreshing
        }

        if (EmailValidator.isValid(value)) {
            return saveEmailAndRefresh(value)
        }

        // A non-blank but invalid address is not saved and returns Initial.
        return ConversationsResult.Initial
    }

    private suspend fun saveEmailAndRefresh(value: String): ConversationsResult {
        dataStore.email = value
        return conversationFetcher.fetchConversations()
    }
}
