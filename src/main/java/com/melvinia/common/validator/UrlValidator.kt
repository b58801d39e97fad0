package com.melvinia.common.validator

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Accepts absolute http and https URLs.
 */
open class UrlValidator {
    open fun isValid(url: String): Boolean = url.toHttpUrlOrNull() != null
}
