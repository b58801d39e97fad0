/*
 * Small view helpers for showing, hiding and fading views and for colouring round icon buttons;
 * most pass straight to the app.beacon.ext helpers, while resetView, animateButtonRevert and
 * showThanksFeedback order several steps so that a fade starts from a known state.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import app.beacon.ext.animateFadeIn
import app.beacon.ext.animateFadeOut
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import app.beacon.ext.setVisibleOrGone
import app.strings.BeaconColors

fun View.show() = makeVisible()

fun View.hide() = setGone()

fun View.setVisible(visible: Boolean) = setVisibleOrGone(visible)

/**
 * Sets VISIBLE directly instead of going through makeVisible, unlike show.
 */
fun View.showView() {
    visibility = View.VISIBLE
}

fun View.hideView() = setGone()

/**
 * Back to the look before a fade in: transparent, unscaled and in place.
 */
fun View.resetView() {
    // Cancelled first so that a fade still running can't overwrite the values set below.
    animate().cancel()
    alpha = 0f
    scaleX = 1f
    scaleY = 1f
    translationY = 0f
}

fun View.setClickAction(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}

/**
 * The arguments go to animateFadeOut in the order it takes them, which differs from this
 * function's own order: duration, delay, invisible, then the callback.
 */
fun View.animateDismiss(
    invisible: Boolean = false,
    duration: Long? = null,
    delay: Long = 0,
    onFinished: (() -> Unit)? = null
): ViewPropertyAnimator? = animateFadeOut(duration, delay, invisible, onFinished)

fun View.animateButtonRevert(delayInMilli: Long) {
    resetView()
    animateFadeIn(startDelay = delayInMilli)
}

/**
 * Fades the thanks text in where [contentView] was.
 */
fun View.showThanksFeedback(contentView: View, animate: Boolean, delay: Long) {
    // Both fades use the same delay, so the content and the thanks text cross over at the same
    // moment.
    if (animate) {
        contentView.animateFadeOut(startDelay = delay)
        animateFadeIn(startDelay = delay)
    } else {
        contentView.setGone()
        makeVisible()
    }
}

/**
 * Icon in the text colour over the primary colour, on a round background when asked.
 */
fun ImageView.applyButtonColors(colors: BeaconColors, hasCircularBackground: Boolean) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(colors.textColor))
    background = if (hasCircularBackground) {
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colors.primaryColor)
        }
    } else {
        GradientDrawable().apply { setColor(colors.primaryColor) }
    }
}
