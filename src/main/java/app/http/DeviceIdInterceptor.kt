/*
 * Stamps every request with a Beacon-Device-ID header holding the datastore's installId, replacing
 * any existing value, then passes it down the chain.
 */
package app.http

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

class DeviceIdInterceptor(private val datastore: BeaconDatastore) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Beacon-Device-ID", datastore.installId)
            .build()

        return chain.proceed(request)
    }

    companion object {

    }
}
