/*
 * Chainable setters, each returning the same builder, collect optional interceptors and two flags,
 * and build turns them into an OkHttpClient. buildClient passes a fresh OkHttpClient.Builder
 * through OkHttpConfigurator for fallback, adds whichever interceptors were set and finishes with
 * the compression step. Setters can be called in any order or repeated, and the last value wins.
 */
package app.http

import app.cookie.CookieInterceptor
import app.preferences.OkHttpConfigurator
import okhttp3.Cache
import okhttp3.OkHttpClient

class HttpClientBuilder {

    private val cacheSize = 10L * 1024L * 1024L
    private var cache: Cache? = null

    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private var cookieInterceptor: CookieInterceptor? = null
    private var sdkInfoInterceptor: SdkInfoInterceptor? = null

    /**
     * Both flags are false unless their setters are called.
     */
    private var compressionEnabled = false
    private var fallbackEnabled = false

    fun setCookieInterceptor(cookieInterceptor: CookieInterceptor): HttpClientBuilder {
        this.cookieInterceptor = cookieInterceptor
        return this
    }

    fun setCompressionEnabled(compressionEnabled: Boolean): HttpClientBuilder {
        this.compressionEnabled = compressionEnabled
        return this
    }

    fun setUserAgentInterceptor(userAgentInterceptor: UserAgentInterceptor): HttpClientBuilder {
        this.userAgentInterceptor = userAgentInterceptor
        return this
    }

    fun setSdkInfoInterceptor(sdkIdentifierInterceptor: SdkInfoInterceptor): HttpClientBuilder {
        this.sdkInfoInterceptor = sdkIdentifierInterceptor
        return this
    }

    fun setDeviceIdInterceptor(interceptor: DeviceIdInterceptor): HttpClientBuilder {
        this.deviceIdInterceptor = interceptor
        return this
    }

    fun setFallbackEnabled(fallbackEnabled: Boolean): HttpClientBuilder {
        this.fallbackEnabled = fallbackEnabled
        return this
    }

    fun build(): OkHttpClient {
        return buildClient()
    }

    private fun buildClient(): OkHttpClient {
        val clientBuilder = OkHttpConfigurator.configureFallback(OkHttpClient.Builder(), fallbackEnabled)

        this.cache?.let { clientBuilder.cache(it) }
        // Interceptors that were never set are skipped. The rest are added in this fixed order,
        // user agent first and SDK info last, so each one sees the headers added by those before
        // it.
        this.userAgentInterceptor?.let { clientBuilder.addInterceptor(it) }
        this.deviceIdInterceptor?.let { clientBuilder.addInterceptor(it) }
        this.cookieInterceptor?.let { clientBuilder.addInterceptor(it) }
        this.sdkInfoInterceptor?.let { clientBuilder.addInterceptor(it) }

        return OkHttpConfigurator.configureCompression(clientBuilder, compressionEnabled)
            .build()
    }
}
