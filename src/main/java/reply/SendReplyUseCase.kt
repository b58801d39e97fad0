package reply

import app.mock.beacon.ApiClient
import app.strings.AttachmentHelper
import chat.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyResult
import draft.DraftStore
import model.Attachment
import notification.PushSubscriptionDelegate

class SendReplyUseCase(
    private val apiClient: ApiClient,
    private val attachmentUploaderUseCase: AttachmentUploaderUseCase,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {

    suspend fun sendReply(
        conversationId: String,
        message: String,
        attachmentURIs: List<Attachment>
    ): ReplyResult {
        // Any failure, including one thrown after the reply was sent, becomes a Failure result
        // instead of propagating.
        return try {
            val uploadedAttachments = attachmentUploaderUseCase.upload(attachmentURIs)
            apiClient.sendReply(conversationId, message, uploadedAttachments)

            // Runs only after the send call returns, so the draft survives a failed upload or
            // send.
            prepareAttachments(conversationId)

            // Push subscription is attempted only for an identified customer.
            if (identifyCustomerUseCase.identifyCustomer() == IdentifyCustomerUseCase.IdentifyResult.Identified) {
                pushSubscriptionDelegate.subscribe(conversationId)
            }
            ReplyResult.Success
        } catch (e: Throwable) {
            ReplyResult.Failure(e)
        }
    }

    private suspend fun prepareAttachments(conversationId: String) {
        attachmentHelper.clearCache()
        clearDraft(conversationId)
    }

    private fun clearDraft(convoId: String) {
        draftsProvider.deleteDraft(convoId)
    }
}
