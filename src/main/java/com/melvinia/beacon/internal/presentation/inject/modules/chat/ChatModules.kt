/*
 * Koin modules for chat: its stored session state, ids and event mapping, the Retrofit client of
 * the chat server, the Room database with its DAOs and repositories, the realtime synchronizer,
 * the chat use cases and the chat notifier. State holders, the database and the repositories are
 * singles shared by the whole process, while the use cases are factories built new on each
 * injection. These modules resolve types across each other and across the main Beacon modules;
 * provideChatApiModule reads SharedPreferences and JsonParser, which come from the main app
 * module.
 */
package com.melvinia.beacon.internal.presentation.inject.modules.chat

import app.chat.ChatAttachmentUploader
import app.chat.ChatEmailSubmitter
import app.chat.ChatLimitChecker
import app.chat.ChatMessageSender
import app.chat.ChatNotificationPresenter
import app.chat.ChatSessionController
import app.chat.ChatSessionLoader
import app.chat.ChatSessionStarter
import app.chat.ChatStartupCoordinator
import app.chat.ChatTypingIndicator
import app.chat.ChatUserUpdater
import app.chat.GetChatTokenUseCase
import app.chat.RateChatUseCase
import app.chat.SaveLineItemUseCase
import app.chat.StartChatUseCase
import app.chat.UploadEventsPostChatCreationUseCase
import app.chat.state.ChatEventSender
import app.chat.state.ChatState
import app.chat.store.ChatDatastore
import app.chat.store.ChatEventMapper
import app.chat.store.ChatEventRepository
import app.chat.store.ChatIdGenerator
import app.chat.store.ChatPrefsStore
import app.chat.store.ChatRepository
import app.chat.store.UserRepository
import app.chat.store.UuidIdGenerator
import app.notification.ChatNotifier
import android.content.SharedPreferences
import androidx.room.Room
import com.melvinia.beacon.internal.data.local.db.BeaconDatabase
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.RetrofitChatApiClient
import com.melvinia.beacon.ui.R
import json.JsonParser
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * The chat session: its stored state, ids and mapping.
 */
val chatApp = module {
    single<ChatDatastore> { ChatPrefsStore(androidContext()) }
    single { ChatState(get()) }
    single<ChatIdGenerator> { UuidIdGenerator() }
    single { ChatEventMapper() }
    // The ChatState is resolved once, when the handler is built, and is captured by the lambda;
    // each time the handler fires, it finishes that session with reason STALE_USER_ACTIVITY.
    single {
        val chatState = get<ChatState>()
        ChatErrorHandler { chatState.finish(ChatState.ChatStateReason.STALE_USER_ACTIVITY) }
    }
}

/**
 * The chat server, at the base URL of string hs_beacon_chat_api_url (the SDK pref CHAT_API_URL, when
 * set, names another one).
 */
fun provideChatApiModule(): Module = module {
    single<ChatApiClient> {
        val service = Retrofit.Builder()
            .baseUrl(get<SharedPreferences>().getString(CHAT_API_URL, null) ?: androidContext().getString(R.string.hs_beacon_chat_api_url))
            .client(OkHttpClient())
            .addConverterFactory(get<JsonParser>().getConverterFactory())
            .build()
            .create(ChatApiService::class.java)
        RetrofitChatApiClient(service, get())
    }
}

/**
 * The chat's local database and the repositories over it.
 */
val chatData = module {
    // One Room database file, beacon_chat.db, opened once per process; every DAO single below
    // comes from this instance.
    single { Room.databaseBuilder(androidContext(), BeaconDatabase::class.java, "beacon_chat.db").build() }
    single { get<BeaconDatabase>().userDao() }
    single { get<BeaconDatabase>().chatEnvelopeDao() }
    single { get<BeaconDatabase>().chatEventDao() }
    single { get<BeaconDatabase>().attachmentDao() }
    single { get<BeaconDatabase>().unfurledMediaDao() }
    single { UserRepository(get(), get()) }
    single { ChatRepository(get(), get(), get(), get(), get()) }
    single { ChatEventRepository(get(), get(), get(), get(), get(), get(), get()) }
}

/** SDK pref that overrides the chat API base URL of string hs_beacon_chat_api_url. */
const val CHAT_API_URL = "com.melvinia.beacon.CHAT_API_URL"

val chatRealtime = module {
    // A single, so the whole app shares one synchronizer.
    single { ChatEventSynchronizerService(get(), get(), get(), get(), get(), get()) }
}

val chatDomain = module {
    // Each chat use case below is a new instance per injection; dependencies such as ChatState and
    // the repositories are the shared singles of the other chat modules.
    factory { ChatMessageSender(get(), get(), get(), get(), get()) }
    factory { ChatSessionStarter(get(), get(), get(), get()) }
    factory { StartChatUseCase(get()) }
    factory { GetChatTokenUseCase(get(), get()) }
    factory { UploadEventsPostChatCreationUseCase(get()) }
    factory { SaveLineItemUseCase(get(), get()) }
    factory { RateChatUseCase(get(), get()) }
    factory { ChatStartupCoordinator(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { ChatSessionController(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { ChatSessionLoader(get(), get(), get(), get(), get()) }
    factory { ChatEmailSubmitter(get(), get()) }
    factory { ChatTypingIndicator(get()) }
    factory { ChatUserUpdater(get(), get(), get(), get()) }
    factory { ChatAttachmentUploader(get(), get(), get(), get()) }
    factory { ChatEventSender(get(), get(), get()) }
    factory { ChatLimitChecker() }
}

val chatPushModule = module {
    // The notifier is shared, while a new presenter is built for each request.
    single { ChatNotifier(androidContext(), get(), get(), get(), get()) }
    factory { ChatNotificationPresenter(get(), get()) }
}
