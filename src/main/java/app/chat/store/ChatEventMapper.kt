/*
 * Converts chat data between remote API models, local database rows and UI list items. Incoming
 * events and envelopes pass through toChatEventDB, toAttachmentDB, toUnfurledMediaDB, toUserDB and
 * toChatEnvelopeDB for storage. Stored EventFull rows go back out through toChatEventApi, or into
 * display items through toChatEventUis. For one event, toChatEventUis emits an optional text item
 * first, then attachment items, then link-preview items. The mapper keeps no state between calls,
 * so its methods can be called in any order.
 */
package app.chat.store

import app.chat.mapping.UserIdResolver
import chat.model.Agent
import chat.model.AttachmentChatItem
import chat.model.CaptionChatItem
import chat.model.ChatEventUi
import chat.model.MediaUi
import com.melvinia.beacon.internal.data.extensions.formatToApi
import com.melvinia.beacon.internal.data.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.ThumbnailUrl
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.presentation.extensions.isImage

class ChatEventMapper {
    /**
     * When the resolver finds no id and withId is true, the return inside the elvis leaves the
     * function and the result is null. With withId false, a UserApi with a null id is still built.
     * toChatEventApi passes true, so an author whose id cannot be resolved is sent as a null
     * author.
     */
    fun toUserApi(user: UserDB, withId: Boolean): UserApi? {
        return UserApi(
            UserIdResolver.resolveId(user) ?: if (withId) return null else null,
            user.type,
            user.displayName,
            user.initials,
            user.photo,
        )
    }

    fun toUserDB(author: UserApi): UserDB =
        UserDB(
            UserIdResolver.resolveId(author),
            author.type,
            author.displayName,
            author.initials,
            author.photo,
        )

    /**
     * The pusher list must hold at least two entries, or indexing throws: entry 1 becomes pusher
     * and entry 0 becomes authSig. The agent id is copied as given rather than resolved, and
     * freshChatApiCreatedAt always starts as null.
     */
    fun toChatEnvelopeDB(chatEnvelopeApi: ChatEnvelopeApi) =
        ChatEnvelopeDB(
            id = chatEnvelopeApi.id,
            customerId = UserIdResolver.resolveId(chatEnvelopeApi.customer),
            agentId = chatEnvelopeApi.agent?.id,
            createdAt = chatEnvelopeApi.createdAt.parseToOffsetDateTime(),
            updatedAt = chatEnvelopeApi.updatedAt?.parseToOffsetDateTime(),
            freshChatApiCreatedAt = null,
            pusher = chatEnvelopeApi.pusher[1],
            authSig = chatEnvelopeApi.pusher[0],
        )

    /**
     * Both overloads copy id and the display fields one for one, without going through
     * UserIdResolver.
     */
    fun toAuthorUi(user: UserApi): Agent =
        Agent(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo,
        )

    fun toAuthorUi(user: UserDB): Agent =
        Agent(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo,
        )

    /**
     * Null text fields become empty strings and a missing size becomes 1. The stored thumbnail is
     * placed only in the large slot of ThumbnailUrl.
     */
    fun toChatAttachmentApi(attachmentDB: AttachmentDB) =
        ChatAttachmentApi(
            id = attachmentDB.id,
            name = attachmentDB.name.orEmpty(),
            url = attachmentDB.url.orEmpty(),
            size = attachmentDB.size ?: 1,
            mime = attachmentDB.mime.orEmpty(),
            thumbnailUrl = ThumbnailUrl(large = attachmentDB.thumbnailUrl.orEmpty()),
            localUri = attachmentDB.localUri,
            attachmentStatus = attachmentDB.status,
        )

    /**
     * Only the large thumbnail survives the conversion, so a round trip through
     * toChatAttachmentApi keeps just that size.
     */
    fun toAttachmentDB(
        eventId: String,
        attachmentApi: ChatAttachmentApi,
    ) = AttachmentDB(
        id = attachmentApi.id,
        eventId = eventId,
        name = attachmentApi.name,
        url = attachmentApi.url,
        size = attachmentApi.size,
        mime = attachmentApi.mime,
        thumbnailUrl = attachmentApi.thumbnailUrl?.large,
        localUri = attachmentApi.localUri,
        status = attachmentApi.attachmentStatus,
    )

    fun toUnfurledMediaDB(
        eventId: String,
        unfurledMediaApi: UnfurledMediaApi,
    ) = UnfurledMediaDB(
        eventId = eventId,
        url = unfurledMediaApi.url,
        type = unfurledMediaApi.type,
        title = unfurledMediaApi.title,
        description = unfurledMediaApi.description,
        thumbnailUrl = unfurledMediaApi.thumbnailUrl,
        mime = unfurledMediaApi.mime,
        html = unfurledMediaApi.html,
    )

