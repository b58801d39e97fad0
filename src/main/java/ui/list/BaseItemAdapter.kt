/*
 * Adapts a mutable list of untyped items to a RecyclerView, optionally followed by one trailing
 * slot shown as a loading spinner or a subclass footer. Two flags decide whether the slot exists
 * and what it shows. Counting, typing, binding and creating all read those flags, and the
 * state-changing methods update them before sending the matching notify call. Koin supplies the
 * colors that tint the spinner.
 */
package ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import app.beacon.ext.applyProgressTint
import app.koin.KoinAware
import app.strings.BeaconColors
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal abstract class BaseItemAdapter(private val itemClick: (Any?) -> Unit = {},
                                        private val footerEnabled: Boolean = false) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>(), KoinAware {
    // Holds only real items; the trailing slot is not stored, so positions below items.size are
    // list indices.
    private val items: MutableList<Any?> = mutableListOf()
    private var footerVisible = false
    private var loadingVisible = false

    abstract val itemType: Int
    abstract val footerType: Int
    // Position of the trailing slot when it is shown; -1 for an empty adapter.
    private val lastIndex: Int
        get() = this.itemCount - 1

    private val isLoadingVisible: Boolean
        get() = this.loadingVisible

    private val beaconColors by inject<BeaconColors>()
    val colors: BeaconColors
        get() = beaconColors

    // Both flags set still add only one row, since they share the single slot. Example: 4 items
    // with loading shown gives 5.
    override fun getItemCount(): Int =
            items.size +
                    when {
                        isLoadingVisible -> 1
                        footerVisible -> 1
                        else -> 0
                    }


    override fun getItemViewType(position: Int): Int =
            if (isLoadingVisible && position == lastIndex) {
                // Loading is checked first, so when both flags are set the slot shows the spinner;
                // the loading layout id doubles as its view type.
                R.layout.hs_beacon_item_list_loading_more
            } else if (footerVisible && position == lastIndex && footerType != 0) {
                footerType
            } else {
                itemType
            }

    fun showFooter() {
        // Taken before the flag changes. An existing slot is redrawn; otherwise lastIndex, read
        // after the change, is the new row's position.
        val hadExtraRow = isLoadingVisible || footerVisible
        footerVisible = true
        if (hadExtraRow) notifyItemChanged(lastIndex) else notifyItemInserted(lastIndex)
    }

    fun showLoading() {
        val hadExtraRow = isLoadingVisible || footerVisible
        loadingVisible = true
        if (hadExtraRow) notifyItemChanged(lastIndex) else notifyItemInserted(lastIndex)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // The loading layout id is the only type left for the else branch; each cast relies on
        // onCreateViewHolder mapping types the same way.
        when (getItemViewType(position)) {
            itemType -> {
                val item = getItem(position)
                (holder as BaseItemViewHolder).bind(item, itemClick)
            }
            footerType -> {
                (holder as BaseFooterViewHolder).bind()
            }
            else -> {
                (holder as LoadingViewHolder).bind()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            itemType -> createItemViewHolder(parent)
            footerType -> createFooterViewHolder(parent)
            else -> LoadingViewHolder(
                    inflater.inflate(R.layout.hs_beacon_item_list_loading_more, parent, false), colors)
        }
    }

    fun setFooterVisible(visible: Boolean) {
        // Read before the flags change so hiding removes the old last position, while the insert
        // path re-reads lastIndex once the footer counts. Example: with 5 items and no slot,
        // showing inserts at 5.
        val last = lastIndex
        val hadExtraRow = isLoadingVisible || footerVisible
        if (visible) {
            // When an extra row is already shown, showing the footer turns it into the footer in
            // place, so it is a change rather than an insert.
            loadingVisible = false
            footerVisible = true
            if (hadExtraRow) notifyItemChanged(last) else notifyItemInserted(lastIndex)
        } else {
            loadingVisible = false
            footerVisible = false
            if (hadExtraRow) notifyItemRemoved(last)
        }
    }

    abstract fun createItemViewHolder(parent: ViewGroup): BaseItemViewHolder
    private fun getItem(position: Int) = items[position]

    abstract fun createFooterViewHolder(parent: ViewGroup): BaseFooterViewHolder

    fun appendItems(moreResults: List<Any?>) {
        val before = this.itemCount
        items.addAll(moreResults)

        // Fewer than two rows before the append, such as an empty list or a lone item, gets a full
        // refresh instead of a range insert.
        if (before - 1 < 1) {
            notifyDataSetChanged()
        } else {
            // The range starts after the previous item count; any loading or footer row stays
            // after it.
            notifyItemRangeInserted(items.size - moreResults.size, moreResults.size)
        }
    }

    fun clear() {
        items.clear()
        loadingVisible = false
        footerVisible = false
        notifyDataSetChanged()
    }

    abstract class BaseItemViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: Any?, itemClick: (Any?) -> Unit)
    }

    abstract class BaseFooterViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)  {
        abstract fun bind()
    }

    class LoadingViewHolder(view: View, private val beaconColors: BeaconColors) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        /**
         * The loading layout must contain a ProgressBar with this id.
         */
        private val progressBar: ProgressBar = itemView.findViewById(R.id.beacon_list_loading)

        fun bind() {
            progressBar.isIndeterminate = true
            progressBar.applyProgressTint(beaconColors)
        }
    }


}
