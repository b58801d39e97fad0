/*
 * Reports each completely visible item once per listener, keyed by a string from the subclass,
 * through onItemVisible on every scroll event.
 */
package ui.list

abstract class ImpressionTrackingListener(private val layoutManager: androidx.recyclerview.widget.LinearLayoutManager) : androidx.recyclerview.widget.RecyclerView.OnScrollListener(), ItemVisibilityListener  {

    private val reportedItems = mutableSetOf<String>()

    override fun onScrolled(view: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
        if (layoutManager.itemCount == 0) return

        // Both are NO_POSITION when no item is fully visible, and that single position is then
        // skipped below.
        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        val last = layoutManager.findLastCompletelyVisibleItemPosition()
        val lastItemInAdapter = layoutManager.itemCount -1

        (first..last).forEach { position ->
            // don't report impression if position is the last item
            if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION || position >= lastItemInAdapter) return@forEach

            if (!isItemTracked(position)) {
                val key = getItemKey(position)
                // Blank keys are neither reported nor remembered. add returns false for a key
                // already seen, so a key scrolled away and back is not reported again.
                if (key.isNotBlank()) {
                    if (reportedItems.add(key)) {
                        onItemVisible(position, key)
                    }
                }
            }
        }
    }

    abstract fun isItemTracked(position: Int): Boolean
    abstract fun getItemKey(position: Int): String
}
