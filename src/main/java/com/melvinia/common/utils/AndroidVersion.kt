package com.melvinia.common.utils

import android.os.Build

/**
 * Android API levels the SDK checks against the running device.
 */
enum class AndroidVersion(private val apiLevel: Int) {
    M(Build.VERSION_CODES.M);

    fun orGreater(): Boolean = Build.VERSION.SDK_INT >= apiLevel

    fun orLower(): Boolean = Build.VERSION.SDK_INT <= apiLevel
}
