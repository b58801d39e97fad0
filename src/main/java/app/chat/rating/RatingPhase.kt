package app.chat.rating

/**
 * Steps of rating a chat, from the prompt to the rating sent or skipped.
 */
enum class RatingPhase {
    IDLE,
    RATING,
    ADDING_FEEDBACK_COLLAPSED,
    ADDING_FEEDBACK_EXPANDED,
    RATING_SENT,
    RATING_SKIPPED
}
