/*
 * Helpers for form views: showing, hiding, send-button and text-field colours, and a text-change
 * hook; all but applyColors hand off to the app.beacon.ext helpers.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.content.res.ColorStateList
import android.text.Editable
import android.view.View
import android.widget.EditText
import app.beacon.ext.addAfterTextListener
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import app.beacon.ext.setInputState
import app.beacon.ext.setNormalState
import app.strings.BeaconColors
import com.google.android.material.textfield.TextInputLayout

fun View.show() = makeVisible()

fun View.hide() = setGone()

/**
 * A send button: primary colour when it can be used, faded otherwise.
 */
fun View.applyColors(enabled: Boolean, colors: BeaconColors) {
    isEnabled = enabled
    // The tint is the primary colour whether the button is enabled or not; only the alpha, 1
    // against 0.5, marks the disabled state.
    backgroundTintList = ColorStateList.valueOf(colors.primaryColor)
    alpha = if (enabled) 1f else 0.5f
}

fun TextInputLayout.applyTextInputColors(colors: BeaconColors) = setNormalState(colors)

fun TextInputLayout.setErrorState(withError: Boolean, colors: BeaconColors) = setInputState(withError, colors)

fun EditText.onTextChanged(action: (Editable) -> Unit) {
    addAfterTextListener(action)
}
