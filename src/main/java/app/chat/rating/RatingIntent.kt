/*
 * Every action the rating reducer accepts; the singleton intents print their simple class name
 * through the shared toString.
 */
package app.chat.rating

import chat.model.Agent

sealed class RatingIntent {
    override fun toString() = this::class.java.simpleName

    data class Rating(val assignedAgent: Agent) : RatingIntent()
    object SelectPositive : RatingIntent()
    object SelectNeutral : RatingIntent()
    object SelectNegative : RatingIntent()
    object TransitionCompleted : RatingIntent()
    object SubmitFeedback : RatingIntent()
    object EditFeedback : RatingIntent()
    data class SendRating(
        val feedback: String?
    ) : RatingIntent()

    object ConfirmRating : RatingIntent()
    object ResetRating : RatingIntent()
    object ConfirmDiscard : RatingIntent()
    data class FeedbackTextChanged(val feedback: String?) : RatingIntent()
}
