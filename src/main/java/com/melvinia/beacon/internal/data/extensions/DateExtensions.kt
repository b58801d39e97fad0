package com.melvinia.beacon.internal.data.extensions

import android.text.format.DateUtils
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

/**
 * Parses an ISO-8601 timestamp as the API sends it; null or unparsable gives null.
 */
fun String?.parseToOffsetDateTime(): OffsetDateTime? =
    if (isNullOrBlank()) {
        null
    } else {
        try {
            OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        } catch (e: DateTimeParseException) {
            null
        }
    }

fun OffsetDateTime?.formatToApi(): String = this?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME).orEmpty()

/**
 * "5 minutes ago" style text for an API timestamp; under a minute, or unparsable, gives [justNow].
 */
fun String.relativeTime(justNow: String): String {
    val millis = parseToOffsetDateTime()?.toInstant()?.toEpochMilli() ?: return justNow
    val now = Instant.now().toEpochMilli()
    return if (now - millis < DateUtils.MINUTE_IN_MILLIS) {
        justNow
    } else {
        DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS).toString()
    }
}
