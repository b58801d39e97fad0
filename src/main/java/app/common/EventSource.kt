package app.common

import com.melvinia.common.lifecycle.SingleLiveEvent

/**
 * EventSource is responsible for emitting one time view events that can be observed from the [SingleLiveEvent]
 */
interface EventSource {
    /**
     * Emit a one time [ViewEvent]
     */
    fun emitEvent(viewEvent: ViewEvent)

    /**
     * Enables [StoreViewModel] to subscribe to [Event] related to the view
     */
    fun subscribeToEvents(): SingleLiveEvent<ViewEvent>

    /**
     * Convenience method to dispatch a [ViewEvent] to the View layer.
     */
    fun ViewEvent.dispatchEvent() {
        // Lets an implementation write event.dispatchEvent() instead of emitEvent(event).
        emitEvent(this)
    }
}
