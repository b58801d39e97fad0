/*
 * Adapts Glide request callbacks to plain lambdas: onInit runs once when the listener is built,
 * then onSuccess or the optional onFailure fires when the load finishes.
 */
package app.strings

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class GlideLoadListener<T : Any>(
	private val onSuccess: () -> Unit,
	private val onFailure: (() -> Unit)? = null,
	onInit: (() -> Unit)? = null
) : RequestListener<T> {

	init {
		onInit?.invoke()
	}

	override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean {
		onFailure?.invoke()
		// Returning false leaves Glide to handle the result itself, updating the target or
		// applying its error handling.
		return false
	}

	override fun onResourceReady(resource: T, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
		onSuccess.invoke()
		return false
	}
}
