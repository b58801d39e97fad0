/*
 * Keeps chat events in step between the remote chat API client and the local DAOs for events,
 * attachments and unfurled media. Outgoing events go through sendEvent, which posts a plain
 * message or uploads the first attachment, then records SENT or FAILED locally. Incoming events
 * are fetched by id and stored via saveEvent. saveEvent is the shared write path: it stores the
 * author, upserts the event and, unless the event is a typing indicator, inserts attachments and
 * upserts unfurled media, updating the event's last-modified mark after each.
 */
package app.chat.store

import androidx.lifecycle.distinctUntilChanged

import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi

import timber.log.Timber

class ChatEventRepository(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatDatastore,
    private val eventDao: ChatEventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: ChatEventMapper
) {

    // Events with attachments are sent through the attachment upload, the rest as plain messages
    suspend fun sendEvent(event: ChatEventApi) {
        // On any failure, including one from the attachment upload path, the local row is marked
        // FAILED and the throwable is rethrown so the caller still sees the error.
        try {
            val attachments = event.attachments
            if (attachments.isNullOrEmpty()) {
                chatApiClient.addMessage(chatDatastore.chatId, event.id, event.body)
                eventDao.updateStatus(event.id, ChatEventStatus.SENT)
            } else {
                // Only the first attachment is uploaded; any further entries in the list are not
                // sent here.
                uploadAttachment(event.id, attachments.first())
            }

        } catch (throwable: Throwable) {
            eventDao.updateStatus(event.id, ChatEventStatus.FAILED)
            throw throwable
        }
    }

    /**
     * Returns null when no row has SUBJECT status; which row counts as first is whatever order the
     * DAO query yields.
     */
    suspend fun getFirstSubjectEvent(): ChatEventDB? {
        return eventDao.loadChatEventsByStatus(ChatEventStatus.SUBJECT).firstOrNull()
    }

    suspend fun saveEvent(event: ChatEventApi, status: ChatEventStatus) {
        // An event without an author skips this step; otherwise the author is stored before the
        // event row.
        event.author?.let {
            userRepository.saveUser(it)
        }

        val eventDB = mapper.toChatEventDB(event, status)
        eventDao.upsert(eventDB)

        // Typing indicators stop once the event row is written, so their attachments and unfurled
        // media are not stored.
        if (event.type == ChatEventType.isTypingMessage) {
            return
        }

        uploadAttachments(event)

        saveUnfurledMedia(event)
    }

    suspend fun saveTypingEvent(event: ChatEventApi, status: ChatEventStatus, ownerEventId: String?) {
        val eventDB = mapper.toChatEventDB(event, status)
        // Unlike saveEvent, this updates the existing typing row in place and sets its owner event
        // id, without saving the author or unfurled media.
        with(eventDB) { eventDao.updateIsTypingEvent(id, body, createdAt, type, this.status, ownerEventId) }
        uploadAttachments(event)
    }

    /**
     * Only writes attachments locally; nothing is sent to the server.
     */
    private suspend fun uploadAttachments(event: ChatEventApi) {
        val attachments = event.attachments
        if (!attachments.isNullOrEmpty()) {
            saveAttachments(attachments, event.id)
        }
    }

    /**
     * Replaces the local placeholder with the server's copy. Once the API returns the created
     * event, the local attachment row and event row are deleted, the server event is saved as
     * SENT, and the first returned attachment gets the local URI of the uploaded file.
     */
    private suspend fun uploadAttachment(eventId: String, attachmentApi: ChatAttachmentApi) {
        val chatId = chatDatastore.chatId
        val event = chatApiClient.addAttachment(chatId, attachmentApi)

        // These deletions run only after addAttachment returns; if that call throws, the local
        // rows stay and sendEvent marks the event FAILED.
        attachmentDao.delete(attachmentApi.id)
        eventDao.deleteEvent(eventId)
        saveEvent(event, ChatEventStatus.SENT)
        val attachment = event.attachments?.first()
        attachment?.let {
            attachmentDao.updateLocalUri(it.id, attachmentApi.localUri)
        }
    }

    suspend fun containsEvent(id: String): Boolean {
        return eventDao.countWithId(id) > 0
    }

    private suspend fun saveAttachments(attachments: List<ChatAttachmentApi>, eventId: String) {
        val attachmentsDB = attachments.map { mapper.toAttachmentDB(eventId, it) }
        // Attachments are inserted one at a time, and the last-modified mark is updated once
        // afterwards.
        for (attachmentsDb in attachmentsDB) {
            attachmentDao.insertAttachment(attachmentsDb)
        }
        updateLastModified(eventId)
    }

    private suspend fun saveUnfurledMediaList(list: List<UnfurledMediaApi>, eventId: String) {
        val unfurledMediasDb = list.map { mapper.toUnfurledMediaDB(eventId, it) }
        for (unfurledMediaDB in unfurledMediasDb) {
            unfurledMediaDao.upsert(unfurledMediaDB)
        }
        updateLastModified(eventId)
    }

    private suspend fun saveUnfurledMedia(event: ChatEventApi) {
        val unfurledMediaList = event.unfurledMedia
        if (!unfurledMediaList.isNullOrEmpty()) {
            Timber.d("saving unfurledMedia contains ${unfurledMediaList.size}")
            saveUnfurledMediaList(unfurledMediaList, event.id)
        }
    }

    suspend fun receiveChatEvent(id: String) {
        val eventApi = chatApiClient.getChatEvent(id)
        saveEvent(eventApi, ChatEventStatus.RECEIVED)
    }

    suspend fun loadWaitingChatEvents(): List<ChatEventDB> {
        return eventDao.loadChatEventsByStatus(ChatEventStatus.WAITING_CHAT_CREATION)
    }

    suspend fun loadEventsByStatus(status: ChatEventStatus): List<ChatEventDB> = eventDao.loadChatEventsByStatus(status)

    suspend fun resendEventById(id: String) {
        // Rebuilds the API form from the stored row and its author and sends it again; another
        // failure marks it FAILED again and rethrows.
        val eventDB = eventDao.getEventWithAuthor(id)
        val eventApi = mapper.toChatEventApi(eventDB)
        sendEvent(eventApi)
    }

    @Throws(ChatApiThrowable::class)
    suspend fun sendBeaconClosedEvent() {
        chatApiClient.sendBeaconClosedEvent()
    }

    suspend fun updateLastModified(eventId: String) {
        eventDao.updateLastModified(eventId)
    }

    suspend fun deleteEvent(eventId: String) {
        eventDao.deleteEvent(eventId)
    }

    suspend fun clearAllChatEvents() {
        eventDao.deleteAllRows()
    }

    suspend fun countRemoteEvents(): Int {
        return eventDao.countRemoteMessageEvents()
    }

    suspend fun updateEventAuthor(eventId: String, authorId: Long) =
        eventDao.updateAuthor(eventId, authorId)

    suspend fun sendIfPending(event: ChatEventApi, status: ChatEventStatus) {
        // The event is always saved first. It is sent only for TO_UPLOAD or FAILED, so a RECEIVED
        // event is stored but not sent.
        saveEvent(event, status)
        if (status.isSendable) {
            sendEvent(event)
        }
    }

    suspend fun fetchAllChatEvents() = chatApiClient.getAllChatEvents()

    /**
     * distinctUntilChanged drops an emission equal to the previous one, so an unchanged query
     * result does not reach observers twice.
     */
    fun observeChatEvents() = eventDao.observeChatEventsWithAuthor().distinctUntilChanged()

    private val ChatEventStatus.isSendable: Boolean
        get() = this == ChatEventStatus.TO_UPLOAD || this == ChatEventStatus.FAILED

}
