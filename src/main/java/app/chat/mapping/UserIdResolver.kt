package app.chat.mapping

import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.UserApi

object UserIdResolver {
    /**
     * A non-null id is returned unchanged; the mocked values apply only when the API leaves id
     * null.
     */
    fun resolveId(user: UserApi): Long =
        user.id ?: when (user.type) {
            // We don't have an ID for the current user, so let's mock
            // one to differentiate the users.
            AuthorType.customer -> Long.MAX_VALUE
            // All the other authors share the same mocked ID.
            else -> 1L
        }

    fun resolveId(user: UserDB): Long? {
        // Opposite mapping of the mocked IDs: if it's one of the IDs
        // we mock, we return `null`.
        return when (user.id) {
            Long.MAX_VALUE,
            1L -> null
            else -> user.id
        }
    }
}
