package app.attachments

import android.net.Uri
import app.strings.AttachmentFileSystem
import model.Attachment
import timber.log.Timber

/**
 * Turns the content URIs of a prefilled form into attachments; a URI that cannot be read is
 * dropped.
 */
class ResolveUrisToAttachmentUseCase(private val fileSystem: AttachmentFileSystem) {

    fun resolve(uris: List<String>): List<Attachment> = uris.mapNotNull { uri ->
        try {
            Attachment(uri, fileSystem.resolveDocumentFile(Uri.parse(uri)))
        } catch (e: Exception) {
            Timber.w(e, "Attachment $uri dropped")
            null
        }
    }
}
