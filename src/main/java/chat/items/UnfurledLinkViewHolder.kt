/*
 * Fills an unfurled link preview's title and description into views looked up by id, then adjusts
 * the root container according to whether the item has a previous message.
 */
package chat.items

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chat.model.CaptionChatItem
import com.melvinia.beacon.ui.R

class UnfurledLinkViewHolder(
    view: View,
) : BaseChatViewHolder(view) {

    /**
     * Looked up once when the holder is created rather than on each bind, so rebinding only sets
     * text.
     */
    private val titleView: TextView = view.findViewById(R.id.chatItemUnfurledTitle)

    private val descriptionView: TextView = view.findViewById(R.id.chatItemUnfurledDescription)

    private val rootContainer: ViewGroup = view.findViewById(R.id.chatItemRootContainer)

    fun bind(event: CaptionChatItem) {
        titleView.text = event.title
        descriptionView.text = event.description

        setupViewDependingOnPreviousMessage(rootContainer, isNormalBubble = event.hasPreviousMessage)
    }
}
