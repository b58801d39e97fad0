/*
 * Models what the home screen can show as a sealed tree of view states. Idle and Loading are
 * singletons, and Ask holds agent availability. Each AnswerState variant pairs an Ask with the
 * matching SearchContent variant plus focus mode and tab.
 */
package app.home.mvi

import app.common.ViewState
import app.model.SearchState
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.model.FocusMode
import model.AgentsUi

sealed class HomeState : ViewState {

    data class Ask(
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val agents: AgentsUi
    ) : HomeState()

    object Idle : HomeState()

    object Loading : HomeState()

    sealed class AnswerState : HomeState() {
        data class WithSuggestions(
            val ask: Ask,
            val answer: SearchContent.WithSuggestions,
            val focusMode: FocusMode,
            val currentTab: HomeTab
        ) : AnswerState()

        data class WithSearch(
            val ask: Ask,
            val answer: SearchContent.WithSearch,
            val focusMode: FocusMode,
            val currentTab: HomeTab
        ) : AnswerState()
    }

    sealed class SearchContent : HomeState() {
        data class WithSearch(val searchResult: SearchState) : SearchContent()
        /**
         * suggestions is a star-projected list, so elements read as Any? and nothing can be added
         * through this type.
         */
        data class WithSuggestions(val suggestions: List<*>) : SearchContent()
    }
}
