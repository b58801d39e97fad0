package analytics

import com.melvinia.beacon.internal.domain.model.TimelineEvent

/**
 * Records what the visitor does (articles viewed, searches, chats) until a conversation or chat
 * carries the events to the server.
 */
class AnalyticsTracker {

    private val events = mutableListOf<TimelineEvent>()

    @Synchronized
    fun track(event: TimelineEvent) {
        events += event
    }

    @Synchronized
    fun recordedEvents(): List<TimelineEvent> = events.toList()

    @Synchronized
    fun flush() {
        events.clear()
    }
}
