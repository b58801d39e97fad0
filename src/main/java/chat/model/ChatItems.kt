package chat.model

import android.net.Uri
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.presentation.extensions.isImage
import java.io.Serializable

/**
 * The author of a chat item as the chat shows it.
 */
data class Agent(
    val id: Long?,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
) : Serializable {
    val name: String
        get() = displayName.orEmpty()

    val avatarUrl: String?
        get() = photo

    /**
     * Without a photo the avatar shows initials, and the name line shows above the bubble.
     */
    val useInitials: Boolean
        get() = photo.isNullOrBlank()

    fun isCustomer(): Boolean = type == AuthorType.customer
}

/**
 * One row of the chat transcript.
 */
interface MediaUi {
    fun id(): String
    fun type(): ChatEventType
    fun agent(): Agent
    fun status(): ChatEventStatus

    fun isPending(): Boolean =
        status() == ChatEventStatus.TO_UPLOAD || status() == ChatEventStatus.WAITING_CHAT_CREATION

    fun isSent(): Boolean = status() == ChatEventStatus.SENT

    fun isSameContentAs(other: MediaUi): Boolean = this == other
}

/**
 * A text message, a line item or the typing dots. [sameAsOlderAuthor] and [sameAsNewerAuthor]
 * tell whether the neighbouring rows come from the same author, which groups the bubbles.
 */
data class ChatEventUi(
    val id: String,
    val type: ChatEventType,
    val status: ChatEventStatus,
    val body: String,
    val createdAt: String,
    val sameAsNewerAuthor: Boolean,
    val sameAsOlderAuthor: Boolean,
    val isLineItem: Boolean,
    val authorUi: Agent,
    val isUpdatingATypingEvent: Boolean = false
) : MediaUi {
    val text: String
        get() = body

    val author: Agent
        get() = authorUi

    val hasPreviousMessage: Boolean
        get() = sameAsOlderAuthor

    val isMiddle: Boolean
        get() = sameAsOlderAuthor && sameAsNewerAuthor

    /**
     * A message followed by a line item sits right above it.
     */
    val isCompact: Boolean
        get() = isLineItem

    fun isNormalBubble(): Boolean = sameAsOlderAuthor

    override fun id() = id
    override fun type() = type
    override fun agent() = authorUi
    override fun status() = status
}

/**
 * A file or image sent in the chat, or an image an unfurled link points to.
 */
data class AttachmentChatItem(
    val id: String,
    val eventId: String,
    val status: ChatEventStatus,
    val authorUi: Agent,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnailUrl: String?,
    val showAvatar: Boolean,
    val sameAsNewerAuthor: Boolean = false,
    val localUri: Uri?,
    val attachmentStatus: ChatAttachmentStatus? = null,
    val isUnfurledMediaImage: Boolean
) : MediaUi {
    val author: Agent
        get() = authorUi

    val fileName: String
        get() = name

    val imageUrl: String
        get() = url

    val isGif: Boolean
        get() = mime == "image/gif"

    /**
     * Local-only items never reach the agent.
     */
    val isHidden: Boolean
        get() = status == ChatEventStatus.LOCAL_ONLY

    val hasPreviousMessage: Boolean
        get() = sameAsNewerAuthor

    val isMiddle: Boolean
        get() = sameAsNewerAuthor && showAvatar

    fun isImage(): Boolean = mime.isImage

    override fun id() = id
    override fun type() = ChatEventType.attachment
    override fun agent() = authorUi
    override fun status() = status
}

/**
 * The preview of a link: its title and description.
 */
data class CaptionChatItem(
    val id: String,
    val status: ChatEventStatus,
    val authorUi: Agent,
    val url: String,
    val type: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val mime: String,
    val html: String,
    val hasPreviousMessage: Boolean = false,
    val isMiddle: Boolean = false
) : MediaUi {
    override fun id() = id
    override fun type() = ChatEventType.unfurledMedia
    override fun agent() = authorUi
    override fun status() = status
}
