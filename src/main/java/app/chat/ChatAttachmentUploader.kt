/*
 * Turns a local file reference and its metadata into a chat message event carrying one attachment,
 * and stores it locally with TO_UPLOAD status. uploadAttachment builds the attachment first, wraps
 * it in an event whose author is the customer and whose body is empty, then saves it. The
 * attachment and the event each get their own generated id.
 */
package app.chat

import android.net.Uri
import app.attachments.AttachmentMeta
import app.chat.store.ChatEventRepository
import app.chat.store.ChatIdGenerator
import app.chat.store.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl

internal class ChatAttachmentUploader(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend fun uploadAttachment(
        uri: Uri,
        attachment: AttachmentMeta
    ) {
        val attachmentApi = buildAttachment(uri, attachment)
        val chatEventApi = buildAttachmentEvent(attachmentApi)

        sendEvent(chatEventApi)
    }

    private suspend fun buildAttachmentEvent(
        attachmentApi: ChatAttachmentApi
    ) = ChatEventApi(
        id = chatIdGenerator.generateId(),
        type = ChatEventType.message,
        body = "",
        author = chatRepository.getCustomerApi(),
        attachments = listOf(attachmentApi)
    )

    /**
     * Failures from saving are passed to handleChatMissingOrIgnore rather than escaping directly
     * to the caller.
     */
    private suspend fun sendEvent(chatEventApi: ChatEventApi) {
        try {
            chatEventRepository.saveEvent(chatEventApi, ChatEventStatus.TO_UPLOAD)
        } catch (throwable: Throwable) {
            chatErrorHandler.handleChatMissingOrIgnore(throwable)
        }
    }

    /**
     * The url is left empty and the thumbnail is default, while the local Uri is kept on the
     * attachment; the name, size and MIME type come straight from the metadata.
     */
    private fun buildAttachment(
        uri: Uri,
        attachment: AttachmentMeta
    ) = ChatAttachmentApi(
        id = chatIdGenerator.generateId(),
        name = attachment.name,
        url = "",
        size = attachment.size,
        mime = attachment.type,
        thumbnailUrl = ThumbnailUrl(),
        localUri = uri
    )
}
