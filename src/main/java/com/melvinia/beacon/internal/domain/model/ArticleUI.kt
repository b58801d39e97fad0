/*
 * Display models for the answers list, built from the API's article results. Docs previews become
 * ArticleDocUI with an id and preview text; links become ArticleLinkUI. Both expose title and url
 * so the list can treat them alike.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.ArticleApi

/**
 * A row of the answers list: a Docs article with its preview, or a link.
 */
sealed class ArticleUI {
    abstract val title: String
    abstract val url: String

    companion object {
        /**
         * Used as an expression, so the when must cover both ArticleApi cases. A link's text
         * becomes the row title.
         */
        fun fromApi(api: ArticleApi): ArticleUI = when (api) {
            is ArticleApi.ArticleDocPreview -> fromArticleSearch(api)
            is ArticleApi.ArticleLink -> ArticleLinkUI(api.text, api.url)
        }

        /**
         * A missing preview becomes an empty string, so ArticleDocUI.preview is never null.
         */
        fun fromArticleSearch(api: ArticleApi.ArticleDocPreview): ArticleUI =
            ArticleDocUI(api.id, api.name, api.preview.orEmpty(), api.url)
    }
}

data class ArticleDocUI(
    val id: String,
    override val title: String,
    val preview: String,
    override val url: String
) : ArticleUI()

data class ArticleLinkUI(override val title: String, override val url: String) : ArticleUI()
