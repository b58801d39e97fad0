/*
 * Applies BeaconColors to widgets: primaryColor fills backgrounds, indicators and accents, and
 * textColor colors content drawn on them. Secondary and unselected text reuse textColor at alpha
 * 180 of 255, about 70% opacity.
 */
package app.beacon.ext

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.strings.BeaconColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.ui.R

internal fun ProgressBar.applyProgressTint(beaconColors: BeaconColors) {
    indeterminateTintList = ColorStateList.valueOf(beaconColors.primaryColor)
}

internal fun TextView.applySecondaryTextColor(beaconColors: BeaconColors) {
    // Only the alpha byte changes, so the hue stays; 0xFF000000 becomes 0xB4000000.
    setTextColor(ColorUtils.setAlphaComponent(beaconColors.textColor, 180))
}

internal fun RecyclerView.applyEdgeEffectColor(beaconColors: BeaconColors) {
    // The factory sets the primary color on each edge effect it creates, so glows built after this
    // call use it.
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            return EdgeEffect(view.context).apply {
                color = beaconColors.primaryColor
            }
        }
    }
}

internal fun View.applyBackgroundColor(beaconColors: BeaconColors) {
    setBackgroundColor(beaconColors.primaryColor)
}

internal fun ViewGroup.applyGroupBackgroundColor(beaconColors: BeaconColors) {
    setBackgroundColor(beaconColors.primaryColor)
}

internal fun TextView.applyPrimaryTextColor(beaconColors: BeaconColors) {
    setTextColor(beaconColors.textColor)
}

internal fun ImageView.applyImageTint(beaconColors: BeaconColors, forceNavDarkTint: Boolean = false) {
    // When forced, or when the primary color is light, the icon takes textColor and its background
    // is tinted primary, giving the icon a colored backdrop; otherwise the icon itself is tinted
    // primary.
    if (forceNavDarkTint || beaconColors.primaryColor.isLightColor()) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColors.textColor))
        background.tintDrawable(beaconColors.primaryColor)
    } else {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColors.primaryColor))
    }
}

internal fun Button.applyButtonColors(beaconColors: BeaconColors) {
    // ColorStateList uses the first state set that matches: enabled gets the theme colors, and the
    // negated attribute (not enabled) gets the fixed disabled colors.
    val states = arrayOf(
        intArrayOf(android.R.attr.state_enabled),
        intArrayOf(-android.R.attr.state_enabled)
    )

    val textColors = intArrayOf(
        beaconColors.textColor,
        ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_text)
    )
    setTextColor(ColorStateList(states, textColors))

    val backgroundColors = intArrayOf(
        beaconColors.primaryColor,
        ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg)
    )
    backgroundTintList = ColorStateList(states, backgroundColors)

    if (this is MaterialButton) {
        // MaterialButton icons are tinted with the text color so they match the label.
        iconTint = ColorStateList.valueOf(beaconColors.textColor)
    }
}

internal fun TabLayout.applyTabColors(beaconColors: BeaconColors) {
    setSelectedTabIndicatorColor(beaconColors.textColor)
    setBackgroundColor(beaconColors.primaryColor)
    // Unselected tabs use textColor at alpha 180 and the selected tab uses it at full opacity.
    setTabTextColors(ColorUtils.setAlphaComponent(beaconColors.textColor, 180), beaconColors.textColor)
}
