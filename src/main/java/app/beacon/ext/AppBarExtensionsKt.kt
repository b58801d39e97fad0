/*
 * Collapses or expands an AppBarLayout, always with animation.
 */
package app.beacon.ext

import com.google.android.material.appbar.AppBarLayout

internal fun AppBarLayout.collapseAppBar() {
    setExpanded(false, true)
}

internal fun AppBarLayout.expandAppBar() {
    setExpanded(true, true)
}
