/*
 * Actions for a conversation thread view: loading a conversation, paging its threads, following
 * links, downloading an attachment, marking a thread read, and a show-more click.
 */
package app.home.mvi

import app.common.Action
import com.melvinia.beacon.internal.domain.model.BeaconAttachment

sealed class ThreadAction : Action {

    data class GetConversation(val conversationId: String) : ThreadAction()

    data class LinkClicked(val url: String, val linkedArticleUrls: Map<String, String>) :
        ThreadAction()

    /**
     * Pairs the attachment with the id of the conversation it belongs to.
     */
    data class DownloadThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment
    ) : ThreadAction()

    data class ThreadRead(val threadId: String) : ThreadAction()

    data class GetMoreConversationThreads(val conversationId: String, val page: Int) :
        ThreadAction()

    data object ShowMoreClicked : ThreadAction()

}
