/*
 * Creates and keeps one Koin application for the Beacon code, separate from the global Koin
 * context. start builds it at most once under a lock from a module list and binds the application
 * context. KoinLocator then resolves dependencies from it whenever it is non-null.
 */
package app.koin

import android.content.Context
import com.melvinia.beacon.internal.presentation.inject.modules.appModule
import com.melvinia.beacon.internal.presentation.inject.modules.customViewModule
import com.melvinia.beacon.internal.presentation.inject.modules.dataModule
import com.melvinia.beacon.internal.presentation.inject.modules.domain
import com.melvinia.beacon.internal.presentation.inject.modules.networkModule
import com.melvinia.beacon.internal.presentation.inject.modules.provideApiClient
import com.melvinia.beacon.internal.presentation.inject.modules.pushModule
import com.melvinia.beacon.internal.presentation.inject.modules.useCasesModule
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatApp
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatData
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatDomain
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatPushModule
import com.melvinia.beacon.internal.presentation.inject.modules.chat.chatRealtime
import com.melvinia.beacon.internal.presentation.inject.modules.chat.provideChatApiModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

interface KoinHolder {
    companion object KoinSetup {
        var koinApplication: KoinApplication? = null
            private set
        /**
         * Guards the check-then-create in start so that concurrent callers build only one
         * application.
         */
        private val lock = Any()

        /**
         * Evaluated once, on first use of the companion, so provideApiClient() and
         * provideChatApiModule() run at that point rather than on each start.
         */
        val modules = listOf(
            appModule, networkModule, dataModule, useCasesModule, pushModule, domain, customViewModule,
            provideApiClient(), chatApp, provideChatApiModule(), chatData, chatRealtime, chatDomain,
            chatPushModule
        )

        fun start(context: Context, modules: List<Module> = this.modules) {
            synchronized(lock) {
                // Later calls are ignored, even when they pass a different modules list.
                if (koinApplication == null) {
                    koinApplication = koinApplication { configure(context, modules, this) }
                }
            }
        }

        private fun configure(context: Context, modules: List<Module>, application: KoinApplication) {
            // Uses the application context so that an Activity passed in is not retained by the
            // container.
            application.androidContext(context.applicationContext)
            application.modules(modules)
        }
    }
}
