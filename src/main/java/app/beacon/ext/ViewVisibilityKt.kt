/*
 * Extension aliases that pass View visibility changes on to other helper functions.
 */
package app.beacon.ext

import android.view.View

fun View.visible() = makeVisible()

fun View.gone() = setGone()

fun View.visibleOrGone(isVisible: Boolean) = setVisibleOrGone(isVisible)
