/*
 * Adds two headers to every request, a fixed Melvinia-Origin value and Melvinia-Release set to the
 * SDK version name, overwriting any headers with the same names.
 */
package app.http

import com.melvinia.beacon.internal.core.util.SDKInformation
import okhttp3.Interceptor
import okhttp3.Response

class SdkInfoInterceptor(private val sdkInformation: SDKInformation) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequestBuilder = chain.request().newBuilder()
            .header("Melvinia-Origin", "Beacon-Android")
            .header("Melvinia-Release", sdkInformation.versionName())

        return chain.proceed(newRequestBuilder.build())
    }

    companion object {

    }
}
