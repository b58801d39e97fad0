package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Context
import android.content.Intent
import app.strings.BeaconActivity

/**
 * Stand-in for the conversation screen: only the intent that conversation notifications open.
 */
class ConversationActivity : BeaconActivity() {

    override fun initView() = Unit

    companion object {
        @JvmStatic
        fun a(context: Context, conversationId: String): Intent =
            Intent(context, ConversationActivity::class.java).putExtra(EXTRA_CONVERSATION_ID, conversationId)

        const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
    }
}
