/*
 * Cleans the three special user attributes. Name and email are cut to their first 60 characters,
 * and the avatar URL is kept only if the injected UrlValidator accepts it, otherwise it becomes
 * null. Null inputs pass through unchanged.
 */
package app.attributes

import com.melvinia.beacon.internal.core.model.SpecialUserAttributesCheckResult
import com.melvinia.common.validator.UrlValidator

import timber.log.Timber

class SpecialAttributeSanitizer(private val specialAttributesValidator: UrlValidator) {

    fun sanitize(
        name: String?,
        email: String?,
        avatarUrl: String?
    ): SpecialUserAttributesCheckResult {

        return SpecialUserAttributesCheckResult(
            name.truncateValue(),
            email.truncateValue(),
            avatarUrl?.dropIfInvalid()
        )
    }

    private fun String?.truncateValue(): String? {
        // A 61-character name becomes its first 60 characters, while one of exactly 60 is returned
        // as is.
        if (this != null && this.length > MAX_SPECIAL_ATTRIBUTE_LENGTH) {
            val truncated = this.substring(0, MAX_SPECIAL_ATTRIBUTE_LENGTH)
            Timber.d("Special attribute with value: $this was truncated to $truncated as it exceeded max length")
            return truncated
        }
        return this
    }

    private fun String?.dropIfInvalid(): String? {
        if (this != null && !specialAttributesValidator.isValid(this)) {
            Timber.d("Special attribute with value: $this removed as it failed validation")
            return null
        }
        return this
    }

    companion object {
        private const val MAX_SPECIAL_ATTRIBUTE_LENGTH = 60
    }
}
