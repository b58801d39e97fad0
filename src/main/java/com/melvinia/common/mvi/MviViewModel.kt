package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

/**
 * Holds a [MviReducer] for a view: actions go in through [interpret], states and events come out
 * as LiveData, and the state survives through [saveViewState] / [restoreViewState].
 */
class MviViewModel<A, S, E>(private val reducer: MviReducer<A, S, E>) : ViewModel() {

    val state: LiveData<S>
        get() = reducer.stateLiveData

    val event: LiveData<E>
        get() = reducer.eventFlow.event

    fun interpret(action: A) {
        reducer.interpret(action)
    }

    fun saveViewState(bundle: Bundle) {
        (reducer.lastViewState as? Parcelable)?.let { bundle.putParcelable(reducer.getReducerName(), it) }
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun restoreViewState(bundle: Bundle) {
        (bundle.getParcelable<Parcelable>(reducer.getReducerName()) as S?)?.let(reducer::onRestoreViewState)
    }

    override fun onCleared() {
        reducer.clear()
    }
}
