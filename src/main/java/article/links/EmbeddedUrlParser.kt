/*
 * Maps links found inside article content to entries in a caller-supplied map. resolveLink
 * normalises each link first, and the result becomes the lookup key. Links on the
 * cookie-compliance host are re-pointed at the docs host, which is read from the datastore on
 * every access.
 */
package article.links

import com.melvinia.beacon.BeaconDatastore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class EmbeddedUrlParser(private val beaconDataStore: BeaconDatastore) {

	/**
	 * Empty when the datastore has no docs URL, which makes the host-swap branch in resolveLink
	 * return null.
	 */
	private val docsHost: String
		get() = beaconDataStore.baseDocsUrl ?: ""

	private val HttpUrl.isCookieComplianceUrl: Boolean
		get() = this.toString() == COOKIE_COMPLIANCE_URL

	private val HttpUrl.isCookieComplianceHost: Boolean
		get() = host == COOKIE_COMPLIANCE_HOST

	fun rewriteLink(url: String, linkedArticleUrls: Map<String, String>): String? {
		val resolvedUrl = resolveLink(url)
		// A null resolution falls back to the raw url as the key, so unparseable and
		// cookie-compliance links can still match an entry.
		return linkedArticleUrls[resolvedUrl ?: url]
	}

	fun resolveLink(url: String): String? {
		val parsed = url.toHttpUrlOrNull() ?: return null
		return when {
			parsed.isCookieComplianceUrl -> null
			parsed.isCookieComplianceHost -> {
				if (docsHost.isNotBlank()) {
					// Only the host is replaced, and scheme, path and query are kept.
					parsed.newBuilder().host(docsHost).build().toString()
				} else {
					null
				}
			}
			else -> parsed.toString()
		}
	}

	companion object {
		private const val COOKIE_COMPLIANCE_URL = "https://cookie-compliance-url.com/"
		private const val COOKIE_COMPLIANCE_HOST = "cookie-compliance-url.com"
	}
}
