/*
 * Formats a byte count as text by dividing by 1024 until the value is under 1024 or the unit
 * reaches GB.
 */
package com.melvinia.beacon.core.common.format

import java.util.Locale

/**
 * File sizes as people read them: "512 B", "1.5 KB", "10.0 MB".
 */
object FileSizes {

    val formatter = Formatter()

    class Formatter {
        fun formatFileSize(bytes: Long): String {
            if (bytes < UNIT) return "$bytes B"
            var value = bytes.toDouble()
            var unit = 0
            // 1536 bytes gives one division, so "1.5 KB", and Locale.US keeps the dot as the
            // decimal separator.
            while (value >= UNIT && unit < UNITS.lastIndex) {
                value /= UNIT
                unit++
            }
            return String.format(Locale.US, "%.1f %s", value, UNITS[unit])
        }
    }

    private const val UNIT = 1024
    private val UNITS = listOf("B", "KB", "MB", "GB")
}
