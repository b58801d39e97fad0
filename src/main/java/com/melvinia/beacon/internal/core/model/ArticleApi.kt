/*
 * Models help articles as the API returns them: previews, plain links, full details, search pages
 * and suggestions. The converter maps each suggestion source onto ArticleApi, so the answers list
 * handles only previews and links.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.SuggestedArticle

/**
 * An article or a plain link shown in the answers list.
 */
sealed class ArticleApi {
    abstract val url: String

    data class ArticleDocPreview(
        val id: String,
        val name: String,
        val preview: String? = null,
        override val url: String = ""
    ) : ArticleApi()

    data class ArticleLink(override val url: String, val text: String) : ArticleApi()
}

data class ArticleDetailsApi(
    val id: String,
    val name: String,
    val text: String,
    val related: List<ArticleApi.ArticleDocPreview> = emptyList(),
    val url: String = ""
)

/**
 * hasMore compares the current page with the page count: page 2 of 3 is true, and the defaults (1
 * of 1) give false.
 */
data class PagingApi(val page: Int = 1, val pages: Int = 1, val pageSize: Int = 0, val count: Int = 0) {
    val hasMore: Boolean
        get() = page < pages
}

data class ArticleSearchResponseApi(
    val items: List<ArticleApi.ArticleDocPreview> = emptyList(),
    val paging: PagingApi = PagingApi()
)

/**
 * A suggestion as the API sends it: an "article" with id and name or a "link" with text.
 */
data class ArticleSuggestionApi(val type: String, val suggestion: SuggestionApi) {
    data class SuggestionApi(
        val id: String? = null,
        val name: String? = null,
        val text: String? = null,
        val url: String = ""
    )
}

data class ArticleSuggestionsResponseApi(val items: List<ArticleSuggestionApi> = emptyList())

/**
 * Turns the different suggestion sources into [ArticleApi] items.
 */
class BeaconArticlesSuggestionConverter {

    /**
     * Only the exact type "link" becomes a link, and every other type becomes a doc preview, with
     * null id, name or text replaced by empty strings.
     */
    fun map(suggestion: ArticleSuggestionApi): ArticleApi = with(suggestion.suggestion) {
        if (suggestion.type == "link") {
            ArticleApi.ArticleLink(url, text.orEmpty())
        } else {
            ArticleApi.ArticleDocPreview(id.orEmpty(), name.orEmpty(), null, url)
        }
    }

    /**
     * Keeps only id, name and url, and drops the text and related articles.
     */
    fun map(details: ArticleDetailsApi): ArticleApi =
        ArticleApi.ArticleDocPreview(details.id, details.name, null, details.url)

    fun map(suggestion: SuggestedArticle.SuggestedArticleWithUrl): ArticleApi =
        ArticleApi.ArticleLink(suggestion.url, suggestion.title)
}
