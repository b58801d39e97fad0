package app.conversation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.model.PreFilledForm
import model.FormFieldValues

class PrefilledFormSaver(
    private val datastore: BeaconDatastore
) {
    fun saveFormFieldValues(formFieldValues: FormFieldValues) {
        val preFilledForm = createPrefilledFormFromFormFieldValues(formFieldValues)
        // A draft is written only when the values differ from the configured prefill; otherwise
        // any existing draft is left as it is.
        if (preFilledForm != datastore.preFilledForm) {
            datastore.contactFormDraft = preFilledForm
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
