/*
 * Builds a full HTML page for one help article. The page holds the article body, with
 * protocol-relative image sources given an https scheme, and then an optional block of
 * related-article cards. renderArticle is the only entry point and calls both private helpers
 * while it fills the page template, whose stylesheet is loaded from the app's raw resources.
 */
package app.article.render

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.presentation.extensions.cleanUpPreview

class ArticleHtmlRenderer {

    fun renderArticle(articleApi: ArticleDetailsApi, relatedArticlesTitle: String): String {
        return """<!doctype html>
            <html>
            <head>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>
            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>
            </head>
            <body>
                <div class="c-article-container">
                    <article id="fullArticle">${rewriteProtocolRelativeUrls(articleApi.text)}</article>
            </div>
            ${renderRelatedArticles(articleApi.related, relatedArticlesTitle)}
            </body>
            </html>"""
    }

    /**
     * An empty list returns an empty string, so the page gets no related section and no heading.
     * Otherwise each preview becomes one card, and the cards are wrapped under relatedInfo as the
     * section title.
     */
    private fun renderRelatedArticles(
        related: List<ArticleApi.ArticleDocPreview>,
        relatedInfo: String
    ): String {
        if (related.isNotEmpty()) {
            val sb = StringBuilder()
            related.forEach {
                // A null preview gives an empty description div rather than the text null.
                sb.append(
                    String.format(
                        """
            <a href="%s" class="c-RelatedArticles__card">
                <div class="c-RelatedArticles__card-title">%s</div>
                <div class="c-RelatedArticles__card-desc">%s</div>
              </a>
        """,
                        it.url,
                        it.name,
                        it.preview?.cleanUpPreview() ?: ""
                    )
                )
            }

            return String.format(
                """
            <div class="c-RelatedArticles">
                <div class="c-RelatedArticles__content">
                <div class="c-RelatedArticles__title">%s</div>
                    %s
                </div>
            </div>
        """,
                relatedInfo,
                sb.toString()
            )
        }

        return ""
    }

    private fun rewriteProtocolRelativeUrls(htmlText: String): String {
        return htmlText.replace("src=\"//", "src=\"https://")
    }
}
