/*
 * Custom form fields whose value comes from a popup: a dropdown menu or a date dialog. The
 * abstract base holds the field and its current value, shows the value through displayText, and
 * reports every selection to onDataValueChanged. bind must run before anything else, because the
 * field is set there and every other method reads it. Subclasses only supply the picker and how a
 * stored value is displayed.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.widget.FrameLayout
import androidx.appcompat.widget.PopupMenu
import app.beacon.ext.setInputState
import app.koin.KoinAware
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import app.ui.binding.CustomFieldPopupBinding
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.common.extensions.layoutInflater
import java.util.Calendar
import java.util.Locale
import org.koin.core.component.inject

/**
 * A custom field whose value is picked from a popup (layout hs_beacon_view_custom_field_popup).
 */
internal abstract class BeaconCustomFieldPopupView(
    context: Context,
    private val onDataValueChanged: (CustomField, CustomFieldValue) -> Unit
) : FrameLayout(context), BeaconCustomFieldView, KoinAware {

    /**
     * Strings and colours come from Koin through the KoinAware interface.
     */
    protected val strings: LocalizedStrings by inject()
    private val colors: BeaconColors by inject()
    protected val binding = CustomFieldPopupBinding.inflate(layoutInflater, this)
    /**
     * Set in bind; calling bindValue, select, showPicker or getFieldAndValuePair before bind
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var customField: CustomField
    private var customFieldValue = emptyCustomFieldValue

    init {
        // Tapping the input opens the subclass's picker instead of editing text.
        binding.input.setOnClickListener { showPicker() }
    }

    abstract fun showPicker()

    /**
     * The text shown for a stored value.
     */
    open fun displayText(value: String): String = value

    override fun bind(field: CustomField) {
        customField = field
        // Required fields get the localized required-field hint built from their name.
        binding.inputLayout.hint =
            if (field.required) strings.getRequiredFieldsMessage(field.name) else field.name
    }

    override fun bindValue(customFieldValue: CustomFieldValue) {
        select(customFieldValue.value)
    }

    /**
     * Also runs for values restored through bindValue, so the callback fires for them too. Each
     * selection clears any error state shown by showError.
     */
    protected fun select(value: String) {
        customFieldValue = CustomFieldValue(customField.id, value)
        binding.input.setText(displayText(value))
        binding.inputLayout.setInputState(false, colors)
        onDataValueChanged(customField, customFieldValue)
    }

    override fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue> = Pair(customField, customFieldValue)

    override fun showError() {
        binding.inputLayout.setInputState(true, colors)
    }
}

/**
 * Picks one of the field's options; the value is the option id.
 */
internal class BeaconCustomFieldDropdownView(
    context: Context,
    onDataValueChanged: (CustomField, CustomFieldValue) -> Unit
) : BeaconCustomFieldPopupView(context, onDataValueChanged) {

    /**
     * Example: with options 3 "Red" and 7 "Blue", "7" shows "Blue", while an empty or unknown id
     * shows nothing.
     */
    override fun displayText(value: String): String =
        customField.options.firstOrNull { it.id.toString() == value }?.label.orEmpty()

    override fun showPicker() {
        PopupMenu(context, binding.input).apply {
            // Only an optional field gets the leave-blank entry, which selects an empty value.
            if (!customField.required) menu.add(0, NO_OPTION, 0, strings.getLeaveThisBlank())
            customField.options.forEach { menu.add(0, it.id, 0, it.label) }
            setOnMenuItemClickListener { item ->
                select(if (item.itemId == NO_OPTION) "" else item.itemId.toString())
                true
            }
        }.show()
    }

    companion object {
        private const val NO_OPTION = -1
    }
}

/**
 * Picks a date; the value is yyyy-MM-dd.
 */
internal class BeaconCustomFieldDateView(
    context: Context,
    onDataValueChanged: (CustomField, CustomFieldValue) -> Unit
) : BeaconCustomFieldPopupView(context, onDataValueChanged) {

    override fun showPicker() {
        val today = Calendar.getInstance()
        // Opens on today's date. The month arrives zero-based, so month 2 and day 5 become
        // "-03-05" in the stored value.
        DatePickerDialog(context, { _, year, month, day ->
            select(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show()
    }
}
