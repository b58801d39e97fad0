/*
 * Declares a lookup for an app version name, reads the device's brand, model and OS release from
 * Build, and gives the current local date-time anew on each access.
 */
package com.melvinia.beacon.internal.core.util

import android.os.Build
import org.threeten.bp.LocalDateTime

interface ApplicationInformation {
    fun versionName(): String
}

/**
 * The SDK's own version, sent with each request.
 */
typealias SDKInformation = ApplicationInformation

class DeviceInformation {
    fun brand(): String = Build.BRAND
    fun model(): String = Build.MODEL
    fun osVersion(): String = Build.VERSION.RELEASE
}

class DeviceTime {
    val now: LocalDateTime
        get() = LocalDateTime.now()
}
