package ui.list

/**
 * Told once about each list item that came fully into view, with the key that identifies it.
 */
interface ItemVisibilityListener {
    fun onItemVisible(position: Int, key: String)
}
