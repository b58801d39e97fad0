/*
 * Implements ApplicationInformation with a hardcoded version name literal, so it changes only when
 * this line does.
 */
package com.melvinia.beacon.internal.core.util

internal class BeaconSDKApplicationInformation : ApplicationInformation {
    override fun versionName() = "2.2.2"
}
