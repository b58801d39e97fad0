/*
 * Decides whether back navigation is allowed on a Beacon screen, and closes screens through their
 * own closeWithResult.
 */
package app.beacon.navigation

import app.strings.BaseBeaconActivity
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity

class BackNavigationPolicy(
    private val datastore: BeaconDatastore
) {
    fun isBackAllowed(currentActivity: BaseBeaconActivity): Boolean {
        // HomeActivity always disables back; SendMessageActivity disables it only when docs are
        // off and there are no previous conversations; for example, docs off with previous
        // conversations still allows it.
        val disableUp = when (currentActivity) {
            is SendMessageActivity -> !datastore.docsEnabled && !datastore.hasPreviousConversations
            is HomeActivity -> true
            else -> false
        }
        return !disableUp
    }

    fun closeActivity(currentActivity: BaseBeaconActivity): Boolean {
        currentActivity.closeWithResult()
        // Always reports the event as handled.
        return true
    }
}
