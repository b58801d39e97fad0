/*
 * Models the ask area as one of three immutable variants, each carrying a signature string.
 * Callers change previous-message visibility through withShowPreviousMessages without checking
 * which variant they hold.
 */
package app.model

import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.model.FocusMode

sealed class AskState {
    abstract val signature: String

    abstract fun withShowPreviousMessages(show: Boolean): AskState

    data class AnswersOnly(
        val suggestions: List<Any>,
        override val signature: String
    ) : AskState() {
        /**
         * This variant has no previous-messages field, so the call returns the same instance and
         * the flag is ignored.
         */
        override fun withShowPreviousMessages(show: Boolean) = this
    }

    data class AskOnly(
        val showPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val chatEnabled: Boolean,
        val agents: List<Any>,
        override val signature: String
    ) : AskState() {
        /**
         * copy keeps every other field, including signature, unchanged; AskAnswers toggles the
         * same way.
         */
        override fun withShowPreviousMessages(show: Boolean) = copy(showPreviousMessages = show)
    }

    data class AskAnswers(
        val currentTab: HomeTab,
        val suggestions: List<Any>,
        val agents: List<Any>,
        val showPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val focusMode: FocusMode,
        override val signature: String
    ) : AskState() {
        override fun withShowPreviousMessages(show: Boolean) = copy(showPreviousMessages = show)
    }
}
