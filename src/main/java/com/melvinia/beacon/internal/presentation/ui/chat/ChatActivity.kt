package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.ui.binding.ChatHeaderBinding

/**
 * Stand-in for the chat screen (issue 14): only what the chat header, rating and notification
 * code reference.
 */
class ChatActivity : AppCompatActivity() {

    lateinit var binding: ChatHeaderBinding

    companion object {
        /**
         * The intent that opens the chat; [fromNotification] tells it was opened from one.
         */
        @JvmStatic
        fun a(context: Context, fromNotification: Boolean = false): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_FROM_NOTIFICATION, fromNotification)

        const val EXTRA_FROM_NOTIFICATION = "com.melvinia.beacon.ui.EXTRA_FROM_NOTIFICATION"
    }
}
