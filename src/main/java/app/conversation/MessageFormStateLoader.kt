/*
 * Builds the loaded contact-form state from repository agents and custom fields, datastore options
 * and a starting form. The starting form is the saved draft if one is set, else the configured
 * prefill; its attachment URIs are resolved and filtered, and its custom field values decide which
 * fields get hidden.
 */
package app.conversation

import app.attachments.ResolveUrisToAttachmentUseCase
import repository.ArticleRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.presentation.ui.message.MessageState
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import model.Attachment
import model.DispatcherFactory
import model.toAgentsUi

class MessageFormStateLoader(
    private val datastore: BeaconDatastore,
    private val repository: ArticleRepository,
    private val resolveUrisToAttachmentUseCase: ResolveUrisToAttachmentUseCase
) {
    companion object {
        private const val MAXIMUM_ATTACHMENT_FILE_SIZE = 10_000_000
        private const val MAXIMUM_ATTACHMENT_COUNT = 3
    }

    suspend fun loadMessageState(): MessageState.Loaded {
        val agents = repository.fetchAgents().toAgentsUi()
        val preFilledForm = returnPreFilledForm()
        val attachments = selectAttachments(preFilledForm)
        val customFields = loadCustomFields(preFilledForm.customFieldValues)
        return MessageState.Loaded(
            agents = agents,
            customFields = customFields,
            options = datastore.contactFormOptions,
            attachments = attachments,
            missingFields = DispatcherFactory.emptyMissingFields(),
            false,
            preFilledForm = preFilledForm,
            visitor = datastore.isVisitor
        )
    }

    private suspend fun loadCustomFields(customFieldValues: Map<Int, String>): List<CustomField> {
        val customFields = repository.fetchCustomFields()
        // When prefilled fields are not to be shown, fields with a valid prefilled value are
        // hidden but still returned.
        return if (!datastore.showPrefilledCustomFields) {
            customFields.hidePrefilledFields(customFieldValues)
        } else {
            customFields
        }
    }

    private fun List<CustomField>.hidePrefilledFields(values: Map<Int, String>) =
        map { customField ->
            if (customField.isValidPrefilledValue(values)) customField.apply {
                isHidden = true
            } else customField
        }

    private fun selectAttachments(preFilledForm: PreFilledForm): LinkedHashMap<String, Attachment> {
        val attachments = linkedMapOf<String, Attachment>()
        if (preFilledForm.attachments.isNotEmpty()) {
            resolveUrisToAttachmentUseCase.resolve(preFilledForm.attachments)
                .forEachIndexed { i, attachment ->
                    if (i < MAXIMUM_ATTACHMENT_COUNT && attachment.documentFileCompat.size < MAXIMUM_ATTACHMENT_FILE_SIZE) {
                        attachments[attachment.name] = attachment
                    }
                }
        }

        return attachments
    }

    private fun returnPreFilledForm(): PreFilledForm {
        return when {
            // The draft wins over the configured prefill; when neither differs from
            // EMPTY_PREFILLED_FORM, the empty form is returned.
            datastore.contactFormDraft != EMPTY_PREFILLED_FORM -> datastore.contactFormDraft
            datastore.preFilledForm != EMPTY_PREFILLED_FORM -> datastore.preFilledForm
            else -> EMPTY_PREFILLED_FORM
        }
    }
}
