/*
 * Checks an email against Android's EMAIL_ADDRESS pattern after trimming surrounding whitespace.
 */
package app.preferences

import android.util.Patterns

object EmailValidator {
    fun isValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
}
