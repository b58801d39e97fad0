/*
 * Builds a RecyclerView adapter on ListAdapter, whose currentList holds the items and is diffed
 * with the given callback, and can add a footer row and a loading row after them. Two flags decide
 * which of those rows exist. Counting and typing derive positions from the flags, and binding and
 * creating dispatch on the resulting type. Appends and clears go through submitList, while the
 * trailing rows are announced with direct notify calls.
 */
package ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.beacon.ext.applyProgressTint
import app.koin.KoinAware
import app.strings.BeaconColors
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal abstract class BaseListAdapter(
    diffCallback: DiffUtil.ItemCallback<Any?>,
    private val itemClick: (Any?) -> Unit = {}
) : ListAdapter<Any?, androidx.recyclerview.widget.RecyclerView.ViewHolder>(diffCallback), KoinAware {
    private var loadingVisible = false
    private var footerVisible = false
    // Serves both as the loading row's view type and as the layout it inflates, so an override
    // must be a layout resource id.
    open val loadingLayout: Int
        get() = R.layout.hs_beacon_item_list_loading_more

    open fun getItemType(position: Int) = -200
    // -100 means no footer: while it is returned, getItemViewType never yields a footer type.
    open fun getFooterType() = -100

    private val lastIndex: Int
        get() = this.itemCount - 1

    private val beaconColors by inject<BeaconColors>()
    val colors: BeaconColors
        get() = beaconColors

    val items: List<Any?>
        get() = currentList

    // Unlike BaseItemAdapter, loading and footer each add a row, so both may be shown at once: the
    // footer right after the items and the loading row last.
    override fun getItemCount(): Int =
            items.size +
                    (if (loadingVisible) 1 else 0) +
                    (if (footerVisible) 1 else 0)


    override fun getItemViewType(position: Int): Int =
            if (loadingVisible && position == lastIndex) {
                loadingLayout
            } else if (footerVisible && position == items.size && getFooterType() != -100) {
                getFooterType()
            } else {
                getItemType(position)
            }

    fun showLoading() {
        loadingVisible = true
        // lastIndex is read after the flag is set, so it is the new row's position.
        notifyItemInserted(lastIndex)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        when (type) {
            getFooterType() -> {
                (holder as PlaceholderViewHolder).bind()
            }
            loadingLayout -> {
                (holder as LoadingListViewHolder).bind()
            }
            else -> {
                (holder as ItemViewHolder).bind(getItem(position), itemClick)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            getFooterType() -> createFooterViewHolder(parent)
            loadingLayout ->
                LoadingListViewHolder(
                        inflater.inflate(viewType, parent, false), colors)
            else -> createItemViewHolder(parent, viewType)
        }
    }

    // With visible true, the last row is redrawn as a footer in place; otherwise it is removed and
    // both flags are cleared. Example: with 8 items and loading shown, true turns position 8 into
    // the footer and false removes it.
    fun hideLoadingMore(visible: Boolean = false) {
        val last = lastIndex
        if (visible) {
            loadingVisible = false
            footerVisible = true
            notifyItemChanged(last)
        } else {
            footerVisible = false
            loadingVisible = false
            notifyItemRemoved(last)
        }
    }


    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder

    open fun createFooterViewHolder(parent: ViewGroup): PlaceholderViewHolder {
        // Inflates the footer type as a layout, so overriding getFooterType alone requires a
        // layout resource id.
        val itemView = LayoutInflater.from(parent.context).inflate(getFooterType(), parent, false)
        return PlaceholderViewHolder(itemView)
    }

    open class PlaceholderViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        open fun bind() {
        }
    }

    fun getItemOrNull(position: Int): Any? {
        // Footer and loading positions fall outside currentList and give null.
        if (position in 0 until currentList.size) {
            return currentList[position]
        }
        return null

    }

    fun appendItems(moreResults: List<Any?>) {
        // currentList is read-only, so a copy is extended; submitList diffs it against the old
        // list and applies the change asynchronously.
        val items = currentList.toMutableList()
        items.addAll(moreResults)
        submitList(items)
    }

    open fun clear() {
        // Submitting null empties the list; the loading and footer rows left are then removed too.
        submitList(null)
        val extraRows = itemCount
        loadingVisible = false
        footerVisible = false
        // Example: with footer and loading both shown, extraRows is 2 and positions 0 and 1 are
        // removed.
        notifyItemRangeRemoved(0, extraRows)
    }

    abstract class ItemViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: Any?, itemClick: (Any?) -> Unit)
    }

    class LoadingListViewHolder(view: View, private val colors: BeaconColors) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        private val progressBar: ProgressBar = itemView.findViewById(R.id.beacon_list_loading)

        fun bind() {
            progressBar.isIndeterminate = true
            progressBar.applyProgressTint(colors)
        }
    }
}
