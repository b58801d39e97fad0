/*
 * Opens URLs in a Custom Tab whose toolbar uses the Beacon toolbar color. The intent is built once
 * and reused for every launch, and FLAG_ACTIVITY_NEW_TASK lets launchUrl start it from a
 * non-Activity context.
 */
package app.strings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri

internal class CustomTabLauncher(
    private val context: Context,
    private val beaconColors: BeaconColors,
) {
    /**
     * Built during construction, so beaconColors is read only once per launcher.
     */
    private val customTabsIntent = buildCustomTabsIntent()

    fun launch(url: String) {
        customTabsIntent.launchUrl(context, url.toUri())
    }

    private fun buildCustomTabsIntent(): CustomTabsIntent {
        val customTabIntent = CustomTabsIntent.Builder()
        customTabIntent.setDefaultColorSchemeParams(
            CustomTabColorSchemeParams
                .Builder()
                .setToolbarColor(beaconColors.toolbarColor())
                .build(),
        )

        val intent = customTabIntent.build()
        val packageName = context.packageName

        intent.intent.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The referrer passes this app's package to the browser as an android-app URI.
            putExtra(
                Intent.EXTRA_REFERRER,
                Uri.parse("android-app://$packageName"),
            )
        }

        return intent
    }
}
