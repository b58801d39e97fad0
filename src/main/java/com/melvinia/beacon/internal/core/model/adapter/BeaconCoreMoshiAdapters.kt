package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.SuggestedArticleJson
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Moshi adapters for the SDK's own types, added before the reflective Kotlin adapter.
 */
object BeaconCoreMoshiAdapters {
    fun get(): List<Any> = listOf(BeaconFocusModeArticleAdapter(), SuggestedArticleAdapter())
}

/**
 * Stores a [SuggestedArticle] in its JSON form: an id, or a url with a title.
 */
internal class SuggestedArticleAdapter {
    @ToJson
    fun toJson(article: SuggestedArticle): SuggestedArticleJson = when (article) {
        is SuggestedArticle.SuggestedArticleWithId -> SuggestedArticleJson(id = article.id)
        is SuggestedArticle.SuggestedArticleWithUrl -> SuggestedArticleJson(url = article.url, title = article.title)
    }

    @FromJson
    fun fromJson(json: SuggestedArticleJson): SuggestedArticle =
        if (json.id != null) {
            SuggestedArticle.SuggestedArticleWithId(json.id)
        } else {
            SuggestedArticle.SuggestedArticleWithUrl(json.url.orEmpty(), json.title.orEmpty())
        }
}
