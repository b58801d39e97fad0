package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.model.PreFilledForm
import app.common.ViewState
import model.AgentsUi
import model.Attachment
import model.MissingFields

/**
 * States of the contact form.
 */
sealed class MessageState : ViewState {

    /**
     * The form ready to fill: its options and fields, what is already filled in, and what is
     * still missing.
     */
    data class Loaded(
        val agents: AgentsUi,
        val customFields: List<CustomField>,
        val options: ContactFormConfigApi,
        val attachments: LinkedHashMap<String, Attachment>,
        val missingFields: MissingFields,
        val messageSent: Boolean,
        val preFilledForm: PreFilledForm,
        val visitor: Boolean
    ) : MessageState()
}
