package app.attachments

import android.net.Uri
import app.strings.AttachmentHelper2
import model.Attachment
import timber.log.Timber

/**
 * Turns the content URIs of a prefilled form into attachments; a URI that cannot be read is
 * dropped.
 */
class ResolveUrisToAttachmentUseCase(private val fileSystem: AttachmentHelper2) {

    fun resolve(uris: List<String>): List<Attachment> = uris.mapNotNull { uri ->
        try {
            Attachment(uri, fileSystem.resolveDocumentFile(Uri.parse(uri)))
        } catch (e: Exception) {
            Timber.w(e, "Attachment $uri dropped")
            null
        }
    }
}
