/*
 * Asks for the next page when scrolling brings the last visible position within three rows of the
 * end, then stays quiet until onLoadFinished; disable, setLoadMoreEnabled and resetAndEnable gate
 * this.
 */
package ui.list

abstract class EndlessScrollListener(private val layoutManager: androidx.recyclerview.widget.LinearLayoutManager) : androidx.recyclerview.widget.RecyclerView.OnScrollListener()  {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private val visibleThreshold = 3

    private val startPage = 1
    /**
     * Starts at 0 so the first request is page 1; resetAndEnable sets it to startPage, making the
     * next request page 2.
     */
    private var page = 0
    private var previousTotal = 0
    private var loading = false
    private var loadMoreEnabled = true
    private var listening = true

    fun setLoadMoreEnabled(loadMoreEnabled: Boolean) {
        this.loadMoreEnabled = loadMoreEnabled
    }

    fun disable() {
        // Only resetAndEnable sets listening back, so setLoadMoreEnabled(true) alone does not
        // resume.
        listening = false
        loading = false
        loadMoreEnabled = false
    }

    fun resetAndEnable() {
        this.page = startPage
        this.previousTotal = 0
        this.listening = true
        this.loading = false
        this.loadMoreEnabled = true
    }

    override fun onScrolled(view: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
        if (!listening || !loadMoreEnabled || loading) {
            return
        }

        if (view.adapter == null) return

        val adapterItemCount = view.adapter!!.itemCount
        val totalItemCount = layoutManager.itemCount
        val lastVisible = layoutManager.findLastVisibleItemPosition()

        // End has been reached
        if (lastVisible + visibleThreshold > totalItemCount &&
                adapterItemCount > visibleThreshold) {
            onLoadMore(++page, totalItemCount, view)
            // Set after the callback returns, so onLoadFinished must be called later to clear it.
            loading = true
        }
    }

    fun onLoadFinished() {
        loading = false
    }

    abstract fun onLoadMore(pageNumber: Int, totalItemsCount: Int, view: androidx.recyclerview.widget.RecyclerView)
}
