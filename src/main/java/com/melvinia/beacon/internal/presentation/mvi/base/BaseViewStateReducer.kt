/*
 * Keeps a reducer's view state in a MediatorLiveData and sends one-off events through an
 * EventChannel, exposing both as LiveData. Other LiveData sources can be merged into the state
 * with addSource.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.melvinia.common.lifecycle.Event
import com.melvinia.beacon.core.presentation.event.EventChannel

internal abstract class BaseViewStateReducer<A, S, E> : ViewReducer<A, S, E>, DefaultLifecycleObserver {

    /**
     * A MediatorLiveData only forwards added sources while it has an active observer.
     */
    private val state = MediatorLiveData<S>()
    private val eventChannel = EventChannel<E>()

    override fun setViewState(viewState: S) {
        state.value = viewState
    }

    override fun sendEvent(viewEvent: E) {
        eventChannel.emit(viewEvent)
    }

    val currentState: S
        get() = state.value ?: initialState

    val eventLiveData: LiveData<Event<E>>
        get() = eventChannel.asLiveData()

    val stateLiveData: MediatorLiveData<S>
        get() = state

}
