/*
 * Builds and keeps the custom field inputs of a message form from a loaded MessageState. render
 * hands the loaded state to renderCustomFields, which creates one child view per visible field on
 * the first pass only, caches prefilled values of hidden fields, and flags missing required
 * fields. childViews and hiddenPrefilledCustomFields are the shared state: values merges both, and
 * areCustomFieldsValid checks the required entries of that merge. When custom fields are disabled
 * or the list is empty, every child view and both caches are cleared and the layout is hidden.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

import app.koin.KoinAware
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldType
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.internal.presentation.ui.message.MessageState

internal class BeaconFormCustomFieldsView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {

    // Keyed by field id so error flags and value reads can reach a field's view; while empty it
    // also signals that no views have been built yet.
    private val childViews: MutableMap<Int, BeaconCustomFieldView> = mutableMapOf()

    // Cache hidden custom fields that have prefilled values so that submit functionality still
    // works, since no views are created for hidden fields.
    private var hiddenPrefilledCustomFields: MutableMap<CustomField, CustomFieldValue> =
        mutableMapOf()

    private fun addCustomFieldView(
        field: CustomField,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit,
        prefilledValue: String?
    ) {

        // Render views based on the custom field type
        val view = when (field.type) {
            // Dropdown and date fields get their own views; every other type falls back to the
            // single-value view.
            CustomFieldType.dropdown -> BeaconCustomFieldDropdownView(context, onDataValueChanged = dataValueChanged)
            CustomFieldType.date -> BeaconCustomFieldDateView(context, onDataValueChanged = dataValueChanged)
            else -> BeaconCustomFieldSingleView(context, dataValueChangedListener = dataValueChanged)
        }.apply {
            id = ViewCompat.generateViewId()
        }

        addView(view)

        // The field is bound before any prefilled value, so bindValue acts on a view that already
        // holds its field.
        view.bind(field)

        addPrefilled(view, field.id, prefilledValue)

        childViews[field.id] = view
    }

    private fun addPrefilled(
        fieldView: BeaconCustomFieldView,
        customFieldId: Int,
        prefilledValue: String?
    ) {

        // Null, empty or whitespace-only values are skipped, so the view keeps its unfilled state.
        if (prefilledValue.isNullOrBlank().not()) {
            val value = prefilledValue.toString()
            fieldView.bindValue(CustomFieldValue(customFieldId, value))
        }
    }

    private fun cacheHiddenCustomViewsWithTheirPrefilledValue(
        hidden: List<CustomField>,
        preFilledValues: Map<Int, String>
    ) {
        // Unlike addPrefilled, blank strings are cached too; only fields missing from the map are
        // skipped.
        hidden.forEach { customField ->
            preFilledValues[customField.id]?.let {
                val customFieldValue = CustomFieldValue(customField.id, it)
                hiddenPrefilledCustomFields[customField] = customFieldValue
            }
        }
    }

    private fun initViews(
        list: List<CustomField>,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit,
        preFilledValues: Map<Int, String>
    ) {
        // Hidden fields get no view; their values reach values() only through
        // hiddenPrefilledCustomFields.
        list.filter { it.isHidden.not() }.forEach {
            addCustomFieldView(it, dataValueChanged, preFilledValues[it.id])
        }
    }

    private fun renderCustomFields(
        customFieldsEnabled: Boolean,
        fields: List<CustomField>,
        missingRequiredFields: List<CustomField>,
        prefilledValues: Map<Int, String>,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit
    ) {
        if (customFieldsEnabled && fields.isNotEmpty()) {

            // Views are built once, so later renders neither add new fields nor re-apply prefilled
            // values to visible views, while the hidden cache is refreshed on every pass.
            if (childViews.isEmpty()) {
                initViews(fields, dataValueChanged, prefilledValues)
            }

            cacheHiddenCustomViewsWithTheirPrefilledValue(fields.filter { it.isHidden }, prefilledValues)
            renderMissingRequiredFields(missingRequiredFields)
            show()
        } else {
            removeAllViews()
            childViews.clear()
            hiddenPrefilledCustomFields.clear()
            hide()
        }
    }

    private fun renderMissingRequiredFields(missingFields: List<CustomField>) {
        if (missingFields.isNotEmpty()) {
            // Ids with no view, such as hidden fields, are skipped by the safe call; errors are
            // only set here, never cleared.
            missingFields.forEach { missingCustomField ->
                childViews[missingCustomField.id]?.showError()
            }
        }
    }

    // Only required fields present in values() count. A required field holding "" fails, while " "
    // passes, because only emptiness is checked.
    fun areCustomFieldsValid(): Boolean {
        val enteredCustomFieldsMap = values()
        return enteredCustomFieldsMap
            .filter { it.key.required }
            .all { it.value.value.isNotEmpty() }
    }

    fun render(
        state: MessageState,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit
    ) {
        // Any other state is ignored, leaving the current views and caches as they are.
        if (state is MessageState.Loaded) {
            with(state) {
                renderCustomFields(
                    options.customFieldsEnabled,
                    customFields,
                    missingFields.missingRequiredCustomFields,
                    preFilledForm.customFieldValues,
                    dataValueChanged
                )
            }
        }
    }

    fun values(): Map<CustomField, CustomFieldValue> {
        val values: MutableMap<CustomField, CustomFieldValue> = mutableMapOf()
        childViews.values.forEach { childView ->
            val (customField, customFieldValue) = childView.getFieldAndValuePair()
            values[customField] = customFieldValue
        }

        // Hidden entries are written last, so a field found in both sources ends up with its
        // cached value.
        hiddenPrefilledCustomFields.entries.forEach {
            values[it.key] = it.value
        }

        return values
    }
}
