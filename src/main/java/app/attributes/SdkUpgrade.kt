package app.attributes

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.common.validator.UrlValidator

/**
 * Runs the upgrade step once when the stored SDK version differs from the running one.
 */
object SdkUpgradeRunner {
    fun run(storedVersion: SdkVersion, latestVersion: SdkVersion, upgrade: () -> Unit) {
        if (storedVersion != latestVersion) {
            upgrade()
        }
    }
}

interface SdkUpgradeCallback {
    fun runSdkUpgrade(datastore: BeaconDatastore)
}

/**
 * Drops what an older SDK cached, the config and the agents, so both are fetched again.
 */
class DefaultSdkUpgradeCallback : SdkUpgradeCallback {
    override fun runSdkUpgrade(datastore: BeaconDatastore) {
        datastore.agents = emptyList()
        datastore.rawConfig = invalidBeacon
    }
}

object ValidatorDefaults {
    fun validator(): UrlValidator = UrlValidator()
}
