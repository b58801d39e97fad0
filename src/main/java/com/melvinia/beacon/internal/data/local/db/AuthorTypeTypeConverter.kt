/*
 * Room converter that stores AuthorType by constant name; renaming a constant makes valueOf throw
 * for rows already stored.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.data.remote.chat.AuthorType

internal class AuthorTypeTypeConverter {

    @TypeConverter
    fun fromAuthorType(value: AuthorType) = value.name

    @TypeConverter
    fun toAuthorType(value: String) = AuthorType.valueOf(value)
}
