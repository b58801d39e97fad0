/*
 * Records which contact form inputs are missing and whether the form is complete.
 */
package model

import com.melvinia.beacon.internal.domain.model.CustomField

data class MissingFields(
    val nameMissing: Boolean,
    val subjectMissing: Boolean,
    val messageMissing: Boolean,
    val emailMissing: Boolean,
    val missingRequiredCustomFields: List<CustomField>
) {
    /**
     * True only when all four flags are false and no required custom field is missing.
     */
    val isComplete: Boolean
        get() = !nameMissing && subjectMissing.not() && messageMissing.not() &&
                emailMissing.not() && missingRequiredCustomFields.isEmpty()
}
