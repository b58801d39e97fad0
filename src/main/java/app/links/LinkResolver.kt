package app.links

import article.links.EmbeddedUrlParser

/**
 * Resolves links using [EmbeddedUrlParser].
 *
 * Resolution order:
 * 1. Embedded article id
 * 2. Embedded external URL
 * 3. No action
 */
internal class LinkResolver(private val parser: EmbeddedUrlParser) {

    /**
     * Every resolved link maps to exactly one of these actions.
     */
    sealed class LinkAction {
        object NoAction : LinkAction()
        data class LoadArticle(val articleId: String) : LinkAction()
        data class LoadExternalLink(val url: String) : LinkAction()
    }

    /**
     * Resolve a URL string to a [LinkAction].
     *
     * @param url The URL to resolve.
     * @param linkedArticleUrls Linked article URLs passed to the parser when looking up the article id.
     */
    fun resolve(url: String, linkedArticleUrls: Map<String, String>): LinkAction {
        // An article id wins over an external URL, so a link carrying both opens the article;
        // linkedArticleUrls only feeds this lookup.
        val articleId = parser.rewriteLink(url, linkedArticleUrls)
        if (articleId != null) return LinkAction.LoadArticle(articleId)

        return resolveExternal(url)
    }

    private fun resolveExternal(url: String): LinkAction {
        // A null from the parser means the URL carries no external link, so the link is ignored
        // rather than opened.
        val externalUrl = parser.resolveLink(url) ?: return LinkAction.NoAction
        return LinkAction.LoadExternalLink(externalUrl)
    }
}
