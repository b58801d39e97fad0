/*
 * Moshi request body for a chat rating, with a required integer code and optional comments.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.squareup.moshi.Json

internal data class ChatRatingRequestBodyApi(

    @Json(name = "comments")
    val comments: String?,

    @Json(name = "code")
    val code: Int

)
