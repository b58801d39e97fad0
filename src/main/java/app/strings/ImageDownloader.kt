/*
 * Saves an image URL into the public Downloads folder through the system DownloadManager and calls
 * back once that download finishes. enqueueDownload registers a receiver before enqueuing, then
 * stores the returned id in it. The receiver compares each completion broadcast against that id
 * and unregisters itself after calling back.
 */
package app.strings

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.presentation.extensions.imageUrlNameAndExtension

class ImageDownloader(
    private val context: Context,
) {
    fun enqueueDownload(
        url: String,
        onDownloadComplete: () -> Unit,
    ) {
        // A new receiver is registered per download and unregisters itself after the
        // completion broadcast for its own download.
        val downloadReceiver = DownloadCompleteReceiver(onDownloadComplete)
        ContextCompat.registerReceiver(
            context,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )

        val request =
            DownloadManager
                .Request(Uri.parse(url))
                .apply {
                    // The notification title and the saved file name both come from the URL,
                    // falling back to image.png when no name can be derived.
                    val imageNameAndExtension = url.imageUrlNameAndExtension() ?: "image.png"
                    setTitle(imageNameAndExtension)
                    allowScanningByMediaScanner()
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        imageNameAndExtension,
                    )
                }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The id is known only after enqueue returns, so it is set on the already registered
        // receiver, which matches broadcasts against it.
        downloadReceiver.downloadId = downloadManager.enqueue(request)
    }

    class DownloadCompleteReceiver(
        private val onDownloadComplete: () -> Unit,
    ) : BroadcastReceiver() {
        /**
         * Assigned by enqueueDownload after enqueuing, and -1 until then.
         */
        var downloadId: Long = -1L

        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            // Only the completion of the download enqueued here triggers this, since the
            // broadcast's download id is checked.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action &&
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId
            ) {
                onDownloadComplete()
                // Unregistering on the receiving context ends this per-download registration, so
                // the callback runs once.
                context.unregisterReceiver(this)
            }
        }
    }
}
