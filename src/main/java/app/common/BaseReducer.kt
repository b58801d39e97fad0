package app.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.lifecycle.SingleLiveEvent

/**
 * Holds the reducer's state and one-time events; subclasses implement reduce and push results
 * through setState, emitEvent or their post variants.
 */
abstract class BaseReducer : Reducer, DefaultLifecycleObserver {

    private val viewStates = MutableLiveData<ViewState>()
    private val viewEvents = SingleLiveEvent<ViewEvent>()

    override fun initialState(): ViewState {
        return ViewState.Loading
    }

    /**
     * Triggered when a View class is interested in subscribing to view state.
     */
    override fun subscribeToViewStates(): MutableLiveData<ViewState> {
        return viewStates
    }

    /**
     * Triggered when a View class is interested in subscribing to one time view events
     */
    override fun subscribeToEvents(): SingleLiveEvent<ViewEvent> {
        return viewEvents
    }

    /**
     * Triggered when a Reducer class is interested in dispatching new state
     *
     * @param viewState Represents the new state to associate with this View
     */
    override fun setState(viewState: ViewState) {
        // Setting value must happen on the main thread; use postState from background threads.
        viewStates.value = viewState
    }

    /**
     * Triggered when a Reducer class is interested in emitting one time view events
     *
     * @param viewEvent {@link ViewEvent} representing a one time view layer event
     */
    override fun emitEvent(viewEvent: ViewEvent) {
        viewEvents.value = viewEvent
    }

    fun getCurrentState(): ViewState {
        // Before any state is set this returns initialState, Loading by default, without storing
        // it.
        return viewStates.value ?: initialState()
    }

    /**
     * Posts a one time view event; safe to call from a background thread
     *
     * @param viewEvent
     */
    fun postEvent(viewEvent: ViewEvent) {
        // postValue delivers later on the main thread, so getCurrentState may not yet reflect a
        // posted value.
        viewEvents.postValue(viewEvent)
    }

    /**
     * Posts a new view state; safe to call from a background thread
     *
     * @param viewState
     */
    fun postState(viewState: ViewState) {
        viewStates.postValue(viewState)
    }

}
