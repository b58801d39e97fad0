/*
 * Loads images and GIFs into a single ImageView through Glide. All four load methods share
 * fit-center scaling and automatic disk caching. Local URIs load directly. URL loads go through
 * CacheKeyGlideUrl, so query strings are left out of the cache key, and they pass optional start
 * and failure callbacks to GlideLoadListener. downloadBitmap separately fetches a circle-cropped
 * bitmap synchronously.
 */
package app.strings

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import timber.log.Timber

class GlideImageLoader(
    private val imageView: ImageView,
) {
    /**
     * Created once per loader and applied to every request it makes.
     */
    private val requestOptions =
        RequestOptions()
            .fitCenter()
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))

    fun loadGif(
        uri: Uri,
        onSuccess: () -> Unit,
    ) {
        Glide
            .with(imageView.context)
            .asGif()
            .load(uri)
            .apply(requestOptions)
            .listener(GlideLoadListener(onSuccess))
            .into(imageView)
    }

    fun loadImage(
        uri: Uri,
        onSuccess: () -> Unit,
    ) {
        Glide
            .with(imageView.context)
            .load(uri)
            .apply(requestOptions)
            .listener(GlideLoadListener(onSuccess))
            .into(imageView)
    }

    fun loadImageFromUrl(
        url: String,
        onSuccess: () -> Unit,
        onFailure: (() -> Unit)? = null,
        onStart: (() -> Unit)? = null,
    ) {
        // A blank URL reports failure and returns without asking Glide to load it.
        if (url.isBlank()) {
            onFailure?.invoke()
            return
        }

        Glide
            .with(imageView.context)
            .load(CacheKeyGlideUrl(url))
            .apply(requestOptions)
            .listener(GlideLoadListener(onSuccess, onFailure, onStart))
            .into(imageView)
    }

    fun loadGifFromUrl(
        url: String,
        onSuccess: () -> Unit,
        onFailure: (() -> Unit)? = null,
        onStart: (() -> Unit)? = null,
    ) {
        // The same blank check as in loadImageFromUrl: the failure callback runs at once and Glide
        // is never called.
        if (url.isBlank()) {
            onFailure?.invoke()
            return
        }

        Glide
            .with(imageView.context)
            .asGif()
            .load(CacheKeyGlideUrl(url))
            .apply(requestOptions)
            .listener(GlideLoadListener(onSuccess, onFailure, onStart))
            .into(imageView)
    }

    companion object {
        /**
         * get() blocks the calling thread until Glide finishes. The plain string is loaded here
         * rather than CacheKeyGlideUrl, so its cache key keeps the query string.
         */
        fun downloadBitmap(context: Context, url: String): Bitmap? {
            if (url.isBlank()) return null

            return try {
                Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .circleCrop()
                    .submit()
                    .get()
            } catch (t: Throwable) {
                // Any failure, including interruption or a bad URL, is logged and turned into a
                // null result.
                Timber.e(t, "Error downloading image with url: $url")
                null
            }
        }
    }
}
