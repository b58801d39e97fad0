package app.common

/**
 * Both callbacks default to doing nothing, so implementers override only what they need.
 */
interface ReducerListener {

    fun onState(state: ViewState) {
        // Default implementation is empty
    }

    fun onEvent(event: ViewEvent) {
        // Default implementation is empty
    }
}
