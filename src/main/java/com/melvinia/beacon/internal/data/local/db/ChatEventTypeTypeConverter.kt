/*
 * Room converter that stores a non-null ChatEventType by constant name; renaming a constant makes
 * valueOf throw for rows already stored.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType

internal class ChatEventTypeTypeConverter {
    @TypeConverter
    fun fromChatEventType(value: ChatEventType) = value.name

    @TypeConverter
    fun toChatEventType(value: String) = ChatEventType.valueOf(value)
}
