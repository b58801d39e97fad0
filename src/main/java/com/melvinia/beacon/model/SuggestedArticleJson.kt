/*
 * Moshi JSON model of a suggested article, where absent id, url or title keys stay null.
 */
package com.melvinia.beacon.model

import com.squareup.moshi.Json

internal data class SuggestedArticleJson (

    @Json(name="id") val id : String? = null,
    @Json(name="url") val url : String? = null,
    @Json(name="title") val title : String? = null
)
