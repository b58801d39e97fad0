/*
 * Defines the closed set of article actions a view can dispatch; some carry an article id, a link
 * URL with its map of linked article URLs, or a whole Article.
 */
package app.home.mvi

import app.common.Action
import com.melvinia.beacon.internal.presentation.ui.article.Article

sealed class ArticleAction : Action {

    data class OpenArticle(val articleId: String) : ArticleAction()

    data class OpenArticleLink(
        val url: String,
        val linkedArticleUrls: Map<String, String>
    ) : ArticleAction()

    data object ReloadArticle : ArticleAction()

    data object CloseArticle : ArticleAction()

    data object RatingEscalationSearch : ArticleAction()

    data object RatingEscalationTalk : ArticleAction()

    /**
     * Positive and negative ratings each carry the full Article rather than only its id.
     */
    data class SendPositiveRating(val article: Article) : ArticleAction()

    data class SendNegativeRating(val article: Article) : ArticleAction()

}
