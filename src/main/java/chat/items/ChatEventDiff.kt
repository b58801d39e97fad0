package chat.items

import androidx.recyclerview.widget.DiffUtil
import chat.model.MediaUi

/**
 * [ListAdapter] is async, so it needs to be able to compare chat events in order to avoid unnecessary processing
 * and redraws. We need this to calculate the minimal changes each time the list received new data
 */
internal object ChatEventDiff {

    /**
     * areItemsTheSame is checked first; areContentsTheSame only runs for pairs it matched.
     */
    val callback = object : DiffUtil.ItemCallback<MediaUi>() {

        // Check if the view should be drawn again
        override fun areContentsTheSame(oldEvent: MediaUi, newEvent: MediaUi): Boolean {
            return oldEvent.isSameContentAs(newEvent)
        }

        override fun areItemsTheSame(oldChatEventUi: MediaUi, newChatEventUi: MediaUi): Boolean {
            // A pending item and a sent item match even when their ids differ, so a sent message
            // replaces its pending row instead of adding a new row.
            return oldChatEventUi.id() == newChatEventUi.id() ||
                oldChatEventUi.isPending() && newChatEventUi.isSent()
        }
    }

}
