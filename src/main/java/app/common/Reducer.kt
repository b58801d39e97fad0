package app.common

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData

/**
 * A reducer receives actions with the current state and answers by dispatching new states and
 * one-time events.
 */
interface Reducer : EventSource, LifecycleObserver {

    /**
     * State used before any other state has been set
     */
    fun initialState(): ViewState

    /**
     * Called with each dispatched {@link Action} and the current {@link ViewState}
     */
    fun reduce(action: Action, state: ViewState)

    /**
     * Triggered when a View class is interested in subscribing to view state.
     */
    fun subscribeToViewStates(): LiveData<ViewState>

    /**
     * Triggered when a Reducer class is interested in dispatching new state
     *
     * @param viewState Represents the new state to associate with this View
     */
    fun setState(viewState: ViewState)

    /**
     * Convenience method to dispatch a {@link ViewState} to the View layer.
     */
    fun ViewState.dispatchState() {
        // Lets an implementation write state.dispatchState() instead of setState(state).
        setState(this)
    }
}
