package app.common

/**
 * Marker for every input a [Reducer] accepts.
 */
interface Action
