/*
 * Binds conversation previews into list rows. The adapter inflates one row layout per item and
 * reports clicks as ConversationPreviewApi. Each ConversationViewHolder fills its row through a
 * fixed sequence of bind steps. Several of those steps set the visibility of the same views, the
 * received label and the unread dot. Later steps therefore override earlier ones, and the call
 * order in bind decides what the row finally shows.
 */
package conversations

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.beacon.ext.gone
import app.beacon.ext.setDebouncedClickListener
import app.beacon.ext.visible
import app.beacon.ext.visibleOrGone
import app.strings.LocalizedStrings
import app.ui.binding.ConversationItemBinding
import ui.list.BaseListAdapter
import com.melvinia.beacon.internal.data.extensions.relativeTime
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadPreviewApi
import com.melvinia.beacon.internal.domain.model.PreviousMessageCreatedBy
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.ui.R
import model.AgentsUi
import model.toAgentUi

/**
 * The click callback handed to BaseListAdapter casts every clicked item to ConversationPreviewApi,
 * so only that type may be submitted to this adapter.
 */
internal class ConversationListAdapter(
    itemClick: (ConversationPreviewApi) -> Unit,
    private val stringResolver: LocalizedStrings
) : BaseListAdapter(
    ConversationDiffCallback,
    { itemClick(it as ConversationPreviewApi) }
) {

    override fun createItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ConversationViewHolder {
        // attachToRoot is false because the list attaches the row itself; the parent is still
        // passed so the row gets layout params from it.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_conversations, parent, false)
        return ConversationViewHolder(view, stringResolver)
    }

    internal class ConversationViewHolder(
        private val containerView: View,
        private val stringResolver: LocalizedStrings
    ) : BaseListAdapter.ItemViewHolder(containerView) {

        /**
         * Created once per holder and reused on every bind, since the list recycles holders across
         * different items.
         */
        private val binding = ConversationItemBinding.bind(this.containerView)

        init {

            // Configured once here rather than in bind because the config does not depend on the
            // item.
            binding.agents.apply {
                setConfig(
                    AgentsView.Config.SimpleMode(
                        R.dimen.hs_beacon_conversations_participants_size,
                        0.2f
                    )
                )
            }
        }

        override fun bind(
            item: Any?,
            clickStream: (Any?) -> Unit
        ) {
            // Unchecked cast: an item of any other type throws ClassCastException here.
            item as ConversationPreviewApi
            // Order matters. bindLastThread hides itemReceived, then bindFirstThread sets its
            // final visibility. bindThreadCount hides unreadIndicator when there is no last
            // thread, and bindUnreadIndicator runs after it.
            bindHeader()
            bindSubject(item)
            bindLastThread(item)
            bindThreadCount(item)
            bindAgents(item)
            bindFirstThread(item)
            bindUnreadIndicator(item)

            // Reset on every bind so that a recycled row reports the item it currently shows.
            binding.itemRoot.setDebouncedClickListener { clickStream(item) }
        }

        private fun bindHeader() {
            // The header text is the same for every row; only its visibility varies per item.
            binding.itemReceived.text =
                "${stringResolver.getReceivedText()}. ${stringResolver.getWaitingForAnAnswer()}"
            binding.lastUpdatedLabel.text = stringResolver.lastUpdated()
        }

        private fun bindSubject(item: ConversationPreviewApi) {
            binding.subject.text = when {
                // A null or blank subject falls back to the first thread's preview converted from
                // HTML, and then to an empty string.
                !item.subject.isNullOrBlank() -> item.subject
                else -> item.firstThread?.preview?.fromHtml() ?: ""
            }
        }

        private fun bindFirstThread(item: ConversationPreviewApi) {
            when {
                // If the first thread has no known author, the received label is hidden whatever
                // the last thread says.
                item.firstThread?.createdBy != null -> bindCreatedBy(item.firstThread?.createdBy!!, item)
                else -> binding.itemReceived.gone()
            }
        }

        private fun bindAgents(item: ConversationPreviewApi) {
            binding.agents.renderAgents(
                participants = AgentsUi(item.agents.map { it.toAgentUi() }),
                showTitle = true
            )
        }

        private fun bindReceivedStatus(item: ConversationPreviewApi) {
            val lastCreatedBy = item.lastThread?.createdBy
            // A missing author on the last thread counts as self, so the label stays visible.
            if (lastCreatedBy?.isSelf ?: true) {
                binding.itemReceived.visibleOrGone(true)
            } else {
                binding.itemReceived.visibleOrGone(false)
            }
        }

        private fun bindCreatedBy(
            firstCreatedBy: PreviousMessageCreatedBy,
            item: ConversationPreviewApi
        ) {

            // Example: if the first and last threads are both by self, or there is no last thread,
            // the label shows. If the last thread is by someone else, or the first thread is not
            // by self, it is hidden.
            if (firstCreatedBy.isSelf) {
                if (item.lastThread == null) {
                    binding.itemReceived.visible()
                } else {
                    bindReceivedStatus(item)
                }
            } else {
                binding.itemReceived.gone()
            }
        }

        private fun bindLastThread(item: ConversationPreviewApi) {
            if (item.lastThread != null) {
                // A local copy, so the rest of the block works on a non-null value.
                val lastThread = item.lastThread!!
                binding.itemReceived.gone()
                binding.lastThread.visible()
                binding.infoLayout.visible()
                bindPreview(lastThread)
                // Relative time, with stringResolver.justNow passed for very recent times; the
                // leading space separates the date from lastUpdatedLabel.
                binding.lastUpdatedDate.text =
                    " ${lastThread.createdAt.relativeTime(stringResolver.justNow)}"
            } else {
                binding.infoLayout.gone()
                binding.lastThread.gone()
            }
        }

        private fun bindPreview(thread: ConversationThreadPreviewApi) {
            // Replies by self or with no author hide the preview. Only others' previews are shown,
            // as raw text without fromHtml.
            val isSelf = thread.createdBy?.isSelf ?: true
            if (isSelf) {
                binding.lastThread.gone()
            } else {
                binding.lastThread.text = thread.preview
                binding.lastThread.visible()
            }
        }

        private fun bindThreadCount(item: ConversationPreviewApi) {
            if (item.lastThread != null) {
                // The count is only shown when a last thread exists.
                binding.totalThreads.text = item.threadCount.toString()
                binding.totalThreads.visible()
            } else {
                binding.totalThreads.gone()
                binding.unreadIndicator.gone()
            }
        }

        private fun bindUnreadIndicator(item: ConversationPreviewApi) {
            val isSelf = item.lastThread?.createdBy?.isSelf ?: true
            if (isSelf) {
                binding.unreadIndicator.gone()
            } else {
                // Example: an agent's last reply with customerViewed false shows the dot; true or
                // null hides it.
                binding.unreadIndicator.visibleOrGone(item.lastThread?.customerViewed == false)
            }
        }
    }
}
