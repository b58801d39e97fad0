package com.melvinia.beacon.internal.presentation.mvi.base

/**
 * A reducer for a custom view: turns actions [A] into view states [S] and events [E].
 */
internal interface ViewReducer<A, S, E> {
    val initialState: S

    fun reduce(action: A)

    fun setViewState(viewState: S)

    fun sendEvent(viewEvent: E)
}
