package com.melvinia.common.lifecycle

import androidx.lifecycle.Observer
import app.common.ViewEvent

/**
 * Observer of [Event]s that calls [onEventUnhandledContent] only for events not handled yet.
 */
class EventObserver(private val onEventUnhandledContent: (ViewEvent) -> Unit) : Observer<Event<*>> {
    override fun onChanged(value: Event<*>) {
        (value.getContentIfNotHandled() as? ViewEvent)?.let(onEventUnhandledContent)
    }
}
