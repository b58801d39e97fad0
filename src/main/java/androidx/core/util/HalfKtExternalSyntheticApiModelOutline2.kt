/*
 * Wraps the constructors for window-inset, inset-animation and content-info types behind plain
 * functions, and adds two empty methods that do nothing when called. Nothing is stored between
 * calls.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.Insets
import android.view.ContentInfo
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

object HalfKtExternalSyntheticApiModelOutline2 {
    fun noop() {
        /* no-op */
    }

    fun placeholder() {
        /* do nothing */
    }
    fun newWindowInsetsBuilder(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }
    fun newContentInfoBuilder(clip: ClipData?, source: Int): ContentInfo.Builder {
        // A null clip throws NullPointerException, and the source int is passed on without any
        // check.
        return ContentInfo.Builder(clip!!, source)
    }
    fun copyContentInfoBuilder(pair: ContentInfo): ContentInfo.Builder {
        // The builder starts from the values of an existing ContentInfo instead of from empty
        // fields.
        return ContentInfo.Builder(pair)
    }
    fun newWindowInsetsAnimationBounds(lowerBound: Insets?, upperBound: Insets?): WindowInsetsAnimation.Bounds {
        // If either bound is null, the call throws before the Bounds object is built.
        return WindowInsetsAnimation.Bounds(lowerBound!!, upperBound!!)
    }
    fun copyWindowInsetsBuilder(insets: WindowInsets?): WindowInsets.Builder {
        return WindowInsets.Builder(insets!!)
    }
    fun newWindowInsetsAnimation(
        typeMask: Int,
        interpolator: Interpolator?,
        durationMillis: Long
    ): WindowInsetsAnimation {
        // The interpolator may be null and is forwarded as it is, unlike the arguments asserted
        // with !! in the factories above.
        return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
    }
}
