/*
 * Moshi adapter that writes a FocusMode as one of three JSON strings and reads those strings back.
 * fromJson falls back to NEUTRAL for any string it does not recognize, so unknown input never
 * fails to parse.
 */
package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class BeaconFocusModeArticleAdapter {

    @ToJson
    fun toJson(focusMode: FocusMode): String {
        return when (focusMode) {
            FocusMode.SELF_SERVICE -> selfServiceJSON
            FocusMode.NEUTRAL -> neutralJSON
            FocusMode.ASK_FIRST -> askFirstJSON
        }
    }

    @FromJson
    fun fromJson(json: String): FocusMode {
        // Matching is exact and case-sensitive. For example, "SelfService" with a capital S
        // matches no constant and yields NEUTRAL.
        return when (json) {
            selfServiceJSON -> FocusMode.SELF_SERVICE
            neutralJSON -> FocusMode.NEUTRAL
            askFirstJSON -> FocusMode.ASK_FIRST
            else -> FocusMode.NEUTRAL
        }
    }

    companion object {
        const val selfServiceJSON = "selfService"
        const val neutralJSON = "neutral"
        const val askFirstJSON = "askFirst"
    }
}
