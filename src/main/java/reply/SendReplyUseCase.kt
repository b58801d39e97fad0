/*
 * Sends a reply to a conversation: attachments are uploaded first and the reply is sent with the
 * uploaded results, then the attachment cache is cleared, the conversation's draft is deleted and,
 * for an identified customer, push notifications are subscribed.
 */
package reply

import app.mock.beacon.ApiClient
import app.strings.AttachmentHelper
import chat.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyResult
import draft.DraftStore
import model.Attachment
import notification.PushSubscriptionDelegate
import kotlin.coroutines.cancellation.CancellationException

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
        attachments: List<Attachment>
    ): ReplyResult {
        // A failure before the reply was sent becomes a Failure result instead of propagating;
        // one thrown after it was sent still reports Success. Cancellation propagates.
        var sent = false
        return try {
            // An upload failure leaves the reply unsent and the draft in place, and returns
            // Failure.
            val uploadedAttachments = attachmentUploaderUseCase.upload(attachments)
            apiClient.sendReply(conversationId, message, uploadedAttachments)
            sent = true

            // Clean-up runs only after a successful send, so a failed reply keeps its draft.
            prepareAttachments(conversationId)

            // Subscription runs only when identification yields Identified; any other result skips
            // it without error.
            if (identifyCustomerUseCase.identifyCustomer() == IdentifyCustomerUseCase.IdentifyResult.Identified) {
                pushSubscriptionDelegate.subscribe(conversationId)
            }
            ReplyResult.Success
        } catch (e: CancellationException) {
            // Rethrown because the Throwable branch below would otherwise swallow coroutine
            // cancellation.
            throw e
        } catch (e: Throwable) {
            if (sent) ReplyResult.Success else ReplyResult.Failure(e)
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
