/*
 * Koin modules that wire the Beacon's main object graph: stored prefs, texts and colours, the HTTP
 * stack and its Retrofit service, the repository, the use cases, notification handling and the
 * view models looked up by name. Definitions are resolved lazily by type through get(), so the
 * order of the modules doesn't matter, but every type a definition asks for must come from some
 * loaded module. For example, networkModule reads the SharedPreferences of appModule, and
 * provideApiClient reuses the BeaconRepositoryImpl of networkModule. single gives one shared
 * instance per container; factory gives a new one on each request.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import analytics.AnalyticsTracker
import app.article.render.ArticleHtmlRenderer
import app.article.usecase.ArticleDetailsUseCase
import app.article.usecase.ArticleFeedbackUseCase
import app.article.usecase.ArticleSearchUseCase
import app.article.usecase.SuggestedArticlesUseCase
import app.attachments.ResolveUrisToAttachmentUseCase
import app.attributes.MoshiJsonCodec
import app.attributes.PrefsBeaconDatastore
import app.beacon.navigation.BackNavigationPolicy
import app.chat.ChatAgentAvailabilityUseCase
import app.common.StoreViewModel
import app.conversation.ConversationFetcher
import app.conversation.MessageFormStateLoader
import app.conversation.PrefilledFormSaver
import app.cookie.CookieDatastore
import app.cookie.CookieInterceptor
import app.docs.cookies.CookiePersister
import app.docs.cookies.DocsCookieStore
import app.home.mvi.MviExceptionLogger
import app.http.DeviceIdInterceptor
import app.http.HttpClientBuilder
import app.http.SdkInfoInterceptor
import app.http.UserAgentInterceptor
import app.links.LinkResolver
import app.mock.beacon.ApiClient
import app.mock.beacon.BeaconRepositoryImpl
import app.notification.ConversationNotifier
import app.notifications.MessagingNotificationHandler
import app.notifications.NotificationHandler
import app.repository.BeaconRepository
import app.strings.AttachmentHelper
import app.strings.AttachmentFileSystem
import app.strings.BeaconColors
import app.strings.ColorTheme
import app.strings.CustomTabLauncher
import app.strings.LocalizedStrings
import app.strings.UriPermissionHelper
import article.links.EmbeddedUrlParser
import chat.GetConfigUseCase
import chat.HomeScreenLoader
import chat.IdentifyCustomerUseCase
import chat.screen.ScreenRouter
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.util.BeaconSDKApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.core.util.DeviceTime
import com.melvinia.beacon.internal.data.remote.BeaconUiApiService
import com.melvinia.beacon.ui.R
import com.melvinia.common.mvi.MviCoroutineConfig
import conversations.ConversationsViewModel
import draft.DraftStore
import json.JsonParser
import notification.ChatNotificationParser
import notification.NotificationChannelsSetup
import notification.NotificationHelper
import notification.PushSubscriptionDelegate
import notification.NotificationChannelsCreator
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import push.PushMessagingHandler
import reply.AttachmentUploaderUseCase
import reply.GetConversationsUseCase
import reply.SendReplyUseCase
import reply.SubmitEmailUseCase
import repository.ArticleRepository
import retrofit2.Retrofit

/**
 * Stored state, texts and colours, and the helpers every screen uses.
 */
val appModule = module {
    // One private prefs file for the SDK; this same instance is read for the API_URL override
    // below and by any other module that asks for SharedPreferences.
    single { androidContext().getSharedPreferences("com.melvinia.beacon.prefs", Context.MODE_PRIVATE) }
    single<BeaconDatastore> { PrefsBeaconDatastore(get()) }
    // MoshiJsonCodec is an object, so every JsonParser request gets the same codec, and its
    // converter factory feeds the Retrofit setups.
    single<JsonParser> { MoshiJsonCodec }
    single<BeaconColors> { ColorTheme(androidContext(), get()) }
    single { LocalizedStrings(androidContext().resources, get()) }
    single { BackNavigationPolicy(get()) }
    single { CustomTabLauncher(androidContext(), get()) }
    single { EmbeddedUrlParser(get()) }
    single { LinkResolver(get()) }
    single { ArticleHtmlRenderer() }
    single { DraftStore(androidContext(), get()) }
    single { UriPermissionHelper(androidContext()) }
    single { AttachmentFileSystem(androidContext(), get()) }
    single { AttachmentHelper(get(), get()) }
    single { AnalyticsTracker() }
    single { DeviceTime() }
}

/**
 * The Beacon API over HTTP, at the base URL of string hs_beacon_api_url (the SDK pref API_URL, when
 * set, names another one).
 */
