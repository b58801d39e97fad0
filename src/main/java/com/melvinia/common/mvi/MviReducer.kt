package com.melvinia.common.mvi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.coroutines.EventFlow
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Turns actions [A] into states [S] and one-time events [E]. States and events may be posted from
 * any thread.
 */
abstract class MviReducer<A, S, E>(private val coroutineConfig: MviCoroutineConfig) {

    private val states = MutableLiveData<S>()
    private val events = EventFlow<E>()
    private val scope = CoroutineScope(
        SupervisorJob() + coroutineConfig.asyncContext +
            CoroutineExceptionHandler { context, throwable ->
                coroutineConfig.exceptionHandler.handleException(getReducerName(), context, throwable)
            }
    )

    /**
     * The last state posted, or the initial state before any.
     */
    var lastViewState: S = this.getInitialState()
        private set

    abstract fun getReducerName(): String

    abstract fun getInitialState(): S

    abstract fun reduce(action: A, previousState: S)

    /**
     * Called with a state saved earlier; posts it again by default.
     */
    open fun onRestoreViewState(viewState: S) {
        postState(viewState)
    }

    val stateLiveData: LiveData<S>
        get() = states

    val eventFlow: EventFlow<E>
        get() = events

    fun interpret(action: A) {
        reduce(action, lastViewState)
    }

    fun postState(state: S) {
        lastViewState = state
        states.postValue(state)
    }

    fun postEvent(event: E) {
        events.setValue(event)
    }

    fun runAsync(block: suspend CoroutineScope.() -> Unit) {
        scope.launch(block = block)
    }

    fun clear() {
        scope.cancel()
    }
}
