/*
 * Loads one article's details from the repository and records a view event for it. It wraps the
 * outcome in a sealed Result, so callers branch on Success, NotFound or Error instead of catching
 * exceptions.
 */
package app.article.usecase

import repository.ArticleRepository
import analytics.AnalyticsTracker
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.extensions.is404
import retrofit2.HttpException

class ArticleDetailsUseCase(
    private val repository: ArticleRepository,
    private val tracker: AnalyticsTracker
) {

    suspend fun fetchArticleDetails(id: String): Result {
        return try {
            val articleDetailsApi = repository.getArticleDetails(id)

            // Tracking runs only after the fetch succeeds. An exception thrown here is caught
            // below and mapped the same way as a failed fetch.
            tracker.track(
                TimelineEvent.ArticleViewed(
                    articleApp = articleDetailsApi.name,
                    articleUrl = articleDetailsApi.url
                )
            )

            Result.Success(articleDetailsApi = articleDetailsApi)
        } catch (e: Exception) {
            mapToResult(e)
        }
    }

    private fun mapToResult(e: Exception): Result {
        return when {
            // Only an HttpException for which is404() holds becomes NotFound. Every other
            // exception, including non-HTTP ones, becomes Error.
            e is HttpException && e.is404() -> {
                Result.NotFound
            }
            else -> {
                Result.Error
            }
        }
    }

    sealed class Result {
        object Error : Result()

        object NotFound : Result()

        data class Success(val articleDetailsApi: ArticleDetailsApi) : Result()
    }
}
