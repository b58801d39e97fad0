/*
 * Keeps a reducer's view state in a MutableLiveData and sends one-off events through an
 * EventChannel, exposing both as LiveData for views to observe. Subclasses push updates through
 * setViewState and sendEvent.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.lifecycle.Event
import com.melvinia.beacon.core.presentation.event.EventChannel

internal abstract class BaseCustomViewStateReducer<A, S, E> : ViewReducer<A, S, E>, DefaultLifecycleObserver {

    private val state = MutableLiveData<S>()
    private val eventChannel = EventChannel<E>()

    override fun setViewState(viewState: S) {
        // Assigning LiveData.value must happen on the main thread, and observers are notified
        // synchronously.
        state.value = viewState
    }

    override fun sendEvent(viewEvent: E) {
        eventChannel.emit(viewEvent)
    }

    val currentState: S
        get() = state.value ?: initialState

    val eventLiveData: LiveData<Event<E>>
        get() = eventChannel.asLiveData()

    /**
     * The mutable type is exposed, so callers can also write state directly.
     */
    val stateLiveData: MutableLiveData<S>
        get() = state

}
