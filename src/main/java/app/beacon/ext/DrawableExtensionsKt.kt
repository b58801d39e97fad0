/*
 * Tints a drawable by painting the color over its opaque pixels (SRC_ATOP) through a color filter,
 * which replaces any filter already set.
 */
package app.beacon.ext

import android.graphics.drawable.Drawable
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

internal fun Drawable.tintDrawable(color: Int) {
    colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
        color,
        BlendModeCompat.SRC_ATOP
    )
}
