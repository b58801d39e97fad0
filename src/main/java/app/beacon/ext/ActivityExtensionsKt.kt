/*
 * Activity helpers that open a file in another app, launch a document picker, read string extras
 * and finish with a result. openFileWithChooser turns a plain file path into a content URI under
 * this app's provider authority and grants read access, so the chosen app can open it without file
 * access of its own. openDocumentPicker hands the picked document back through onActivityResult
 * under request code 1009.
 */
package app.beacon.ext

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.presentation.common.BeaconFileProvider
import java.io.File

internal fun Activity.openFileWithChooser(uri: Uri) {
    // uri.path is treated as a local file path; FileProvider.getUriForFile throws
    // IllegalArgumentException if that file lies outside the paths the provider shares.
    val fileToShare = File(uri.path)
    val authority =
        applicationContext.packageName + BeaconFileProvider.AUTHORITY_SUFFIX

    val fileUri = FileProvider.getUriForFile(this, authority, fileToShare)

    val ext = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        if (type != null && type.isNotEmpty()) {
            setDataAndType(fileUri, type)
        } else {
            setDataAndType(fileUri, "*/*")
        }
    }

    val chooser = Intent.createChooser(intent, "Select an application to open the file")
    startActivity(chooser)
}

internal fun Activity.openDocumentPicker() {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
    }

    // request code under which the picked document is delivered
    startActivityForResult(intent, 1009)
}

internal fun Activity.getActivityStringExtra(key: String): String {
    // A missing extra becomes an empty string, so callers never get null.
    return intent.getStringExtra(key) ?: ""
}

/**
 * Sets the given result code and finishes this activity.
 */
internal fun Activity.finishWithResultCode(resultCode: Int) {
    setResult(resultCode)
    finish()
}

/**
 * Sets the given result code and payload and finishes this activity
 */
internal fun Activity.finishWithResultPayload(resultCode: Int, payload: Bundle) {
    val data = Intent().putExtras(payload)
    setResult(resultCode, data)
    finish()
}

internal fun Activity.isLandscape() =
    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
