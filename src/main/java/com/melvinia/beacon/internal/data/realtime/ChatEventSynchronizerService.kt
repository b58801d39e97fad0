package com.melvinia.beacon.internal.data.realtime

/**
 * Stand-in for the realtime chat sync (issue 14): only the start the chat session code calls.
 */
class ChatEventSynchronizerService {
    fun start() = Unit
}
