/*
 * Wire models for the chat server and the client interface that exchanges them, plus the failure
 * type and handler for those calls. Events travel as ChatEventApi, and chats as ChatEnvelopeApi.
 * The Retrofit client in this package turns HTTP failures into ChatApiThrowable with the status
 * code. ChatErrorHandler then sends a 404 to its onChatMissing callback and logs every other
 * error.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.TimelineEvent

@Suppress("EnumEntryName")
enum class AuthorType { customer, user, system }

@Suppress("EnumEntryName")
enum class ChatEventType { message, attachment, lineItem, unfurledMedia, isTypingMessage }

/**
 * Where a chat event stands between this device and the chat server.
 */
enum class ChatEventStatus { SUBJECT, LOCAL_ONLY, WAITING_CHAT_CREATION, TO_UPLOAD, SENT, RECEIVED, FAILED }

enum class ChatAttachmentStatus { Uploading, Downloading, Downloaded, Failed }

data class UserApi(
    val id: Long?,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)

/**
 * The default of an empty string applies when the object is built without a large URL.
 */
data class ThumbnailUrl(val large: String = "")

/**
 * localUri and attachmentStatus are JVM transient fields, which reflective JSON adapters such as
 * Moshi's skip. They hold device-side upload or download state and are not sent to the server.
 */
data class ChatAttachmentApi(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val mime: String,
    val thumbnailUrl: ThumbnailUrl? = null,
    @Transient val localUri: Uri? = null,
    @Transient val attachmentStatus: ChatAttachmentStatus? = null
)

data class UnfurledMediaApi(
    val url: String,
    val type: String? = null,
    val title: String? = null,
    val description: String? = null,
    val thumbnailUrl: String? = null,
    val mime: String? = null,
    val html: String? = null
)

/**
 * Every field after type defaults to null, so a text message can be built from id, type and body
 * alone, as addMessage in the Retrofit client does.
 */
data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    val body: String? = null,
    val createdAt: String? = null,
    val author: UserApi? = null,
    val attachments: List<ChatAttachmentApi>? = null,
    val unfurledMedia: List<UnfurledMediaApi>? = null
)

/**
 * A chat as the server describes it; [pusher] holds the realtime auth signature and channel.
 */
data class ChatEnvelopeApi(
    val id: String,
    val customer: UserApi,
    val agent: UserApi? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val pusher: List<String> = emptyList()
)

/**
 * The chat server's API.
 */
interface ChatApiClient {
    /**
     * Opens the chat on the server with its first message and the visitor's earlier timeline, and
     * returns the envelope the server created.
     */
    suspend fun startChat(
        chatId: String,
        message: String,
        events: List<TimelineEvent>,
        appName: String?,
        attributes: Map<String, String>
    ): ChatEnvelopeApi

    /**
     * Returns nothing; the server's echo of the event is discarded.
     */
    suspend fun addMessage(chatId: String, id: String, body: String?)

    suspend fun addAttachment(chatId: String, attachment: ChatAttachmentApi): ChatEventApi

    suspend fun getChat(id: String): ChatEnvelopeApi

    suspend fun getChatEvent(id: String): ChatEventApi

    suspend fun getAllChatEvents(): List<ChatEventApi>

    suspend fun sendBeaconClosedEvent()

    suspend fun rateChat(chatId: String, code: Int, comments: String?)
}

/**
 * A failed call to the chat server; [code] is the HTTP status.
 */
class ChatApiThrowable(val code: Int, message: String) : Exception(message) {
    /**
     * Only HTTP 404 counts as a chat the server no longer has.
     */
    val isChatMissing: Boolean
        get() = code == 404
}

/**
 * Decides what a chat failure means: a chat the server no longer has ends the session, anything
 * else is logged.
 */
open class ChatErrorHandler(private val onChatMissing: () -> Unit) {

    /**
     * Open so a subclass can replace the handling; other failures are logged at error level.
     */
    open fun handleError(error: Throwable) {
        if (error is ChatApiThrowable && error.isChatMissing) {
            onChatMissing()
        } else {
            timber.log.Timber.e(error, "Chat error")
        }
    }

    /**
     * Same split as handleError, but failures other than a 404 are logged only as warnings.
     */
    fun handleChatMissingOrIgnore(throwable: Throwable) {
        if (throwable is ChatApiThrowable && throwable.isChatMissing) {
            onChatMissing()
        } else {
            timber.log.Timber.w(throwable, "Chat error ignored")
        }
    }
}
