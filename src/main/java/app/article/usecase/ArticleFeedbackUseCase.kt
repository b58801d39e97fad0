/*
 * Submits a positive or negative rating for an article and reports the outcome as a sealed Result.
 * The Feedback subtype picks the rating enum, which is wrapped in a request body and sent with the
 * feedback's articleId. Any exception is turned into Conflict or Failure rather than passed on to
 * the caller.
 */
package app.article.usecase

import repository.ArticleRepository
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi.ArticleFeedbackRatingApi
import com.melvinia.beacon.internal.presentation.extensions.is409
import retrofit2.HttpException

class ArticleFeedbackUseCase(private val repository: ArticleRepository) {

    suspend fun submitFeedback(feedback: Feedback): Result {
        return try {
            val articleId: String = feedback.articleId

            // This when covers every subtype of the sealed Feedback type, so adding a subtype will
            // not compile until it is given a rating here.
            val rating: ArticleFeedbackRatingApi = when (feedback) {
                is Feedback.Positive -> ArticleFeedbackRatingApi.POSITIVE
                is Feedback.Negative -> ArticleFeedbackRatingApi.NEGATIVE
            }

            val body = ArticleFeedbackBodyApi(feedbackRating = rating)

            repository.submitFeedback(articleId, body)

            // Success only means that submitFeedback returned without throwing; its return value
            // is never checked.
            Result.Success
        } catch (e: Exception) {
            mapToResult(e)
        }
    }

    private fun mapToResult(e: Exception): Result {
        return when {
            // An HttpException for which is409() holds maps to Conflict; anything else maps to
            // Failure.
            e is HttpException && e.is409() -> {
                Result.Conflict
            }
            else -> {
                Result.Failure
            }
        }
    }

    sealed class Feedback {
        abstract val articleId: String
        abstract val requestedArticleId: String

        data class Positive(
            override val articleId: String,
            override val requestedArticleId: String
        ) : Feedback()

        data class Negative(
            override val articleId: String,
            override val requestedArticleId: String
        ) : Feedback()
    }

    sealed class Result {
        object Success : Result()

        object Failure : Result()

        object Conflict : Result()
    }
}
