/*
 * Derives the toolbar palette from the configured brand color. Setting primaryColor also
 * recomputes the darker shade and a readable text color, so the three values stay consistent. The
 * init block sets it once from the datastore config, or from a default resource color when the
 * config is not valid.
 */
package app.strings

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import app.beacon.ext.isLightColor
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.extensions.parseColor
import com.melvinia.beacon.ui.R

internal class ColorTheme(
	context: Context,
	datastore: BeaconDatastore
) : BeaconColors {

	/**
	 * These stay 0 only until init assigns primaryColor through its setter.
	 */
	private var _primaryColor: Int = 0
	private var _textColor: Int = 0
	private var _darkerColor: Int = 0

	private val darkTextColor = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark)
	private val lightTextColor = ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light)

	init {
		val config = datastore.configWithOverrides

		if (config.isValid()) {
			setColor(config.display.color.parseColor())
		} else {
			setColor(ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary))
		}
	}

	private fun pickTextColor(color: Int): Int =
		if (color.isLightColor()) darkTextColor else lightTextColor

	private fun darken(color: Int): Int {
		val red = Color.red(color)
		val green = Color.green(color)
		val blue = Color.blue(color)
		val alpha = Color.alpha(color)

		// Each RGB channel drops by 30 and is clamped at 0, with alpha unchanged; for example
		// (255, 20, 100) becomes (225, 0, 70).
		val coloursDarkenBy = 30

		return Color.argb(
			alpha,
			(red - coloursDarkenBy).takeIf { it >= 0 } ?: 0,
			(green - coloursDarkenBy).takeIf { it >= 0 } ?: 0,
			(blue - coloursDarkenBy).takeIf { it >= 0 } ?: 0
		)
	}

	override var primaryColor: Int
		get() = _primaryColor
		set(value) {
			this._primaryColor = value
			this._darkerColor = darken(value)
			this._textColor = pickTextColor(value)
		}

	override val textColor: Int
		get() = _textColor

	override val darkerColor: Int
		get() = _darkerColor
}
