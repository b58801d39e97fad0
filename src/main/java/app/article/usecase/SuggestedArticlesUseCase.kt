/*
 * Chooses which articles to suggest. Entries from the datastore are filtered by isValid and capped
 * at five. If none remain, the repository's popular articles are returned instead. Otherwise each
 * entry is turned into an ArticleApi through the converter, fetching details first for id-based
 * entries.
 */
package app.article.usecase

import repository.ArticleRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.model.SuggestedArticle
import timber.log.Timber

class SuggestedArticlesUseCase(
    private val datastore: BeaconDatastore,
    private val repository: ArticleRepository,
    private val suggestionConverter: BeaconArticlesSuggestionConverter
) {

    suspend fun loadSuggestions(): List<ArticleApi> {
        val suggestionArticles = filterValidArticles(datastore.suggestionArticles)

        return when {
            suggestionArticles.isEmpty() -> repository.getPopularArticles()
            else -> mapSuggestions(suggestionArticles)
        }
    }

    private suspend fun mapSuggestions(
        suggestionArticles: List<SuggestedArticle>
    ): List<ArticleApi> =
        suggestionArticles.mapNotNull {
            // Each id-based entry costs one details request, and the requests run one after
            // another. An exception from any of them propagates out of loadSuggestions. Entries of
            // any other subtype yield null and are dropped by mapNotNull.
            when (it) {
                is SuggestedArticle.SuggestedArticleWithId -> {
                    val fetchedArticle = repository.getArticleDetails(it.id)
                    suggestionConverter.map(fetchedArticle)
                }
                is SuggestedArticle.SuggestedArticleWithUrl -> suggestionConverter.map(it)
                else -> null
            }
        }

    private fun filterValidArticles(suggestionArticles: List<SuggestedArticle>): List<SuggestedArticle> {
        val artcilesList = suggestionArticles.filter { it.isValid() }
        // Filtering happens before the cap, so invalid entries never take a slot. For example,
        // seven valid entries keep the first five and log a warning.
        val maxArticles = 5

        if (artcilesList.size > maxArticles) {
            Timber.w("You cannot suggest more than 5 articles. Leaving the first 5 on the list.")
            return artcilesList.subList(0, maxArticles)
        }

        return artcilesList
    }
}
