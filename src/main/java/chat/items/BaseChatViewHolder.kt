package chat.items

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.beacon.ext.pxToDp
import app.beacon.ext.setMargins

/**
 * Shared spacing for chat bubbles: consecutive grouped items sit closer together than the first
 * item of a group.
 */
abstract class BaseChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Adjusts the bubble's margins depending on its position in the feed: if [isGrouped] is true, a compact
     * margin is used and [onGrouped] is run - if false, the default margin is used and [onNotGrouped] is run.
     */
    fun setupViewDependingOnPreviousMessage(
        container: ViewGroup,
        isNormalBubble: Boolean,
        bindNormalBubble: (() -> Unit)? = null,
        bindTransparentBubble: (() -> Unit)? = null
    ) {
        if (isNormalBubble) {
            // The margin is set on both branches because a recycled holder still has the margin
            // from its last item.
            container.setMargins(top = paddingCompact, bottom = paddingCompact)
            bindNormalBubble?.invoke()
        } else {
            container.setMargins(top = paddingDefault, bottom = paddingDefault)
            bindTransparentBubble?.invoke()
        }
    }

    companion object {
        /**
         * Computed once per process in the companion object, so every holder uses the same two
         * margins.
         */
        private val paddingDefault = 16.pxToDp
        private val paddingCompact = 6.pxToDp
    }

}
