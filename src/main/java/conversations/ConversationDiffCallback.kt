package conversations

import androidx.recyclerview.widget.DiffUtil
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

/**
 * Conversations are the same row when their ids match, and unchanged when all their fields do.
 */
internal object ConversationDiffCallback : DiffUtil.ItemCallback<Any?>() {

    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
        if (oldItem is ConversationPreviewApi && newItem is ConversationPreviewApi) {
            oldItem.id == newItem.id
        } else {
            oldItem == newItem
        }

    @Suppress("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem == newItem
}
