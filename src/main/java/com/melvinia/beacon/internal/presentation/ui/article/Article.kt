package com.melvinia.beacon.internal.presentation.ui.article

/**
 * An article as the article overlay shows it: its page and the URLs of the articles it links to.
 */
data class Article(
    val id: String,
    val title: String,
    val url: String,
    val html: String,
    val linkedArticleUrls: Map<String, String> = emptyMap()
)
