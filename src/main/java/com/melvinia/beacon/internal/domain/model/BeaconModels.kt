/*
 * Models the Beacon exchanges with its backend: agents, tokens, contact-form custom fields,
 * customer status, conversations with their threads and attachments, and request bodies. Most
 * response fields have defaults so a partial payload still parses. TimelineEvent records what the
 * visitor did and turns it into the string maps sent with a new conversation or chat. CustomField
 * checks whether a prefilled value fits the field before it is used.
 */
package com.melvinia.beacon.internal.domain.model

import android.os.Parcelable
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.core.model.PagingApi
import com.squareup.moshi.Json
import kotlinx.parcelize.Parcelize

data class BeaconAgent(val name: String?, val initials: String, val image: String?)

data class AgentsApi(val items: List<BeaconAgent> = emptyList())

data class TokenApi(val token: String)

@Suppress("EnumEntryName")
enum class CustomFieldType { singleline, multiline, dropdown, date, number }

data class CustomFieldOption(val id: Int, val label: String)

/**
 * A field of the contact form; hidden fields are prefilled and get no view.
 */
data class CustomField(
    val id: Int,
    val required: Boolean = false,
    val type: CustomFieldType = CustomFieldType.singleline,
    val name: String = "",
    val options: List<CustomFieldOption> = emptyList()
) {
    /**
     * Declared in the body rather than the constructor, so it is left out of the data class's
     * equals, hashCode and copy. A copied field starts visible again.
     */
    var isHidden: Boolean = false

    /**
     * True when [values] holds a non-blank value for this field that it can take: for a dropdown,
     * one of its option ids.
     */
    fun isValidPrefilledValue(values: Map<Int, String>): Boolean {
        val value = values[id]
        return when {
            value.isNullOrBlank() -> false
            type == CustomFieldType.dropdown -> options.any { it.id.toString() == value }
            else -> true
        }
    }
}

data class CustomFieldApi(val items: List<CustomField> = emptyList())

/**
 * The value a popup custom field holds until one is selected.
 */
val emptyCustomFieldValue = CustomFieldValue(-1, "")

enum class CustomerStatus {
    CREATED, UPDATED, NOT_FOUND;

    /**
     * CREATED and UPDATED both mean the customer exists.
     */
    fun customerExists(): Boolean = this != NOT_FOUND
}

data class ArticleFeedbackBodyApi(val feedbackRating: ArticleFeedbackRatingApi) {
    enum class ArticleFeedbackRatingApi { POSITIVE, NEGATIVE }
}

/**
 * Something the visitor did before writing in, sent with the new conversation.
 */
sealed class TimelineEvent {
    data class ArticleViewed(val articleApp: String, val articleUrl: String) : TimelineEvent()
    data class Search(val term: String) : TimelineEvent()
    /**
     * A class, not an object, so two instances are never equal.
     */
    class ChatStarted : TimelineEvent()

    companion object {
        /**
         * An article view sends its articleApp under the "title" key. Order follows the input
         * list, and an empty list gives an empty list.
         */
        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<Map<String, String>> =
            events.map {
                when (it) {
                    is ArticleViewed -> mapOf("type" to "article", "title" to it.articleApp, "url" to it.articleUrl)
                    is Search -> mapOf("type" to "search", "term" to it.term)
                    is ChatStarted -> mapOf("type" to "chat")
                }
            }
    }
}

data class ConversationBody(
    val name: String,
    val subject: String,
    val message: String,
    val tags: List<String>,
    val attachmentIds: List<String>,
    val timeline: List<Map<String, String>>,
    val custom: Map<String, String>
)

data class ConversationReplyBody(val text: String, val attachments: List<String>)

/**
 * Property names follow the JSON keys, hence job_title.
 */
@Suppress("ConstructorParameterNaming")
data class CustomerBody(
    val name: String?,
    val company: String?,
    val job_title: String?,
    val avatar: String?,
    val attributes: Map<String, String>
)

data class CustomerResponseApi(val status: CustomerStatus)

data class ConversationParticipant(val name: String, val initials: String, val image: String?)

data class PreviousMessageCreatedBy(
    val type: String,
    val name: String? = null,
    val initials: String? = null,
    val image: String? = null
) {
    /**
     * A thread counts as the visitor's own when its creator type is "customer" or "self".
     */
    val isSelf: Boolean
        get() = type == "customer" || type == "self"
}

data class ConversationThreadPreviewApi(
    val preview: String? = null,
    val createdAt: String = "",
    val createdBy: PreviousMessageCreatedBy? = null,
    val customerViewed: Boolean? = null
)

/**
 * The JSON key "participants" is read into agents.
 */
data class ConversationPreviewApi(
    val id: String,
    val threadCount: Int = 0,
    val subject: String? = null,
    val firstThread: ConversationThreadPreviewApi? = null,
    val lastThread: ConversationThreadPreviewApi? = null,
    @Json(name = "participants") val agents: List<ConversationParticipant> = emptyList()
)

data class BeaconConversationsApi(
    val items: List<ConversationPreviewApi> = emptyList(),
    val paging: PagingApi = PagingApi()
)

data class BeaconConversationsCountApi(val count: Int = 0)

/**
 * Parcelable so attachments can be passed in Bundles and Intents.
 */
@Parcelize
data class BeaconAttachment(
    val id: String,
    val filename: String = "",
    val mimeType: String? = null,
    val createdAt: String? = null
) : Parcelable

data class ConversationThreadApi(
    val id: String,
    val createdAt: String = "",
    val body: String = "",
    val createdBy: PreviousMessageCreatedBy? = null,
    val customerViewed: Boolean = false,
    val attachments: List<BeaconAttachment> = emptyList()
)

data class ConversationThreadsApi(
    val items: List<ConversationThreadApi> = emptyList(),
    val paging: PagingApi = PagingApi()
)

data class ConversationApi(
    val id: String,
    val subject: String? = null,
    val participants: List<ConversationParticipant> = emptyList(),
    val threads: ConversationThreadsApi = ConversationThreadsApi()
)

/**
 * Where a conversation stands, shown above its threads.
 */
data class ThreadInfo(val conversationId: String, val threadCount: Int)
