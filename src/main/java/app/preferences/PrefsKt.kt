/*
 * Adds SharedPreferences string reads with a non-null result: a missing key gives an empty string
 * or the caller's default.
 */
package app.preferences

import android.content.SharedPreferences

fun SharedPreferences.getStringOrEmpty(key: String): String {
    return getString(key, null)
        .orEmpty()
}

fun SharedPreferences.getStringOrDefault(
    key: String,
    defaultValue: String
): String {
    return getString(key, null) ?: defaultValue
}
