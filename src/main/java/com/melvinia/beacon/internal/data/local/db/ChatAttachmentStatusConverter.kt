/*
 * Room converter that stores ChatAttachmentStatus by constant name and passes null through in both
 * directions; an unknown stored name makes valueOf throw.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

internal class ChatAttachmentStatusConverter {

    @TypeConverter
    fun fromChatAttachmentStatus(value: ChatAttachmentStatus?) = value?.name

    @TypeConverter
    fun toChatAttachmentStatus(value: String?) = value?.let { ChatAttachmentStatus.valueOf(it) }
}
