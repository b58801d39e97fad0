/*
 * Declares storage for the chat session's status, id and token. The default save and load helpers
 * only write or read those same properties, so an implementation supplies the properties, clear,
 * setFinishedReason and isChat.
 */
package app.chat.store

import app.chat.state.ChatState

/**
 * The chat session kept between launches: its status, id and token.
 */
interface ChatDatastore {
    var state: ChatState.ChatStatus
    var chatId: String
    var chatToken: String

    fun clear()

    fun setFinishedReason(value: ChatState.ChatStateReason)

    fun isChat(aChatId: String): Boolean

    fun saveState(status: ChatState.ChatStatus) {
        state = status
    }

    fun loadState(): ChatState.ChatStatus = state

    fun saveReason(reason: ChatState.ChatStateReason) = setFinishedReason(reason)

    fun saveToken(token: String) {
        chatToken = token
    }
}

interface ChatIdGenerator {
    fun generateId(): String
}

class UuidIdGenerator : ChatIdGenerator {
    fun generate(): String = java.util.UUID.randomUUID().toString()

    override fun generateId(): String = generate()
}
