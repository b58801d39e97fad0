package reply

import app.mock.beacon.ApiClient
import model.Attachment

/**
 * Uploads attachments one after the other and returns their ids, in order.
 */
class AttachmentUploaderUseCase(private val apiClient: ApiClient) {
    suspend fun upload(attachments: List<Attachment>): List<String> =
        attachments.map { apiClient.uploadAttachment(it) }
}
