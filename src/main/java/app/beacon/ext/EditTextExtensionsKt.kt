/*
 * Lambda wrappers around EditText text, cursor, focus, TextWatcher and IME-action listeners. The
 * text-change helpers return the registered TextWatcher so callers can remove it later, and
 * addTypingListener attaches a TypingWatcher that reports when typing starts and stops.
 */
package app.beacon.ext

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

internal fun EditText.setTextAndSelectEnd(text: String) {
    setText(text)
    // Selecting at text.length places the cursor after the last character; for "abc" that is index
    // 3.
    setSelection(text.length)
}

internal fun EditText.moveCursorToStart() {
    setSelection(0)
}

internal fun EditText.requestFocusAndShowKeyboard() {
    requestFocus()
    showKeyboard()
}

internal fun EditText.moveCursorToEnd() {
    setSelection(text.length)
}

internal fun EditText.onFocusChanged(runAction: (Boolean) -> Unit) {
    // A View holds one focus listener, so this replaces any listener set before.
    setOnFocusChangeListener { _, hasFocus ->
        runAction.invoke(hasFocus)
    }
}

internal fun EditText.addTextChangeListener(
    beforeTextChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    onTextChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    afterTextChanged: ((Editable) -> Unit)? = null
): TextWatcher {
    // Each callback defaults to null, so stages the caller did not supply do nothing.
    val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            beforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            onTextChanged?.invoke(s, start, before, count)
        }

        override fun afterTextChanged(s: Editable) {
            afterTextChanged?.invoke(s)
        }
    }
    addTextChangedListener(textWatcher)
    return textWatcher
}

internal fun EditText.addAfterTextListener(action: (Editable) -> Unit): TextWatcher {
    return addTextChangeListener(afterTextChanged = action)
}

internal fun EditText.setOnEditorAction(
    actionId: Int = EditorInfo.IME_ACTION_DONE,
    handleEnterKey: Boolean = false,
    runAction: () -> Unit
) {
    setOnEditorActionListener { _, action, event ->
        fun invokeEvent(): Boolean {
            runAction.invoke()
            return true
        }

        when {
            // Returning true marks the editor action as consumed; false lets the default handling
            // run.
            action == actionId -> invokeEvent()
            // A hardware Enter arrives as IME_NULL with a KeyEvent; only ACTION_DOWN is matched,
            // so one press runs the action once and not again on key up.
            handleEnterKey && action == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER -> invokeEvent()
            else -> false
        }
    }
}

internal fun EditText.addTypingListener(typingTimeoutMs: Long, isTyping: (Boolean) -> Unit) {
    addTextChangedListener(TypingWatcher(isTyping, typingTimeoutMs))
}
