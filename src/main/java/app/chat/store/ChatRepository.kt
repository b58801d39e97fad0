/*
 * Keeps the current chat in step between the remote API, the local envelope DAO and users saved
 * through UserRepository, keyed by the chat id held in ChatDatastore. saveChat carries data from
 * network to disk: it stores the id, saves the users, then inserts the mapped envelope. getChat
 * with CACHE reads that row back, and any other source fetches and saves it anew.
 */
package app.chat.store

import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import repository.DataSource

class ChatRepository(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatDatastore,
    private val chatDao: ChatEnvelopeDAO,
    private val userRepo: UserRepository,
    private val mapper: ChatEventMapper
) {
    suspend fun getAgent(): UserDB? {
        val db = loadChatDB(chatDatastore.chatId)

        return db?.agentId?.let {
            userRepo.getUser(it)
        }
    }

    suspend fun getCustomer(): UserDB? {
        // With no stored envelope this returns a placeholder customer, where getAgent returns
        // null.
        val db = loadChatDB(chatDatastore.chatId) ?: return DefaultUsers.PLACEHOLDER_CUSTOMER_DB
        return userRepo.getUser(db.customerId)
    }

    suspend fun getCustomerApi(): UserApi =
        getCustomer()?.let {
            mapper.toUserApi(it, false)
        } ?: DefaultUsers.PLACEHOLDER_CUSTOMER_API

    suspend fun saveChat(api: ChatEnvelopeApi): ChatEnvelopeDB {
        // Stored first so that later lookups by chatId find this envelope.
        chatDatastore.chatId = api.id
        userRepo.saveUser(api.customer)
        api.agent?.let { userRepo.saveUser(it) }

        return mapper.toChatEnvelopeDB(api)
            .apply { chatDao.insert(this) }
    }

    suspend fun getChat(source: DataSource): ChatEnvelopeDB? =
        when (source) {
            DataSource.CACHE -> loadChatDB(chatDatastore.chatId)
            else -> fetchChat()
        }

    private suspend fun fetchChat(): ChatEnvelopeDB =
        chatApiClient.getChat(chatDatastore.chatId).let { saveChat(it) }

    private suspend fun loadChatDB(id: String): ChatEnvelopeDB? = chatDao.loadChatDB(id)

    suspend fun updateAgent(api: UserApi) {
        // An agent without an id is ignored: nothing is saved or linked.
        val userId = api.id ?: return

        userRepo.saveUser(api)
        chatDao.updateAgent(userId, chatDatastore.chatId)
    }
}
