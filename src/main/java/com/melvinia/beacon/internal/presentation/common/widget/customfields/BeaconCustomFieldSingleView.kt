/*
 * Text input for one custom form field that reports every edit to the listener passed at
 * construction. bind() must run first: it stores the field, sets the hint and keyboard type by
 * field type, and installs the text watcher. The watcher records the latest value and clears the
 * error once text is present. bindValue() prefills the text, getFieldAndValuePair() returns the
 * current pair, and showError() marks the input invalid.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import app.koin.KoinAware
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import app.ui.binding.CustomFieldSingleLineBinding
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldType
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.extensions.views.applyTextInputColors
import com.melvinia.beacon.internal.presentation.extensions.views.onTextChanged
import com.melvinia.beacon.internal.presentation.extensions.views.setErrorState
import com.melvinia.beacon.internal.presentation.extensions.isNotNullOrEmpty
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal class BeaconCustomFieldSingleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, KoinAware {

    private val colors: BeaconColors by inject()
    private val stringResolver: LocalizedStrings by inject()
    private val binding by lazy { CustomFieldSingleLineBinding.bind(this) }
    private val customFieldInputLayout get() = binding.inputLayout
    private val customFieldText get() = binding.input

    /**
     * Set only by bind(). Calling getFieldAndValuePair() before bind() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var customField: CustomField
    /**
     * Starts as emptyCustomFieldValue and is replaced by bindValue() or by each text change. The
     * returned pair therefore always holds the latest input.
     */
    private var customFieldValue: CustomFieldValue = emptyCustomFieldValue

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
    }

    private fun bindName(customField: CustomField) {
        // Required fields get a hint built by the string resolver around the name. Optional fields
        // show the name as it is.
        customFieldInputLayout.hint = if (customField.required) {
            stringResolver.getRequiredFieldsMessage(customField.name)
        } else {
            customField.name
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        customFieldInputLayout.applyTextInputColors(colors)
    }

    private fun resetError() {
        customFieldInputLayout.setErrorState(withError = false, colors = colors)
    }

    override fun bind(field: CustomField) {
        this.customField = field
        bindName(customField)
        when (customField.type) {
            CustomFieldType.singleline -> customFieldText.inputType = InputType.TYPE_CLASS_TEXT
            CustomFieldType.multiline -> {
                // Multiline fields get a line count from resources and a maximum length enforced
                // by the input filter. Top-start gravity makes text begin at the top of the taller
                // box.
                customFieldText.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                customFieldText.setLines(customFieldText.resources.getInteger(R.integer.hs_beacon_message_number_of_lines))
                customFieldText.filters = arrayOf(InputFilter.LengthFilter(customFieldText.resources.getInteger(R.integer.hs_beacon_message_multi_line_length)))
                customFieldText.gravity = Gravity.TOP or Gravity.START
            }
            CustomFieldType.number -> customFieldText.inputType = InputType.TYPE_CLASS_NUMBER
            else -> {}
        }

        // Each change rebuilds the value from the field id and the full current text, then
        // notifies the listener. The error is cleared only when text is non-empty, so deleting all
        // the text leaves the error state unchanged.
        customFieldText.onTextChanged { input ->
            customFieldValue = CustomFieldValue(customField.id, input.toString())
            if (customFieldText.text.isNotNullOrEmpty()) {
                resetError()
            }
            dataValueChangedListener(customField, customFieldValue)
        }
    }

    override fun bindValue(customFieldValue: CustomFieldValue) {
        this.customFieldValue = customFieldValue
        customFieldText.text = customFieldValue.value.toSpannableStringBuilder()
        // An empty prefilled value leaves any shown error in place.
        if (customFieldText.text.isNotNullOrEmpty()) {
            resetError()
        }
    }

    override fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue> {
        return Pair(customField, customFieldValue)
    }

    override fun showError() {
        // The error stays until a non-empty edit or a non-empty bindValue() calls resetError().
        customFieldInputLayout.setErrorState(withError = true, colors = colors)
    }
}
