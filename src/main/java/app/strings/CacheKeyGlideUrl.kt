/*
 * Gives Glide a cache key that is the URL without its query string, so URLs that differ only in
 * query share one cached entry.
 */
package app.strings

import com.bumptech.glide.load.model.GlideUrl

internal class CacheKeyGlideUrl(
    url: String,
) : GlideUrl(url) {
    override fun getCacheKey(): String {
        val url = toStringUrl()

        return when {
            url.contains("?") -> url.substring(0, url.indexOf("?"))
            else -> url
        }
    }
}
