/*
 * ImageView helpers for animated vector drawables, Glide-loaded URLs and tinted drawable
 * resources. setAnimatedVectorDrawable and stopAnimatedDrawable work as a pair: the first can
 * register a callback that restarts the animation each time it ends, and the second removes that
 * callback before stopping.
 */
package app.beacon.ext

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.melvinia.beacon.ui.R

internal fun ImageView.setAnimatedVectorDrawable(drawableId: Int, shouldLoop: Boolean) {
    // create returns null when the resource cannot be loaded; the image is then cleared and
    // nothing starts.
    val animatedDrawable = AnimatedVectorDrawableCompat.create(context, drawableId)?.apply {
        if (shouldLoop) {
            registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // Posting restarts the animation on a later message-loop pass rather than from
                    // inside the end callback itself.
                    post { start() }
                }
            })
        }
    }
    setImageDrawable(animatedDrawable)
    animatedDrawable?.start()
}

internal fun ImageView.stopAnimatedDrawable(gone: Boolean) {
    (drawable as? AnimatedVectorDrawableCompat)?.apply {
        // Drops the loop's end callback and the drawable's callback before stopping it, as stop()
        // fires the end callback, which would post start() again.
        clearAnimationCallbacks()
        callback = null
        stop()
    }
    if (gone) setGone()
}

internal fun ImageView.loadImageUrl(imageUrl: String, target: DrawableImageViewTarget) {
    // Shows a white placeholder while loading, skips Glide's transition, and center-crops the
    // result to fill the view; the image is delivered to the caller's target instead of straight
    // into this view.
    Glide
        .with(context)
        .load(imageUrl)
        .placeholder(R.color.hs_beacon_white)
        .dontAnimate()
        .apply(RequestOptions().centerCrop())
        .into(target)
}

internal fun ImageView.setTintedDrawable(@DrawableRes drawableResId: Int, color: Int) {
    val drawable = AppCompatResources.getDrawable(context, drawableResId)
    // If the resource cannot be resolved, the current image is left unchanged.
    drawable?.let {
        it.tintDrawable(color)
        setImageDrawable(it)
    }
}
