package chat

import app.mock.beacon.ApiClient
import com.melvinia.beacon.BeaconDatastore
import kotlin.coroutines.cancellation.CancellationException
import timber.log.Timber

class IdentifyCustomerUseCase(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient
) {
    sealed class IdentifyResult {
        object Identified : IdentifyResult()
        object NotIdentified : IdentifyResult()
        object IdentifyFailed : IdentifyResult()
    }

    /**
     * Only RuntimeException other than cancellation is caught; other exceptions propagate to the caller.
     */
    suspend fun identifyCustomer(): IdentifyResult =
        when {
            // no user email, so there is nothing to identify
            !datastore.userHasEmail() -> IdentifyResult.NotIdentified

            // the user was already identified. No need to contact the server again
            !datastore.shouldIdentifyCustomer -> IdentifyResult.Identified

            // it hadn't been identified yet, let's ask the server about it
            else -> {
                val beaconUser = datastore.beaconUser

                try {
                    val response = apiClient.identifyCustomer(beaconUser)
                    val identified = response.customerExists()
                    // Cleared only when the customer exists, so a not-found result is retried on
                    // the next call.
                    datastore.shouldIdentifyCustomer = !identified
                    if (identified) IdentifyResult.Identified else IdentifyResult.NotIdentified
                } catch (e: CancellationException) {
                    throw e
                } catch (e: RuntimeException) {
                    Timber.d(e, "Error updating Identify Customer")
                    IdentifyResult.IdentifyFailed
                }
            }
        }
}
