/*
 * Small views for the Beacon screens. They include a centred spinner, frames that inflate their
 * layouts through view binding, a vertical form container, and a pager that ignores swipes.
 * GlideImageGetter lets HTML text show remote images: it hands Html an empty drawable at once.
 * When Glide delivers the image, it sizes that drawable to the text width and reassigns the text
 * to redraw.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.ui.binding.DataViewBinding
import app.ui.binding.EmailPromptBinding
import app.ui.binding.EndedBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.common.extensions.layoutInflater

/**
 * A centred spinner shown while something loads.
 */
class BeaconLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        // A wrap-content spinner centred in the frame.
        addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}

/**
 * A list with its loading and error states (layout hs_beacon_view_data_view).
 */
class BeaconDataView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Inflated with this frame as the parent; the binding gives access to the list, loading and
     * error views.
     */
    val binding: DataViewBinding = DataViewBinding.inflate(layoutInflater, this)
}

/**
 * Asks for the visitor's email before showing their conversations (hs_beacon_view_email_prompt).
 */
class EmailPromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * The third argument, true, attaches the inflated layout to this frame.
     */
    val binding: EmailPromptBinding = EmailPromptBinding.inflate(layoutInflater, this, true)
}

/**
 * What follows a message sent or a chat ended (hs_beacon_view_ended).
 */
class EndedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    val binding: EndedBinding = EndedBinding.inflate(layoutInflater, this, true)
}

/**
 * The contact form's fields, stacked.
 */
class MessageFormView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        orientation = VERTICAL
    }
}

/**
 * A pager that changes page only when told to, never on a swipe.
 */
class StaticViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {
    /**
     * Returning false here and in onTouchEvent means the pager never takes a touch, so only code
     * that sets the current item changes the page.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = false
}

/**
 * Loads the images of HTML text with Glide and redraws the text when each arrives.
 */
class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {

    /**
     * Html calls this synchronously, so it returns a placeholder at once and fills it in when
     * Glide finishes.
     */
    override fun getDrawable(source: String): Drawable {
        val holder = UrlDrawable()
        Glide.with(textView).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // Before layout the view width is 0, so the image's own width is used instead.
                val width = textView.width.takeIf { it > 0 } ?: resource.intrinsicWidth
                // Keeps the aspect ratio; for example, a 200x100 image in a 400px-wide view gets
                // height 200. The coerceAtLeast(1) guard avoids dividing by zero or by a negative
                // intrinsic width.
                val height = resource.intrinsicHeight * width / resource.intrinsicWidth.coerceAtLeast(1)
                resource.setBounds(0, 0, width, height)
                // The span reserves space from the placeholder's bounds, so they must match the
                // image.
                holder.setBounds(0, 0, width, height)
                holder.drawable = resource
                // Setting the same text again makes the TextView lay out its spans again and draw
                // the loaded image.
                textView.text = textView.text
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        })
        return holder
    }

    /**
     * Draws nothing until drawable is set, then draws it within the bounds set above.
     */
    private class UrlDrawable : android.graphics.drawable.BitmapDrawable() {
        var drawable: Drawable? = null

        override fun draw(canvas: android.graphics.Canvas) {
            drawable?.draw(canvas)
        }
    }
}
