/*
 * Holds a picked file's uri, name, MIME type and size, all captured when it is built, plus a
 * lambda that opens the content later, so copyTo reads the data only on demand. fromFile fills it
 * from a File, and fromSingleUri from a content resolver query.
 */
package app.attachments

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * What the SDK knows of a file the user attached: its uri, display name, MIME type and size, read
 * once from the content resolver or the file system.
 */
class AttachmentMeta(
    val uri: Uri,
    val name: String,
    val type: String,
    val size: Long,
    private val exists: Boolean,
    private val openStream: () -> InputStream?
) {
    /**
     * Reports the state captured when the meta was built, not a fresh check.
     */
    fun exists(): Boolean = exists

    fun copyTo(destination: File) {
        // A null stream from the opener becomes FileNotFoundException; use closes both streams,
        // even when the copy fails.
        val input = openStream() ?: throw FileNotFoundException("Cannot read $uri")
        input.use { source -> destination.outputStream().use { source.copyTo(it) } }
    }

    companion object {
        private const val DEFAULT_TYPE = "application/octet-stream"

        /**
         * An unknown extension falls back to octet-stream; a missing file gives length 0 and
         * exists false.
         */
        fun fromFile(file: File): AttachmentMeta = AttachmentMeta(
            Uri.fromFile(file),
            file.name,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: DEFAULT_TYPE,
            file.length(),
            file.exists()
        ) { file.inputStream() }

        fun fromSingleUri(context: Context, uri: Uri): AttachmentMeta {
            val resolver = context.contentResolver
            // These defaults stand when the query returns null or no row: the last path segment
            // (or an empty string), size 0 and exists false.
            var name = uri.lastPathSegment.orEmpty()
            var size = 0L
            var exists = false
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    exists = true
                    cursor.getString(0)?.let { name = it }
                    // A null SIZE column leaves size at 0.
                    if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
            return AttachmentMeta(uri, name, resolver.getType(uri) ?: DEFAULT_TYPE, size, exists) {
                resolver.openInputStream(uri)
            }
        }
    }
}
