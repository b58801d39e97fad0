package app.conversation

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

/**
 * A row of the previous-messages list.
 */
typealias Conversation = ConversationPreviewApi
