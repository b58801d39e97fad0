/*
 * Smoothly scrolls a list to its newest item, which is position 0 in a reversed
 * LinearLayoutManager and the last position otherwise.
 */
package app.beacon.ext

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal fun RecyclerView.scrollToNewestMessage() {
    val layoutManager = layoutManager as? LinearLayoutManager
    layoutManager?.apply {
        val count = itemCount
        // An empty list, or a layout manager that is not a LinearLayoutManager, leaves the list
        // where it is; with 10 items and no reverse it scrolls to 9.
        if (count <= 0) return
        when {
            reverseLayout -> this@scrollToNewestMessage.smoothScrollToPosition(0)
            else -> this@scrollToNewestMessage.smoothScrollToPosition(count - 1)
        }
    }
}
