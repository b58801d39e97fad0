package app.chat

import app.chat.store.ChatDatastore
import app.notification.ChatNotifier

class ChatNotificationPresenter(
    private val chatDatastore: ChatDatastore,
    private val chatNotificationDisplayer: ChatNotifier
) {

    /**
     * Cancels the notification for the stored chat id, and does nothing when the id is null or
     * blank.
     */
    fun cancelChatNotification() {
        val chatId = chatDatastore.chatId
            ?.takeIf(String::isNotBlank)

        chatId?.let {
            chatNotificationDisplayer.cancelChatNotification(it)
        }
    }
}
