/*
 * Drops session attributes whose key is blank or longer than 200 characters, or whose value is
 * longer than 10000 characters. It logs each removal and returns the remaining entries in a new
 * map, leaving the input untouched.
 */
package app.attributes

import timber.log.Timber

class SessionAttributeFilter {

    fun filterAttributes(sessionAttributes: Map<String, String>): Map<String, String> {
        val filteredAttributes = mutableMapOf<String, String>()
        sessionAttributes.forEach {
            if (it.isValidEntry()) {
                filteredAttributes[it.key] = it.value
            }
        }
        return filteredAttributes
    }

    private fun Map.Entry<String, String>.isValidEntry(): Boolean =
        if (key.isValidKey() && value.isValidValue()) {
            true
        } else {
            Timber.d("Session Attribute {$key} removed as it failed validation")
            false
        }

    private fun String.isValidValue(): Boolean {
        return length <= MAX_ATTRIBUTE_VALUE_LENGTH
    }

    private fun String.isValidKey(): Boolean {
        // A key such as "   " fails even though it is short. An empty value passes, because values
        // are checked only for length.
        return isNotBlank() && length <= MAX_ATTRIBUTE_KEY_LENGTH
    }

    companion object {
        private const val MAX_ATTRIBUTE_KEY_LENGTH = 200
        private const val MAX_ATTRIBUTE_VALUE_LENGTH = 10000
    }
}
