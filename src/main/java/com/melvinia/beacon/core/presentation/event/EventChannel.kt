package com.melvinia.beacon.core.presentation.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.lifecycle.Event

/**
 * One-time events for a view, each wrapped in an [Event] so it is handled once.
 */
class EventChannel<E> {
    private val events = MutableLiveData<Event<E>>()

    fun emit(event: E) {
        events.postValue(Event(event))
    }

    fun asLiveData(): LiveData<Event<E>> = events
}