val networkModule = module {
    single<CookieDatastore> { DocsCookieStore(androidContext()) }
    single { CookiePersister(get()) }
    single {
        // DeviceInformation and BeaconSDKApplicationInformation are built here with plain
        // constructors, not taken from the container, so each interceptor gets its own instance.
        HttpClientBuilder()
            .setUserAgentInterceptor(UserAgentInterceptor(get(), DeviceInformation(), BeaconSDKApplicationInformation()))
            .setDeviceIdInterceptor(DeviceIdInterceptor(get()))
            .setCookieInterceptor(CookieInterceptor(get()))
            .setSdkInfoInterceptor(SdkInfoInterceptor(BeaconSDKApplicationInformation()))
            .setCompressionEnabled(true)
            .setFallbackEnabled(true)
            .build()
    }
    single {
        Retrofit.Builder()
            .baseUrl(get<SharedPreferences>().getString(API_URL, null) ?: androidContext().getString(R.string.hs_beacon_api_url))
            .client(get())
            .addConverterFactory(get<JsonParser>().getConverterFactory())
            .build()
    }
    single { get<Retrofit>().create(BeaconUiApiService::class.java) }
    // One shared instance; provideApiClient hands out this same object as ApiClient.
    single { BeaconRepositoryImpl(get(), get(), get(), get(), get()) }
}

/**
 * The repository between the screens and the API, with its caches.
 */
val dataModule = module {
    // Callers asking for ArticleRepository get the BeaconRepository implementation.
    single<ArticleRepository> { BeaconRepository(get(), get(), get(), get(), get()) }
    single { BeaconArticlesSuggestionConverter() }
}

val useCasesModule = module {
    // Each injection builds a fresh instance of every use case below; only their dependencies may
    // be shared.
    factory { SuggestedArticlesUseCase(get(), get(), get()) }
    factory { ArticleSearchUseCase(get(), get()) }
    factory { ArticleDetailsUseCase(get(), get()) }
    factory { ArticleFeedbackUseCase(get()) }
    factory { IdentifyCustomerUseCase(get(), get()) }
    factory { GetConfigUseCase(get()) }
    factory { ChatAgentAvailabilityUseCase(get(), get()) }
    factory { HomeScreenLoader(get(), get(), get(), get(), get(), get()) }
    factory { ScreenRouter(get(), get(), get(), get(), get()) }
    factory { ResolveUrisToAttachmentUseCase(get()) }
    factory { MessageFormStateLoader(get(), get(), get()) }
    factory { PrefilledFormSaver(get()) }
    factory { GetConversationsUseCase(get()) }
    factory { ConversationFetcher(get(), get()) }
    factory { SubmitEmailUseCase(get(), get()) }
    factory { AttachmentUploaderUseCase(get()) }
    factory { SendReplyUseCase(get(), get(), get(), get(), get(), get()) }
    factory { PushSubscriptionDelegate(get(), get()) }
}

/**
 * Notifications for conversation replies, and the push entry.
 */
val pushModule = module {
    // Looked up from the system once and shared.
    single { androidContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    single<NotificationChannelsCreator> { NotificationChannelsSetup(get(), get()) }
    single { NotificationHelper(get(), get()) }
    single<NotificationHandler> { MessagingNotificationHandler(androidContext(), get(), get(), get()) }
    single { ConversationNotifier(androidContext(), get(), get(), get()) }
    single { ChatNotificationParser() }
    single { PushMessagingHandler(get(), get(), get()) }
}

/**
 * Reducers and where their work runs.
 */
val domain = module {
    // One coroutine config for all reducers, with MviExceptionLogger as its exception logger.
    single { MviCoroutineConfig(MviExceptionLogger()) }
    // Qualified by PREVIOUS_MESSAGES, so it is found only when injected with
    // named(PREVIOUS_MESSAGES); each request wraps a new ConversationsViewModel in a new
    // StoreViewModel.
    factory(named(PREVIOUS_MESSAGES)) { StoreViewModel(ConversationsViewModel(get(), get())) }
}

/**
 * View models of the custom views, by the names the views inject.
 */
val customViewModule = module {
    // The qualifier strings must match exactly what the custom views pass to named(); a mismatch
    // leaves the definition unresolved. Each request builds a new view model and a new reducer.
    factory(named("CV_CHAT_HEADER")) {
        com.melvinia.common.mvi.MviViewModel(chatheader.ChatHeaderReducer(get(), get()))
    }
    factory(named("CV_CHAT_RATING")) {
        com.melvinia.common.mvi.MviViewModel(app.chat.rating.ChatRatingReducer(get(), get()))
    }
}

/**
 * The API the Beacon talks to: [BeaconRepositoryImpl] over the network.
 */
fun provideApiClient(): Module = module {
    // Binds ApiClient to the BeaconRepositoryImpl single of networkModule, so this module works
    // only when networkModule is loaded too.
    single<ApiClient> { get<BeaconRepositoryImpl>() }
}

/** SDK pref that overrides the API base URL of string hs_beacon_api_url. */
const val API_URL = "com.melvinia.beacon.API_URL"

/**
 * Qualifier name for the previous-messages view model in the domain module.
 */
const val PREVIOUS_MESSAGES = "PREVIOUS_MESSAGES"
