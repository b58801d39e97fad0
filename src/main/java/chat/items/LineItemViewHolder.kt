/*
 * Shows a chat event's text in the link-text layout's single text view and changes nothing else
 * about the row.
 */
package chat.items

import android.view.View
import chat.model.ChatEventUi
import app.ui.binding.LinkTextBinding

class LineItemViewHolder(
    private val containerView: View,
) : BaseChatViewHolder(containerView) {

    private val binding = LinkTextBinding.bind(containerView)

    fun bind(event: ChatEventUi) {
        binding.text.text = event.text
    }
}
