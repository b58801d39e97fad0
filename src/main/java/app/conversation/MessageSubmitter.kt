/*
 * Validates a contact form and then sends it as a new conversation. The form values come from the
 * j_2 state, checked against the datastore's contact form options. When any field is missing, the
 * caller gets d_2.c_2 and nothing is saved or uploaded. Otherwise the visitor details are synced
 * to the datastore, the attachments are uploaded, and the conversation is created. The stored
 * draft is cleared only after a d_2.e_2 result.
 */
package app.conversation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.ui.message.a_2.j_2
import app.common.ViewState
import app.preferences.EmailValidator
import app.strings.AttachmentHelper
import model.FormFieldValues
import model.MissingFields
import reply.AttachmentUploaderUseCase
import reply.CreateConversationUseCase
import reply.SubmitException

class MessageSubmitter(
  private val datastore: BeaconDatastore,
  private val createConversation: CreateConversationUseCase,
  private val attachmentUploader: AttachmentUploaderUseCase,
  private val attachmentHelper: AttachmentHelper
) {

  suspend fun sendMessage(messageState: j_2, attachments: List<Any>): ViewState {
    val validationResult = validateForm(datastore.contactFormOptions, messageState.a())
    if (!validationResult.isValid) {
      return com.melvinia.beacon.internal.presentation.ui.message.d_2.c_2(validationResult.missingFields)
    }

    return try {
      // A stored name wins over the typed one: with a stored "Ann" and a typed "Bo", "Ann" is
      // written back. The typed name is used only when the stored name is null or empty.
      val name = datastore.name.orEmpty()
      syncVisitorDetails(
        email = messageState.a().email,
        name = if (name.isNotEmpty()) name else messageState.a().name,
        syncEmail = !validationResult.missingFields.isEmailMissing(),
        syncName = !validationResult.missingFields.isNameMissing()
      )

      // The upload runs before creation, and its returned list replaces the form's attachments, so
      // the conversation is created with the uploaded list.
      messageState.a().attachments = uploadAttachments(attachments)
      createConversation.execute(messageState).also { result ->
        if (result is com.melvinia.beacon.internal.presentation.ui.message.d_2.e_2) {
          resetDraft()
        }
      }
    } catch (cause: Throwable) {
      // Failures from syncing, uploading or creating all land here. A SubmitException maps to
      // d_2.a_2 with its response error, and any other throwable maps to d_2.f_2.
      when (cause) {
        is SubmitException -> com.melvinia.beacon.internal.presentation.ui.message.d_2.a_2(cause.response().error())
        else -> com.melvinia.beacon.internal.presentation.ui.message.d_2.f_2(cause)
      }
    }
  }

  private fun validateForm(
    options: ContactFormConfigApi,
    formValues: FormFieldValues
  ): FormValidationResult {
    val missingCustomFields = collectMissingFields(formValues.fields)
    // A name counts as missing only when none is stored, the name field is shown, and the typed
    // name is blank. The email is checked only for visitors.
    val missingFields = MissingFields(
      isNameMissing = datastore.name.orEmpty().isEmpty() && options.showName && formValues.name.isBlank(),
      isSubjectMissing = options.showSubject && formValues.subject.isBlank(),
      isMessageMissing = formValues.message.isBlank(),
      isEmailMissing = datastore.isVisitor() && !EmailValidator.isValid(formValues.email),
      missingCustomFields = missingCustomFields
    )
    return FormValidationResult(missingFields.isComplete(), missingFields)
  }

  private fun syncVisitorDetails(
    email: String,
    name: String,
    syncEmail: Boolean,
    syncName: Boolean
  ) {
    // For visitors, the email and name are each written only when that field passed validation.
    // For everyone else, only the name can be written.
    if (datastore.isVisitor()) {
      if (syncEmail) datastore.email = email
      if (syncName) datastore.name = name
      return
    }

    if (syncName) datastore.name = name
  }

  // Required custom fields whose value is empty or blank.
  private fun collectMissingFields(values: Map<CustomField, CustomFieldValue>): List<CustomField> {
    // The value test runs first and the required test second. A required field holding "  " is
    // reported, while an optional blank field is not.
    return values.filter { (_, value) ->
      value == emptyCustomFieldValue || value.value.isBlank()
    }.filterKeys { it.required }
      .keys.toList()
  }

  private suspend fun uploadAttachments(attachments: List<Any>): List<Any> {
    return attachmentUploader.upload(attachments)
  }

  private suspend fun resetDraft() {
    datastore.clearContactFormDraft()
    attachmentHelper.clearAttachments()
  }

  private data class FormValidationResult(
    val isValid: Boolean,
    val missingFields: MissingFields
  )
}
