package com.melvinia.beacon.internal.data.realtime

import app.chat.ChatUserUpdater
import app.chat.state.ChatState
import app.chat.store.ChatEventMapper
import app.chat.store.ChatEventRepository
import app.chat.store.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the local chat in step with the chat server while the chat is active: sends the events
 * waiting for upload, stores the server's events this device does not have yet, and takes up the
 * agent the server assigned. It stops once the chat is no longer active.
 */
class ChatEventSynchronizerService internal constructor(
    private val eventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val userUpdater: ChatUserUpdater,
    private val chatState: ChatState,
    private val mapper: ChatEventMapper,
    private val errorHandler: ChatErrorHandler,
    private val intervalMs: Long = 1000L
) {
    private var job: Job? = null

    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = CoroutineScope(Dispatchers.IO).launch {
            while (isActive && chatState.isActive()) {
                try {
                    sync()
                } catch (e: Throwable) {
                    errorHandler.handleChatMissingOrIgnore(e)
                }
                delay(intervalMs)
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun sync() {
        eventRepository.loadEventsByStatus(ChatEventStatus.TO_UPLOAD).forEach { eventRepository.resendEventById(it.id) }
        eventRepository.fetchAllChatEvents()
            .filterNot { eventRepository.containsEvent(it.id) }
            .forEach { eventRepository.saveEvent(it, ChatEventStatus.RECEIVED) }
        if (!chatState.isStarted()) {
            chatRepository.getChat(repository.DataSource.REMOTE_ONLY)
            chatRepository.getAgent()?.let { mapper.toUserApi(it, withId = false) }?.let { userUpdater.syncUser(it) }
        }
    }
}
