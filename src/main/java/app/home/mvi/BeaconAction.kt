package app.home.mvi

import app.common.Action
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector

sealed class BeaconAction : Action {

    /**
     * Requests the beacon for the given signature and screen selector.
     */
    data class GetBeacon(val signature: String, val screenSelector: BeaconScreenSelector) :
        BeaconAction()
}
