/*
 * How the rating screen ended: Skipped only from RATING_SKIPPED, otherwise Rated.
 */
package app.chat.rating

sealed class RatingResult {
    object Skipped : RatingResult()
    object Rated : RatingResult()
}
