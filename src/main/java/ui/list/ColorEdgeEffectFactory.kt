/*
 * Supplies RecyclerView overscroll effects. Only bottom overscroll gets a visible glow tinted with
 * the edge color. Every other direction gets an effect that draws nothing, reports color 0 and
 * asks for no further frame.
 */
package ui.list

import android.content.Context
import android.graphics.Canvas
import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView
import app.strings.BeaconColors

internal class ColorEdgeEffectFactory(private val colors: BeaconColors) : androidx.recyclerview.widget.RecyclerView.EdgeEffectFactory() {

    class SilentEdgeEffect(context: Context) : EdgeEffect(context) {
        override fun draw(canvas: Canvas?): Boolean {
            return false
        }
        override fun getColor(): Int {
            return 0
        }
    }

    override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
        if (direction == RecyclerView.EdgeEffectFactory.DIRECTION_BOTTOM) {
            return EdgeEffect(view.context).apply {
                color = colors.edgeColor()
            }
        }
        return SilentEdgeEffect(view.context)
    }
}
