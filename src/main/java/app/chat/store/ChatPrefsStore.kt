/*
 * Persists the current chat's status, id, token and finished reason as strings in one private
 * SharedPreferences file, so ChatDatastore callers can use them as plain properties.
 */
package app.chat.store

import android.content.Context
import android.content.SharedPreferences
import app.chat.state.ChatState.ChatStatus
import app.chat.state.ChatState.ChatStateReason
import app.preferences.getStringOrDefault
import app.preferences.getStringOrEmpty

class ChatPrefsStore(context: Context) : ChatDatastore {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    override var state: ChatStatus
        get() = ChatStatus.valueOf(prefs.getStringOrDefault(KEY_STATE, "IDLE"))
        set(value) = prefs.edit().putString(KEY_STATE, value.name).apply()

    override var chatId: String
        get() = prefs.getStringOrEmpty(KEY_CHAT_ID)
        set(value) = prefs.edit().putString(KEY_CHAT_ID, value).apply()

    override var chatToken: String
        get() = prefs.getStringOrEmpty(KEY_TOKEN)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    override fun clear() {
        // Unlike the setters' apply, commit writes synchronously before clear returns.
        prefs.edit().clear().commit()
    }

    override fun setFinishedReason(value: ChatStateReason) {
        // Written only; nothing in this class reads the finished reason back.
        prefs.edit().putString(KEY_FINISHED_REASON, value.name).apply()
    }

    /**
     * Reads chatId afresh from preferences on each call.
     */
    override fun isChat(aChatId: String) = this.chatId == aChatId

    companion object {
        private const val PREF_NAME = "com.melvinia.beacon.chat_prefs"
        private const val KEY_CHAT_ID = "com.melvinia.beacon.CHAT_ID"
        private const val KEY_STATE = "com.melvinia.beacon.CHAT_STATE"
        private const val KEY_TOKEN = "com.melvinia.beacon.CHAT_TOKEN"
        private const val KEY_FINISHED_REASON = "com.melvinia.beacon.FINISHED_REASON"
    }
}
