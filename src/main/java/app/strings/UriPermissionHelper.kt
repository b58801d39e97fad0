/*
 * Tries to keep read and write access to a document URI across restarts. A refusal is logged as a
 * warning and otherwise ignored.
 */
package app.strings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import timber.log.Timber

class UriPermissionHelper constructor(private val context: Context) {
    fun takePersistablePermission(document: Uri) {
        try {
            val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            context.contentResolver.takePersistableUriPermission(document, takeFlags)
        } catch (e: SecurityException) {
            Timber.log(Log.WARN, e, "We were not offered any persistable permissions")
        }
    }
}