    /**
     * newer and event are this event's neighbours in the list, used only for author grouping and
     * the line-item flag. The returned list can be empty, for example a body-less event in a
     * status not shown with no previews.
     */
    fun toChatEventUis(
        newer: EventFull?,
        event: EventFull?,
        eventFull: EventFull,
    ): List<MediaUi> {
        val uis = mutableListOf<MediaUi>()
        val dbEvent = eventFull.event
        val author = eventFull.author
        // The line-item flag follows the newer neighbour's type, not this event's own type.
        val type = newer?.event?.type
        // A missing neighbour puts null on the left of the comparison, so the flag is false
        // whenever the author is non-null.
        val sameAsNewerAuthor = newer?.author == author
        val sameAsOlderAuthor = event?.author == author
        val isLineItem = type == ChatEventType.lineItem

        val authorUi = toAuthorUi(author)
        val hasBody = hasBody(dbEvent)

        // Media items are built before the text item but appended after it.
        val attachments = toAttachmentUis(eventFull, dbEvent.status, authorUi, hasBody, sameAsNewerAuthor, sameAsOlderAuthor)
        val unfurledMedia = toUnfurledMediaUis(eventFull, dbEvent.status, authorUi)

        // A typing event gets a text item even with no body, and its body becomes "".
        if (hasBody || dbEvent.type == ChatEventType.isTypingMessage) {
            uis.add(
                ChatEventUi(
                    id = dbEvent.id,
                    type = dbEvent.type,
                    status = dbEvent.status,
                    body = dbEvent.body.orEmpty(),
                    createdAt = dbEvent.createdAt.formatToApi(),
                    sameAsNewerAuthor = sameAsNewerAuthor,
                    sameAsOlderAuthor = sameAsOlderAuthor,
                    isLineItem = isLineItem,
                    authorUi = authorUi,
                    isUpdatingATypingEvent = dbEvent.isUpdatingATypingEvent,
                ),
            )
        }

        uis.addAll(attachments)
        uis.addAll(unfurledMedia)

        return uis
    }

    /**
     * Null and "" both count as having no body.
     */
    private fun hasBody(dbEvent: ChatEventDB): Boolean = !dbEvent.body.isNullOrEmpty()

    /**
     * Attachments are kept only for RECEIVED, SENT or FAILED; any other status yields an empty
     * list.
     */
    private fun toAttachmentUis(
        older: EventFull,
        status: ChatEventStatus,
        authorUi: Agent,
        hasBody: Boolean,
        sameAsNewerAuthor: Boolean,
        sameAsOlderAuthor: Boolean,
    ): MutableList<MediaUi> {
        val attachments = mutableListOf<MediaUi>()
        older.attachments.forEachIndexed { index, attachmentDB ->
            if (status.isDisplayedStatus()) {
                // Only the first attachment of a body-less event from a different author is flagged false
                val showAvatar = when {
                    // Example: a body-less event with three attachments whose newer neighbour has
                    // a different author gives showAvatar false, true, true.
                    sameAsNewerAuthor -> true
                    hasBody -> true
                    index != 0 -> true
                    else -> false
                }

                attachments +=
                    toAttachmentUi(
                        eventId = older.event.id,
                        status = status,
                        authorUi = authorUi,
                        attachmentDB = attachmentDB,
                        showAvatar = showAvatar,
                        sameAsNewerAuthor = sameAsOlderAuthor,
                    )
            }
        }
        return attachments
    }

    /**
     * These three statuses are the only ones for which attachments are shown.
     */
    private fun ChatEventStatus.isDisplayedStatus() =
        this == ChatEventStatus.RECEIVED ||
            this == ChatEventStatus.SENT ||
            this == ChatEventStatus.FAILED

