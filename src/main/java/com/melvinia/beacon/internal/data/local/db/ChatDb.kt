/*
 * Defines the chat's Room tables and DAOs: users, chats, events, attachments and unfurled link
 * media. Attachments and unfurled media point to events through eventId, and events point to users
 * through userId. EventFull joins these back into one row per event in transactional reads.
 * Statuses are stored as their enum names, which the literal query in countRemoteMessageEvents
 * relies on.
 */
package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Relation
import androidx.room.Upsert
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import org.threeten.bp.OffsetDateTime

@Entity(tableName = "users")
data class UserDB(
    @PrimaryKey val id: Long,
    val type: AuthorType,
    val displayName: String?,
    val initials: String?,
    val photo: String?
)

@Entity(tableName = "chats")
data class ChatEnvelopeDB(
    @PrimaryKey val id: String,
    val customerId: Long,
    val agentId: Long?,
    val createdAt: OffsetDateTime?,
    val updatedAt: OffsetDateTime?,
    val freshChatApiCreatedAt: OffsetDateTime?,
    val pusher: String,
    val authSig: String,
    val endedAt: OffsetDateTime? = null
) {
    /**
     * A chat counts as ended once endedAt has any value.
     */
    fun isEnded(): Boolean = endedAt != null
}

/**
 * lastModified defaults to the time the object is built, not the time it is saved.
 */
@Entity(tableName = "events")
data class ChatEventDB(
    @PrimaryKey val id: String,
    val body: String?,
    val createdAt: OffsetDateTime?,
    val status: ChatEventStatus,
    val type: ChatEventType,
    val userId: Long?,
    val isUpdatingATypingEvent: Boolean = false,
    val ownerEventId: String? = null,
    val lastModified: Long = System.currentTimeMillis()
)

@Entity(tableName = "attachments")
data class AttachmentDB(
    @PrimaryKey val id: String,
    val eventId: String,
    val name: String?,
    val url: String?,
    val size: Long?,
    val mime: String?,
    val thumbnailUrl: String?,
    val localUri: Uri?,
    val status: ChatAttachmentStatus?
)

/**
 * Keyed by event and url together, so one event can carry several links but each url only once.
 */
@Entity(tableName = "unfurled_media", primaryKeys = ["eventId", "url"])
data class UnfurledMediaDB(
    val eventId: String,
    val url: String,
    val type: String?,
    val title: String?,
    val description: String?,
    val thumbnailUrl: String?,
    val mime: String?,
    val html: String?
) {
    /**
     * Joins the two key columns, for example event "e1" with url "u" gives "e1|u".
     */
    fun id(): String = "$eventId|$url"
}

/**
 * The authors the chat shows without the server naming them: the help bot, and the visitor
 * before the chat exists.
 */
object DefaultUsers {
    /**
     * The system author has the fixed id 1, while the placeholder customer for the API has no id
     * and the one for the database uses Long.MAX_VALUE.
     */
    val SYSTEM_AUTHOR_API = UserApi(1L, AuthorType.system, null, null, null)
    val PLACEHOLDER_CUSTOMER_API = UserApi(null, AuthorType.customer, null, null, null)
    val PLACEHOLDER_CUSTOMER_DB = UserDB(Long.MAX_VALUE, AuthorType.customer, null, null, null)
}

@Dao
interface UserDao {
    /**
     * REPLACE deletes the existing row with the same id and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: UserDB)

    @Query("SELECT * FROM users WHERE id = :id")
    suspend fun loadUserById(id: Long): UserDB?
}

@Dao
interface ChatEnvelopeDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chat: ChatEnvelopeDB)

    @Query("SELECT * FROM chats WHERE id = :id")
    suspend fun loadChatDB(id: String): ChatEnvelopeDB?

    @Query("UPDATE chats SET agentId = :agentId WHERE id = :chatId")
    suspend fun updateAgent(agentId: Long, chatId: String)
}

@Dao
interface AttachmentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttachment(attachment: AttachmentDB)

    @Query("DELETE FROM attachments WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE attachments SET localUri = :localUri WHERE id = :id")
    suspend fun updateLocalUri(id: String, localUri: Uri?)
}

@Dao
interface UnfurledMediaDao {
    @Upsert
    suspend fun upsert(media: UnfurledMediaDB)
}

@Dao
interface ChatEventDao {

    /**
     * An event with its author, attachments and unfurled media.
     */
    data class EventFull(
        @Embedded val event: ChatEventDB,
        @Relation(parentColumn = "userId", entityColumn = "id") val author: UserDB,
        @Relation(parentColumn = "id", entityColumn = "eventId") val attachments: List<AttachmentDB>,
        @Relation(parentColumn = "id", entityColumn = "eventId") val unfurledMedia: List<UnfurledMediaDB>
    )

    @Query("UPDATE events SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: ChatEventStatus)

    /**
     * createdAt is stored as ISO-8601 text, so this orders by string comparison.
     */
    @Query("SELECT * FROM events WHERE status = :status ORDER BY createdAt")
    suspend fun loadChatEventsByStatus(status: ChatEventStatus): List<ChatEventDB>

    /**
     * Inserts the event, or updates the row with the same id if one exists.
     */
    @Upsert
    suspend fun upsert(event: ChatEventDB)

    /**
     * Puts a message in the place of the typing event [ownerEventId].
     */
    @Query(
        "UPDATE events SET id = :id, body = :body, createdAt = :createdAt, type = :type, status = :status, " +
            "isUpdatingATypingEvent = 1, ownerEventId = :ownerEventId WHERE id = :ownerEventId"
    )
    /**
     * Rewrites the row whose id equals ownerEventId, including its primary key, and flags it as a
     * replaced typing event. A null ownerEventId matches no row, because SQL's = never matches
     * NULL.
     */
    suspend fun updateIsTypingEvent(
        id: String,
        body: String?,
        createdAt: OffsetDateTime?,
        type: ChatEventType,
        status: ChatEventStatus,
        ownerEventId: String?
    )

    @Query("DELETE FROM events WHERE id = :id")
    suspend fun deleteEvent(id: String)

    /**
     * The id is the primary key, so the count is only 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM events WHERE id = :id")
    suspend fun countWithId(id: String): Int

    /**
     * Room loads the relations with separate queries, and the transaction keeps those reads
     * consistent with the event row.
     */
    @androidx.room.Transaction
    @Query("SELECT * FROM events WHERE id = :id")
    suspend fun getEventWithAuthor(id: String): EventFull

    @Query("UPDATE events SET lastModified = :now WHERE id = :id")
    suspend fun updateLastModified(id: String, now: Long = System.currentTimeMillis())

    @Query("DELETE FROM events")
    suspend fun deleteAllRows()

    /**
     * These literal names must match the enum names that the status converter stores.
     */
    @Query("SELECT COUNT(*) FROM events WHERE status IN ('SENT', 'RECEIVED')")
    suspend fun countRemoteMessageEvents(): Int

    @Query("UPDATE events SET userId = :authorId WHERE id = :eventId")
    suspend fun updateAuthor(eventId: String, authorId: Long)

    /**
     * Room sends a new list whenever the tables in this query change.
     */
    @androidx.room.Transaction
    @Query("SELECT * FROM events ORDER BY createdAt")
    fun observeChatEventsWithAuthor(): LiveData<List<EventFull>>
}
