/*
 * Supplies view helpers for dp and px conversion, color brightness, visibility, the soft keyboard,
 * fade animations, throttled clicks and margins. The fade helpers set alpha and visibility before
 * animating and settle the final visibility in listeners that run on both end and cancel, so an
 * interrupted animation still leaves the view in its target state. setVisibleOrGone and
 * animateFadeIn build on makeVisible and setGone, and setMargins converts through dpToPx, so
 * callers pass dp.
 */
package app.beacon.ext

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.inputmethod.InputMethodManager

import com.google.android.material.snackbar.Snackbar

import app.strings.Throttler

/**
 * Uses the system display density rather than the view's context and truncates toward zero: at
 * density 2.75, 10.pxToDp is 3 (3.63 truncated) and 10.dpToPx is 27 (27.5 truncated).
 */
val Int.pxToDp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

val Int.dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Weighted brightness out of 255: white gives 255 and black 0; 138 or more counts as light, so
 * pure red (76) is dark and pure green (150) is light.
 */
fun Int.isLightColor(): Boolean {
    val brightness = Math.rint((Color.red(this) * 299.0 + Color.green(this) * 587.0 + Color.blue(this) * 114.0) / 1000.0)
    return (brightness >= 138)
}

fun View.makeOpaque() {
    this.alpha = 1F
}

/**
 * Alpha is also reset to 1, so a view left transparent by an earlier fade becomes visible.
 */
fun View.makeVisible() {
    this.visibility = View.VISIBLE
    this.makeOpaque()
}

fun View.showKeyboard() {
    val inputMethodManager = context
        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.setVisibleOrGone(isVisible: Boolean) {
    if (isVisible) {
        this.makeVisible()
    } else {
        this.setGone()
    }
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

fun View.setGone() {
    this.visibility = View.GONE
}

fun View.setInvisible() {
    this.visibility = View.INVISIBLE
}

/**
 * When isVisible is false, the view goes GONE at once with no animation. Otherwise it starts at
 * alpha 0, is shifted by translateY, and then slides back by the same amount while fading in. For
 * example, with translateY 20 it drops 20px and animates -20 to its starting spot.
 */
fun View.animateFadeIn(
    isVisible: Boolean = true,
    duration: Long? = null,
    startDelay: Long = 0,
    translateY: Float = 0f
) {
    if (isVisible) {
        val animDuration = duration
            ?: this.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        this.alpha = 0f
        this.visibility = View.VISIBLE

        if (translateY != 0f) {
            this.y = this.y + translateY
        }

        animate()
            .alpha(1f)
            .setStartDelay(startDelay)
            .translationYBy(-translateY)
            .setDuration(animDuration)
            .setListener(null)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    makeVisible()
                }

                override fun onAnimationEnd(animation: Animator) {
                    makeVisible()
                }
            })
    } else {
        setGone()
    }
}

/**
 * A view that is already GONE gets no animation, null is returned and onFinished never runs.
 * Otherwise onFinished runs before the view is set INVISIBLE or GONE, on end or cancel alike, and
 * the returned animator lets the caller cancel it.
 */
fun View.animateFadeOut(
    duration: Long? = null,
    startDelay: Long = 0,
    invisible: Boolean = false,
    onFinished: (() -> Unit)? = null
): ViewPropertyAnimator? {
    val animDuration = duration
        ?: this.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    if (this.visibility == View.GONE) return null

    this.alpha = 1f

    val onAnimationEnds: () -> Unit = {
        onFinished?.invoke()
        if (invisible) setInvisible() else setGone()
    }

    return animate()
        .setStartDelay(startDelay)
        .alpha(0f)
        .setDuration(animDuration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                onAnimationEnds.invoke()
            }

            override fun onAnimationEnd(animation: Animator) {
                onAnimationEnds.invoke()
            }
        })
}

/**
 * Both views animate together with the same delay and duration. The shown view's listener is
 * cleared so that one left behind by an earlier fade-out on the same animator cannot hide it when
 * this animation ends.
 */
fun View.crossFade(viewToHide: View, hideAsInvisible: Boolean, startDelay: Long) {
    val animationDuration =
        this.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    this.alpha = 0f
    this.visibility = View.VISIBLE

    this.animate()
        .alpha(1f)
        .setStartDelay(startDelay)
        .setDuration(animationDuration)
        .setListener(null)

    viewToHide.animate()
        .alpha(0f)
        .setStartDelay(startDelay)
        .setDuration(animationDuration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                if (hideAsInvisible) viewToHide.setInvisible() else viewToHide.setGone()
            }

            override fun onAnimationEnd(animation: Animator) {
                if (hideAsInvisible) viewToHide.setInvisible() else viewToHide.setGone()
            }
        })
}

fun View.showSnackbar(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    Snackbar.make(this, message, duration).show()
}

/**
 * Each call creates its own Throttler with the given delay, so the throttling state belongs to
 * this listener alone and starts fresh whenever the listener is set again.
 */
fun View.setDebouncedClickListener(delay: Long = 1_000L, action: (View) -> Unit) {
    val throttler = Throttler(delay)
    setOnClickListener { throttler.throttle {
        action.invoke(this)
    }}
}

/**
 * A null argument keeps the existing margin, and a view whose layout params are not
 * MarginLayoutParams is left unchanged.
 */
fun View.setMargins(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null
) {
    if (this.layoutParams is ViewGroup.MarginLayoutParams) {
        val params = this.layoutParams as ViewGroup.MarginLayoutParams
        left?.let { params.leftMargin = it.dpToPx }
        top?.let { params.topMargin = it.dpToPx }
        right?.let { params.rightMargin = it.dpToPx }
        bottom?.let { params.bottomMargin = it.dpToPx }
    }
}
