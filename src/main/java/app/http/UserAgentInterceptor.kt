/*
 * Sets a User-Agent on every request, replacing any existing one. It is built from the app ID, a
 * device and SDK description, and an ASCII-only company name.
 */
package app.http

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.core.util.SDKInformation
import java.text.Normalizer
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(
    private val datastore: BeaconDatastore,
    deviceInformation: DeviceInformation,
    sdkInformation: SDKInformation
) : Interceptor {

    /**
     * Built once at construction. Unlike the app ID and company name, later changes to the device
     * or SDK values are not picked up.
     */
    private val userAgent =
            "Android/${sdkInformation.versionName()} (${deviceInformation.brand()}; ${deviceInformation.model()}; Android ${deviceInformation.osVersion()})"

    // Company name decomposed and stripped of non-ASCII characters, or empty when unset
    private val asciiCompanyName: String
        get() {
            return datastore.companyName?.let {
                // NFD splits an accented letter into its base letter and a combining mark, so "é"
                // keeps "e" once the regex drops the mark.
                Normalizer.normalize(it, Normalizer.Form.NFD).replace(
                    "[^\\x00-\\x7F]".toRegex(),
                    ""
                )
            } ?: ""
        }

    override fun intercept(chain: Interceptor.Chain): Response {
        // With no company name the result ends in a space, for example "app1 Android/2.0 (brand;
        // model; Android 14) ".
        val finalUserAgent = "${datastore.appId} $userAgent $asciiCompanyName"
        val newRequest = chain.request().newBuilder()
            .header("User-Agent", finalUserAgent)
            .build()

        return chain.proceed(newRequest)
    }

    companion object {

    }
}
