/*
 * Holds a contact form's entries and attachments, and nonEmptyFields reduces the custom fields to
 * an id-to-text map.
 */
package model

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField

data class FormFieldValues(
    val name: String,
    val subject: String,
    val message: String,
    val email: String,
    val fields: Map<CustomField, CustomFieldValue>,
    var attachments: List<Attachment>
) {
    /**
     * For example, {field id 3 -> "a", field id 5 -> ""} yields {3: "a"}. Fields that share an id
     * keep the last value mapped.
     */
    val nonEmptyFields: Map<Int, String>
        get() = fields.mapValues { (_, value) -> value.value }
            .filterValues { it.isNotEmpty() }
            .mapKeys { (key, _) -> key.id }
}
