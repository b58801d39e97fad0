/*
 * One-off signals from the rating reducer: close with a result, replay a transition, or confirm a
 * discard.
 */
package app.chat.rating

sealed class RatingEvent {
    override fun toString() = this::class.java.simpleName

    data class Close(val output: RatingResult) : RatingEvent()
    object TransitionObserved : RatingEvent()

    object DiscardRequested : RatingEvent()
}
