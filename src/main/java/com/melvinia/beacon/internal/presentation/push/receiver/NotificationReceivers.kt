/*
 * Broadcast receivers behind the actions of Beacon notifications: dismissing one, and sending a
 * reply typed inline into a chat or conversation notification. The reply receivers start Koin,
 * then send the text and update the notification in a coroutine that goAsync holds open, so the
 * network work outlives onReceive.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import app.beacon.ext.getIntentStringExtra
import app.beacon.ext.getRemoteInputText
import app.chat.ChatMessageSender
import app.koin.KoinAware
import app.koin.KoinHolder
import app.notification.ChatNotifier
import app.notification.ConversationNotifier
import com.melvinia.beacon.internal.presentation.ui.reply.ReplyResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import reply.SendReplyUseCase
import timber.log.Timber

private const val KEY_REPLY = "com.melvinia.beacon.ui.NOTIFICATION_KEY_REPLY"
private const val EXTRA_NOTIFICATION_ID = "android.intent.extra.NOTIFICATION_ID"
private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"

/**
 * Runs [work] off the main thread while the broadcast stays alive.
 */
private fun BroadcastReceiver.runAsync(work: suspend () -> Unit) {
    // goAsync keeps the broadcast alive after onReceive returns; finish in the finally block
    // releases it whether the work succeeds or throws.
    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
        try {
            work()
        } catch (e: Exception) {
            // Failures are only logged, and the notification is left as it was.
            Timber.e(e, "Notification reply failed")
        } finally {
            pending.finish()
        }
    }
}

/**
 * "Mark as read" on a Beacon notification: removes it.
 */
class MarkAsReadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 marks a missing id; nothing is cancelled then.
        val id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        if (id != -1) {
            NotificationManagerCompat.from(context).cancel(id)
        }
    }
}

/**
 * A reply typed in a chat notification: sent to the chat, then shown in the notification.
 */
class ChatNotificationReplyReceiver : BroadcastReceiver(), KoinAware {

    private val messageSender: ChatMessageSender by inject()
    private val chatNotifier: ChatNotifier by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // A missing or blank reply ends here without sending anything.
        val text = intent.getRemoteInputText(KEY_REPLY)?.toString()?.takeIf { it.isNotBlank() } ?: return
        val id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        // Started before runAsync because the injected fields are lazy and are first read inside
        // the coroutine.
        KoinHolder.start(context)
        runAsync {
            messageSender.sendMessage(text)
            // Runs only when sendMessage returns without throwing.
            chatNotifier.showReplyMessage(id, text)
        }
    }
}

/**
 * A reply typed in a conversation notification: sent to the conversation, then shown in the
 * notification.
 */
class ConversationNotificationReplyReceiver : BroadcastReceiver(), KoinAware {

    private val sendReplyUseCase: SendReplyUseCase by inject()
    private val conversationNotifier: ConversationNotifier by inject()

    override fun onReceive(context: Context, intent: Intent) {
        val text = intent.getRemoteInputText(KEY_REPLY)?.toString()?.takeIf { it.isNotBlank() } ?: return
        val id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        val conversationId = intent.getIntentStringExtra(EXTRA_CONVERSATION_ID)
        KoinHolder.start(context)
        runAsync {
            // The notification is updated only when the reply result is Success; any other result
            // leaves it unchanged.
            if (sendReplyUseCase.sendReply(conversationId, text, emptyList()) is ReplyResult.Success)
                conversationNotifier.updateConversationMessage(id, conversationId, text)
        }
    }
}
