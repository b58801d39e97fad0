package app.common

/**
 * Marker for one-time events a [Reducer] emits to its view.
 */
interface ViewEvent
