package com.melvinia.beacon.internal.presentation.common.widget.customfields

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField

/**
 * A view that edits one custom field of the contact form.
 */
interface BeaconCustomFieldView {
    fun bind(field: CustomField)

    fun bindValue(customFieldValue: CustomFieldValue)

    fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue>

    fun showError()
}
