/*
 * Reads reply text from a notification RemoteInput, or a string extra with an empty string in
 * place of a missing one.
 */
package app.beacon.ext

import android.content.Intent
import androidx.core.app.RemoteInput

internal fun Intent.getRemoteInputText(extraKey: String): CharSequence? {
    return RemoteInput.getResultsFromIntent(this)?.getCharSequence(extraKey)
}

internal fun Intent.getIntentStringExtra(extraKey: String): String {
    return getStringExtra(extraKey) ?: ""
}
