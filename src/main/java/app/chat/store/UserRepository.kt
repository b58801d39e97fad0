/*
 * Maps UserApi to UserDB before inserting it, and loads stored users by their numeric id.
 */
package app.chat.store

import com.melvinia.beacon.internal.data.local.db.UserDao
import com.melvinia.beacon.internal.data.remote.chat.UserApi

class UserRepository(
    private val userDao: UserDao,
    private val mapper: ChatEventMapper
) {

    suspend fun saveUser(api: UserApi) = userDao.insert(mapper.toUserDB(api))

    suspend fun getUser(id: Long) = userDao.loadUserById(id)
}
