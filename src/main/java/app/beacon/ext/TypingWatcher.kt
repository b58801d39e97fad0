/*
 * Reports typing start and stop from text edits. Each edit sets isTyping to true and restarts a
 * countdown, and when a full timeout passes with no further edit, TypingTimeoutTimer sets isTyping
 * back to false. The callback fires only when the value changes, so a burst of edits gives one
 * true followed by one false.
 */
package app.beacon.ext

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher

/**
 * Simple [TextWatcher] to detect typing state through the [onTypingChanged] callback
 */
internal class TypingWatcher(
    private val onTypingChanged: (Boolean) -> Unit,
    private val timeoutDuration: Long
) : TextWatcher {
    private var pendingTimer: CountDownTimer? = null
    var isTyping: Boolean = false
        set(value) {
            // Comparing before assigning keeps every keystroke from reporting true again.
            if (field != value) {
                onTypingChanged.invoke(value)
            }
            field = value
        }

    override fun afterTextChanged(s: Editable?) {
        isTyping = true
        // Cancelling the previous timer keeps an older countdown from ending typing early while
        // edits continue.
        pendingTimer?.cancel()
        pendingTimer = TypingTimeoutTimer(this, timeoutDuration)
        pendingTimer?.start()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

internal class TypingTimeoutTimer(
    private val watcher: TypingWatcher,
    millis: Long
) :
    CountDownTimer(millis, 1500) {
    override fun onFinish() {
        watcher.isTyping = false
    }

    override fun onTick(millisUntilFinished: Long) {}
}
