/*
 * Room database at schema version 1 with five DAOs over the tables in ChatDb. The converter
 * classes turn timestamps, URIs and event statuses into stored text and back.
 */
package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.melvinia.beacon.internal.data.extensions.formatToApi
import com.melvinia.beacon.internal.data.extensions.parseToOffsetDateTime
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import org.threeten.bp.OffsetDateTime

/**
 * The chat's local store: users, chats, events and what events carry.
 */
@Database(
    entities = [UserDB::class, ChatEnvelopeDB::class, ChatEventDB::class, AttachmentDB::class, UnfurledMediaDB::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(
    AuthorTypeTypeConverter::class,
    ChatAttachmentStatusConverter::class,
    ChatEventTypeTypeConverter::class,
    ChatDbConverters::class
)
/**
 * Each abstract DAO getter is implemented by Room's generated subclass.
 */
abstract class BeaconDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun chatEnvelopeDao(): ChatEnvelopeDAO
    abstract fun chatEventDao(): ChatEventDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun unfurledMediaDao(): UnfurledMediaDao
}

internal class ChatDbConverters {
    @TypeConverter
    fun fromDate(value: OffsetDateTime?): String? = value?.formatToApi()

    /**
     * Timestamps are stored as ISO-8601 offset text, and blank or unparsable text comes back as
     * null rather than failing.
     */
    @TypeConverter
    fun toDate(value: String?): OffsetDateTime? = value.parseToOffsetDateTime()

    @TypeConverter
    fun fromUri(value: Uri?): String? = value?.toString()

    @TypeConverter
    fun toUri(value: String?): Uri? = value?.let(Uri::parse)

    @TypeConverter
    fun fromStatus(value: ChatEventStatus) = value.name

    /**
     * valueOf throws IllegalArgumentException for any name outside ChatEventStatus, so stored
     * statuses must be the exact enum names that fromStatus writes.
     */
    @TypeConverter
    fun toStatus(value: String) = ChatEventStatus.valueOf(value)
}
