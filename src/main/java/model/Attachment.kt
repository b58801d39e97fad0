/*
 * Wraps a picked file's URI string and its metadata. From these it derives a display name, a
 * parsed Uri, and whether the file is an image or a video. The type is decided by the name's
 * extension, checked against the fixed lists held in the companion object.
 */
package model

import android.net.Uri
import app.attachments.AttachmentMeta
import com.melvinia.beacon.internal.presentation.extensions.isExtensionValid
import com.melvinia.beacon.internal.presentation.extensions.nameWithExtension

data class Attachment(
    val originalUri: String,
    val documentFileCompat: AttachmentMeta
) {

    val name: String
        get() = documentFileCompat.nameWithExtension()

    /**
     * Parsed again on every read, with nothing cached.
     */
    val uri: Uri
        get() = Uri.parse(originalUri)

    /**
     * Matched against the name taken from documentFileCompat, not the URI, so the metadata decides
     * the type.
     */
    val isImage: Boolean
        get() = name.isExtensionValid(imageExtensions)

    /**
     * Checked independently of isImage, and a file matching neither list counts as neither image
     * nor video.
     */
    val isVideo: Boolean
        get() = name.isExtensionValid(videoExtensions)

    companion object {

        private val excelExtensions = listOf("xls", "xlsm", "xlsx")
        private val pdfExtensions = listOf("pdf")
        private val imageExtensions = listOf("png", "jpeg", "jpg", "bmp")
        private val codeExtensions = listOf(
            "asp", "aspx", "axd", "asx", "asmx", "ashx",
            "c", "cpp", "css", "cfm", "yaws", "swf", "h", "html",
            "htm", "xhtml", "jhtml", "jsp", "jspx", "wss", "do",
            "action", "js", "pl", "php", "php4", "php4", "phtml", "py",
            "rb", "rhtml", "shtml", "xml", "rss", "svg", "cgi", "dll",
            "sh", "swift", "vb", "cs", "class", "kava"
        )
        private val audioExtensions = listOf(
            "aif", "cda", "mid", "midi", "mp3",
            "mpa", "ogg", "wav", "wma", "wpl"
        )
        private val archiveExtensions = listOf("zip", "tgz", "rar", "7z")
        private val wordExtensions = listOf("doc", "docx")
        private val textExtensions = listOf("txt")
        private val presentationExtensions = listOf("ppt", "pptx")
        private val videoExtensions = listOf(
            "flv", "mov", "ogg", "ogv", "gif", "avi", "wmv", "mp4",
            "mpg", "mpeg", "3gp"
        )
    }
}
