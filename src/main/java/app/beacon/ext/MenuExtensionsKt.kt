/*
 * Tints every menu icon; mutate() comes first so the filter does not spread to other users of the
 * same drawable.
 */
package app.beacon.ext

import android.view.Menu
import androidx.annotation.ColorInt

internal fun Menu.tintMenuIcons(@ColorInt color: Int) {
    for (i in 0 until size()) {
        getItem(i).icon?.apply {
            mutate()
            tintDrawable(color)
        }
    }
}
