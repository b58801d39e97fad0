package com.melvinia.common.coroutines

import androidx.lifecycle.LiveData
import com.melvinia.common.lifecycle.SingleLiveEvent

/**
 * One-time events: a value set from any thread reaches the observers of [event] on the main
 * thread.
 */
class EventFlow<T> {

    private val events = SingleLiveEvent<T>()

    val event: LiveData<T>
        get() = events

    fun setValue(value: T) {
        events.postValue(value)
    }
}
