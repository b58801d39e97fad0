package com.melvinia.beacon.internal.presentation.common

import androidx.core.content.FileProvider

/**
 * Shares the Beacon's downloaded attachments with other apps, under the authority
 * "<applicationId>" + [AUTHORITY_SUFFIX].
 */
class BeaconFileProvider : FileProvider() {
    companion object {
        const val AUTHORITY_SUFFIX = ".hs.beacon.attachmentsProvider"
    }
}
