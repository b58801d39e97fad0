/*
 * Holds a conversation's subject, thread info and messages for display, with flags for a draft,
 * more threads and linked article ids.
 */
package app.model

import com.melvinia.beacon.internal.domain.model.ThreadInfo

data class ConversationUi(
    val subject: String,
    val threadInfo: ThreadInfo,
    val threads: List<BeaconThreadUi>,
    val hasDraft: Boolean,
    val hasMoreThreads: Boolean,
    val linkedArticleIds: Map<String, Boolean>
)
