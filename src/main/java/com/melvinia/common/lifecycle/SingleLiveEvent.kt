package com.melvinia.common.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * LiveData for one-time events: every value set is also published on [event] wrapped in an
 * [Event], so each observer handles it once.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val events = MutableLiveData<Event<T>>()

    val event: LiveData<Event<T>>
        get() = events

    override fun setValue(value: T?) {
        super.setValue(value)
        if (value != null) {
            events.value = Event(value)
        }
    }
}
