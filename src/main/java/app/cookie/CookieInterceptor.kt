/*
 * An OkHttp interceptor that, when the cookie store has cookies, sets the request's Cookie header
 * from the store (replacing any existing one); otherwise it forwards the request unchanged.
 */
package app.cookie

import okhttp3.Interceptor
import okhttp3.Response

class CookieInterceptor(private val cookieDatastore: CookieDatastore) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return if (cookieDatastore.hasCookies()) {
            val newRequest = chain.request()
                .newBuilder()
                .header("Cookie", cookieDatastore.toCookieHeader())
                .build()

            chain.proceed(newRequest)
        } else {
            chain.proceed(request)
        }
    }

    companion object {

    }
}
