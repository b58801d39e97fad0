/*
 * Toggles two optional shadow views from scroll state for either a RecyclerView or a
 * NestedScrollView. The top view shows once the start is scrolled past, and the bottom view shows
 * while more content lies below.
 */
package ui.list

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.beacon.ext.setVisibleOrGone

class ScrollShadowListener(private val topView: View? = null,
                           private val bottomView: View? = null) : androidx.recyclerview.widget.RecyclerView.OnScrollListener(),
        androidx.core.widget.NestedScrollView.OnScrollChangeListener {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
        // The cast above requires a LinearLayoutManager. The top shadow also shows when no item is
        // fully visible, since that position is -1, not 0.
        val firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
        topView?.setVisibleOrGone(firstCompletelyVisibleItem != 0)
        // A positive direction asks whether the list can still scroll towards its end.
        val canScrollVertically = recyclerView.canScrollVertically(1)
        bottomView?.setVisibleOrGone(canScrollVertically)
    }

    override fun onScrollChange(
            scrollView: androidx.core.widget.NestedScrollView, scrollX: Int,
            scrollY: Int, oldScrollX: Int, oldScrollY: Int
    ) {
        val contentView = scrollView.getChildAt(0)
        if (contentView != null) {
            val contentHeight = contentView.height
            val scrollRect = Rect()
            scrollView.getDrawingRect(scrollRect)
            if (topView != null) {
                val isScrolled = scrollRect.top != 0
                topView.setVisibleOrGone(isScrolled)
            }
            if (bottomView != null) {
                // The drawing rect spans the scrolled window, so its bottom is scrollY plus the
                // view height. Example: content 1000 tall, view 400 and scrollY 600 give a bottom
                // of 1000, which hides the shadow.
                val canScrollDown = scrollRect.bottom != contentHeight
                bottomView.setVisibleOrGone(canScrollDown)
            }
        }
    }
}
