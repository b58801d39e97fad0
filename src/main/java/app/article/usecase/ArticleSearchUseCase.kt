/*
 * Runs a paged article search and turns the repository result into a SearchState. It treats the
 * first page differently from later ones, so the caller can show a fresh list, append to it, or
 * hide results.
 */
package app.article.usecase

import analytics.AnalyticsTracker
import repository.ArticleRepository
import app.model.SearchState
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.TimelineEvent

class ArticleSearchUseCase(
    private val repository: ArticleRepository,
    private val tracker: AnalyticsTracker
) {

    suspend fun searchArticles(
        query: String,
        page: Int = 1
    ): SearchState {
        if (page.isFirstPage()) {
            // The event is recorded before the repository call, so a first-page search is tracked
            // even if the search then throws.
            tracker.track(TimelineEvent.Search(term = query))
        }
        val articlesResult = repository.searchArticles(query, page)

        // Page 1 with no items gives Hidden. Page 1 with three items gives Initial with those
        // three. Page 2 with no items still gives More, with an empty list.
        return when {
            page.isFirstPage() && articlesResult.items.isEmpty() -> {
                SearchState.Hidden
            }
            page.isFirstPage() -> {
                SearchState.Initial(
                    toArticleUiList(articlesResult.items),
                    articlesResult.paging.hasMore
                )
            }
            else -> {
                SearchState.More(
                    toArticleUiList(articlesResult.items),
                    articlesResult.paging.hasMore
                )
            }
        }
    }

    private fun toArticleUiList(list: List<ArticleApi.ArticleDocPreview>) =
        list.map { ArticleUI.fromArticleSearch(it) }

    /**
     * Only exactly 1 counts as the first page, so 0 or a negative page falls through to More.
     */
    private fun Int.isFirstPage(): Boolean = this == 1
}
