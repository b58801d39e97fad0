package com.melvinia.beacon.core.presentation.event

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.common.lifecycle.Event

/**
 * One-time events for a view, each wrapped in an [Event] so it is handled once.
 */
class EventChannel<E> {
    private val events = MutableLiveData<Event<E>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun emit(event: E) {
        mainHandler.post { events.value = Event(event) }
    }

    fun asLiveData(): LiveData<Event<E>> = events
}
