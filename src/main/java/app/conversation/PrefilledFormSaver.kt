package app.conversation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import model.FormFieldValues

class PrefilledFormSaver(
    private val datastore: BeaconDatastore
) {
    fun saveFormFieldValues(formFieldValues: FormFieldValues) {
        val preFilledForm = createPrefilledFormFromFormFieldValues(formFieldValues)
        // A draft is written when the values differ from the configured prefill; otherwise
        // any existing draft is cleared, so the configured prefill is loaded next time.
        if (preFilledForm != datastore.preFilledForm) {
            datastore.contactFormDraft = preFilledForm
        } else {
            datastore.contactFormDraft = EMPTY_PREFILLED_FORM
        }
    }

    private fun createPrefilledFormFromFormFieldValues(formFieldValues: FormFieldValues) =
        PreFilledForm(
            name = formFieldValues.name,
            subject = formFieldValues.subject,
            text = formFieldValues.message,
            customFieldValues = formFieldValues.nonEmptyFields,
            attachments = formFieldValues.attachments.map { it.originalUri },
            email = formFieldValues.email
        )
}
