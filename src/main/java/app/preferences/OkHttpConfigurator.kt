package app.preferences

import okhttp3.OkHttpClient

/**
 * Client options the Beacon can switch: retrying on a failed connection, and compressed responses
 * (asked for by OkHttp by default; turned off with an identity encoding).
 */
object OkHttpConfigurator {

    fun configureFallback(builder: OkHttpClient.Builder, enabled: Boolean): OkHttpClient.Builder =
        builder.retryOnConnectionFailure(enabled)

    fun configureCompression(builder: OkHttpClient.Builder, enabled: Boolean): OkHttpClient.Builder =
        if (enabled) {
            builder
        } else {
            builder.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "identity").build())
            }
        }
}
