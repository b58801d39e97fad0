/*
 * Shows a person as a round avatar: a photo loaded by Glide when there is a URL, or their initials
 * otherwise. Both child views fill the frame, and each render leaves exactly one of them visible.
 * An oval background gives the frame its colour and the outline the children are clipped to.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import com.bumptech.glide.Glide
import com.melvinia.beacon.internal.presentation.extensions.initials
import com.melvinia.beacon.ui.R

/**
 * A round avatar: the person's photo, or their initials on a plain disc.
 */
class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val initialsView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.hs_beacon_white))
    }

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    /**
     * The oval background serves as the disc behind the initials and as the view's outline.
     */
    init {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(context, R.color.hs_beacon_avatar_background))
        }
        addView(initialsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the initials, so the photo draws on top when both are present.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Clips the children to the background's oval, so a photo cannot spill past the circle.
        clipToOutline = true
    }

    /**
     * Shows the photo at [avatarUrl]; without one, the initials of [initials].
     */
    fun renderAvatarOrInitials(initials: String?, avatarUrl: String?) {
        // A null, empty or blank URL falls back to initials.
        if (avatarUrl.isNullOrBlank()) {
            renderInitials(initials)
        } else {
            initialsView.setGone()
            imageView.makeVisible()
            // Glide ties the load to this view, and circleCrop rounds the image itself as well.
            Glide.with(this).load(avatarUrl).circleCrop().into(imageView)
        }
    }

    fun renderInitials(name: String?) {
        imageView.setGone()
        // A null name is treated as an empty string before its initials are taken.
        initialsView.text = name.orEmpty().initials()
        initialsView.makeVisible()
    }
}