    /**
     * Uses the same null defaults as toChatAttachmentApi: empty strings and size 1.
     * isUnfurledMediaImage false marks a real uploaded file, as opposed to a preview image.
     */
    fun toAttachmentUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: Agent,
        attachmentDB: AttachmentDB,
        showAvatar: Boolean,
        sameAsNewerAuthor: Boolean,
    ) = AttachmentChatItem(
        id = attachmentDB.id,
        eventId = eventId,
        status = status,
        authorUi = authorUi,
        name = attachmentDB.name.orEmpty(),
        url = attachmentDB.url.orEmpty(),
        size = attachmentDB.size ?: 1,
        mime = attachmentDB.mime.orEmpty(),
        thumbnailUrl = attachmentDB.thumbnailUrl,
        showAvatar = showAvatar,
        sameAsNewerAuthor = sameAsNewerAuthor,
        localUri = attachmentDB.localUri,
        attachmentStatus = attachmentDB.status,
        isUnfurledMediaImage = false,
    )

    /**
     * Drops previews with nothing to show, then routes each remaining one to an image item or a
     * caption item.
     */
    private fun toUnfurledMediaUis(
        older: EventFull,
        status: ChatEventStatus,
        authorUi: Agent,
    ) = older.unfurledMedia
        .filter { it.hasPreviewContent }
        .map { unfurledMediaUi -> toMediaUi(older.event.id, status, authorUi, unfurledMediaUi) }

    /**
     * With a description present, only a non-empty one counts. With no description, the mime must
     * pass isImage. Example: mime image with a null description gives true; any mime with
     * description "" gives false.
     */
    private val UnfurledMediaDB.hasPreviewContent: Boolean
        get() {
            // A preview without a mime is never shown.
            val mime = mime ?: return false
            val description = description
            return if (description != null) {
                description.isNotEmpty()
            } else {
                mime.isImage
            }
        }

    /**
     * Image mime with a null or empty description becomes an attachment-style image item;
     * everything else becomes a caption card. After hasPreviewContent, an image item arises only
     * when the description is null.
     */
    fun toMediaUi(
        eventId: String,
        status: ChatEventStatus,
        authorUi: Agent,
        unfurledMediaDB: UnfurledMediaDB,
    ): MediaUi {
        val mime = unfurledMediaDB.mime.orEmpty()
        return if (mime.isPreviewableImage(unfurledMediaDB.description)) {
            toImageUi(eventId, mime, status, authorUi, unfurledMediaDB)
        } else {
            toUnfurledMediaUi(mime, status, authorUi, unfurledMediaDB)
        }
    }

    private fun String.isPreviewableImage(description: String?): Boolean =
        this.isImage && description.isNullOrEmpty()

    /**
     * The preview title becomes the file name. Size is fixed at 1, the avatar is always shown and
     * there is no local file. isUnfurledMediaImage true separates it from real attachments.
     */
    private fun toImageUi(
        eventId: String,
        mime: String,
        status: ChatEventStatus,
        authorUi: Agent,
        unfurledMediaUi: UnfurledMediaDB,
    ) = AttachmentChatItem(
        id = unfurledMediaUi.id(),
        eventId = eventId,
        status = status,
        authorUi = authorUi,
        name = unfurledMediaUi.title.orEmpty(),
        url = unfurledMediaUi.url,
        size = 1,
        mime = mime,
        thumbnailUrl = unfurledMediaUi.thumbnailUrl,
        showAvatar = true,
        localUri = null,
        isUnfurledMediaImage = true,
    )

    /**
     * Null text fields become empty strings, and unlike image items, no event id is attached.
     */
    private fun toUnfurledMediaUi(
        mime: String,
        status: ChatEventStatus,
        authorUi: Agent,
        unfurledMediaUi: UnfurledMediaDB,
    ) = CaptionChatItem(
        id = unfurledMediaUi.id(),
        status = status,
        authorUi = authorUi,
        url = unfurledMediaUi.url,
        type = unfurledMediaUi.type.orEmpty(),
        title = unfurledMediaUi.title.orEmpty(),
        description = unfurledMediaUi.description.orEmpty(),
        thumbnailUrl = unfurledMediaUi.thumbnailUrl.orEmpty(),
        mime = mime,
        html = unfurledMediaUi.html.orEmpty(),
    )

    /**
     * A null body becomes "", and the author is null when its id cannot be resolved. Unfurled
     * media is not part of the outgoing event.
     */
    fun toChatEventApi(eventFull: ChatEventDao.EventFull) =
        ChatEventApi(
            id = eventFull.event.id,
            type = eventFull.event.type,
            body = eventFull.event.body.orEmpty(),
            createdAt = eventFull.event.createdAt.formatToApi(),
            author = toUserApi(eventFull.author, true),
            attachments = eventFull.attachments.map { toChatAttachmentApi(it) },
        )

    /**
     * The status comes from the caller, not from the API payload. userId stays null when the event
     * has no author.
     */
    fun toChatEventDB(
        event: ChatEventApi,
        status: ChatEventStatus,
    ) = ChatEventDB(
        event.id,
        body = event.body,
        createdAt = event.createdAt.parseToOffsetDateTime(),
        status = status,
        type = event.type,
        userId = event.author?.let { UserIdResolver.resolveId(it) },
    )

    companion object
}
