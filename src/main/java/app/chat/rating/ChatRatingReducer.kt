/*
 * Drives the chat rating screen as a state machine: reduce turns each RatingIntent into a copy of
 * the previous ChatRatingViewState, sent with postState, or into a RatingEvent, sent with
 * postEvent. A rating moves from RATING through sentiment choice and feedback phases to
 * RATING_SENT, where the chosen sentiment and trimmed feedback go to RateChatUseCase inside
 * runAsync. Closing emits Close with Skipped or Rated, sometimes after a DiscardRequested prompt.
 * Restored states are posted again.
 */
package app.chat.rating

import app.chat.RateChatUseCase
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import timber.log.Timber

internal class ChatRatingReducer(
    coroutineConfig: MviCoroutineConfig,
    private val rateChatUseCase: RateChatUseCase
) : MviReducer<RatingIntent, ChatRatingViewState, RatingEvent>(coroutineConfig) {

    override fun getInitialState() = ChatRatingViewState()

    override fun getReducerName() = "ChatRatingReducer"

    /**
     * Matching is exhaustive, and most branches copy previousState changing only statusUpdate, so
     * the stored agent, rating and feedback carry over.
     */
    override fun reduce(action: RatingIntent, previousState: ChatRatingViewState) {
        when (action) {
            is RatingIntent.Rating -> {
                postState(
                    previousState.copy(
                        statusUpdate = RatingPhase.RATING,
                        assignedAgent = action.assignedAgent
                    )
                )
            }
            is RatingIntent.SelectPositive -> {
                // Each sentiment choice stores its rating and moves to the collapsed feedback
                // phase; the three branches differ only in the Sentiment value.
                postState(
                    previousState.copy(
                        statusUpdate = RatingPhase.ADDING_FEEDBACK_COLLAPSED,
                        rating = ChatRatingViewState.Sentiment.POSITIVE
                    )
                )
            }
            is RatingIntent.SelectNeutral -> {
                postState(
                    previousState.copy(
                        statusUpdate = RatingPhase.ADDING_FEEDBACK_COLLAPSED,
                        rating = ChatRatingViewState.Sentiment.NEUTRAL
                    )
                )
            }
            is RatingIntent.SelectNegative -> {
                postState(
                    previousState.copy(
                        statusUpdate = RatingPhase.ADDING_FEEDBACK_COLLAPSED,
                        rating = ChatRatingViewState.Sentiment.NEGATIVE
                    )
                )
            }
            is RatingIntent.TransitionCompleted -> {
                postState(
                    previousState.copy(statusUpdate = RatingPhase.ADDING_FEEDBACK_COLLAPSED)
                )
            }
            is RatingIntent.SubmitFeedback -> {
                postState(
                    previousState.copy(statusUpdate = RatingPhase.ADDING_FEEDBACK_EXPANDED)
                )
            }
            is RatingIntent.EditFeedback -> {
                // RATING_SKIPPED makes isInteractive and canSubmit false, and postOutcome then
                // reports Skipped.
                postState(
                    previousState.copy(statusUpdate = RatingPhase.RATING_SKIPPED)
                )
            }
            is RatingIntent.SendRating -> {
                handleFeedbackTextChange(previousState, action.feedback)
            }
            is RatingIntent.ConfirmRating -> {
                postOutcome(previousState)
            }
            is RatingIntent.ResetRating -> {
                onFinishResetClicked(previousState)
            }
            is RatingIntent.ConfirmDiscard -> {
                skipRating(previousState)
            }
            is RatingIntent.FeedbackTextChanged -> {
                updateFeedbackCount(previousState, action.feedback)
            }
        }
    }

    /**
     * Phases still mid-flow first emit TransitionObserved; settled phases emit nothing; in every
     * case the saved state is then posted unchanged.
     */
    override fun onRestoreViewState(viewState: ChatRatingViewState) {
        Timber.tag("RatingMotion").d("render: ${viewState.statusUpdate} | restoringState: true")
        when (viewState.statusUpdate) {
            RatingPhase.RATING,
            RatingPhase.ADDING_FEEDBACK_COLLAPSED,
            RatingPhase.ADDING_FEEDBACK_EXPANDED -> {
                postEvent(RatingEvent.TransitionObserved)
            }
            RatingPhase.RATING_SKIPPED,
            RatingPhase.IDLE,
            RatingPhase.RATING_SENT -> {
                // no-op
            }
        }
        postState(viewState)
    }

    /**
     * The use-case call runs in runAsync, while the RATING_SENT state holding the trimmed feedback
     * is posted right away without waiting for it.
     */
    private fun handleFeedbackTextChange(
        currentViewState: ChatRatingViewState,
        feedback: String?
    ) {
        val trimmedFeedback = feedback?.trim()

        runAsync {
            // Reads the sentiment from lastViewState, not from currentViewState; if no sentiment
            // was chosen, error throws IllegalStateException inside the async block.
            val ratingSentiment = when(lastViewState.rating ?: error("Required value was null.")){
                ChatRatingViewState.Sentiment.POSITIVE -> RateChatUseCase.Sentiment.POSITIVE
                ChatRatingViewState.Sentiment.NEUTRAL -> RateChatUseCase.Sentiment.NEUTRAL
                ChatRatingViewState.Sentiment.NEGATIVE -> RateChatUseCase.Sentiment.NEGATIVE
            }
            rateChatUseCase.rate(ratingSentiment, trimmedFeedback)
        }

        postState(currentViewState.copy(
            statusUpdate = RatingPhase.RATING_SENT,
            feedback = trimmedFeedback
        ))
    }

    /**
     * Checks the trimmed length against a 500 limit. For 485 characters, remaining is 15, which
     * reaches the threshold of 20 or fewer, and submit stays enabled. At 510, remaining is -10 and
     * submit is disabled.
     */
    private fun updateFeedbackCount(viewState: ChatRatingViewState, feedback: String?) {
        val feedbackTextSize = feedback?.trim().orEmpty().length
        // feedback may hold up to 500 characters
        val remainingFeedbackChars = 500 - feedbackTextSize
        val hasReachedWarningThreshold = remainingFeedbackChars <= 20
        val submitButtonEnabled = remainingFeedbackChars >= 0

        // Returns without posting when nothing shown would change. The exact count matters only
        // past the threshold, so going from 100 to 101 characters posts nothing and the stored
        // remainingFeedbackChars keeps its old value.
        if (
            viewState.isCharCountWarningShown == hasReachedWarningThreshold &&
            viewState.submitButtonEnabled == submitButtonEnabled &&
            (!hasReachedWarningThreshold || viewState.remainingFeedbackChars == remainingFeedbackChars)
        ) return

        postState(
            viewState.copy(
                submitButtonEnabled = submitButtonEnabled,
                remainingFeedbackChars = remainingFeedbackChars,
                hasReachedFeedbackMaxCountWarningThreshold = hasReachedWarningThreshold
            )
        )
    }

    /**
     * When canSubmit is true, asks the view to confirm through DiscardRequested, and
     * ConfirmDiscard later closes as skipped; otherwise closes at once.
     */
    private fun onFinishResetClicked(viewState: ChatRatingViewState) {
        if (viewState.canSubmit) {
            postEvent(RatingEvent.DiscardRequested)
        } else {
            postOutcome(viewState)
        }
    }

    /**
     * Only RATING_SENT maps to Rated; every other phase, IDLE included, closes as Skipped.
     * Posts an event only, never state.
     */
    private fun postOutcome(viewState: ChatRatingViewState) {
        val output = if (viewState.statusUpdate == RatingPhase.RATING_SENT) RatingResult.Rated else RatingResult.Skipped

        postEvent(RatingEvent.Close(output))
    }

    /**
     * Forces a Skipped result through a temporary copy; the skipped phase is never posted as
     * state.
     */
    private fun skipRating(viewState: ChatRatingViewState) {
        postOutcome(viewState.copy(statusUpdate = RatingPhase.RATING_SKIPPED))
    }
}
