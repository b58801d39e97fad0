/*
 * Starts a local HelpApiServer, points the SDK at it through shared preferences, restarts the
 * dependency container and loads the home screen, which must come back as answers with five
 * suggestions. The second half inflates each screen layout and each chat item layout under a
 * Material theme. Any layout, binding or view holder that fails to build fails the test. The
 * preferences must be written before KoinHolder.start, because the container is started only after
 * they are in place.
 */
package app.koin

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import app.model.AskState
import app.ui.binding.ArticleDetailsBinding
import app.ui.binding.ChatHeaderBinding
import app.ui.binding.ComposeReplyBinding
import app.ui.binding.ConversationBinding
import app.ui.binding.ConversationItemBinding
import app.ui.binding.ConversationsBinding
import app.ui.binding.HomeBinding
import app.ui.binding.RatingBarNegativeBinding
import app.ui.binding.SendMessageBinding
import chat.HomeScreenLoader
import com.melvinia.beacon.internal.presentation.inject.modules.API_URL
import chat.items.ChatViewHolderFactory
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The help SDK's container builds its screens' parts: the home content from the help API stand-in, and
 * every layout with its binding.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelpSdkTest {

    /**
     * Robolectric's application for this test; the preferences below and the container started
     * from it share this one context.
     */
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun homeLoadsSuggestionsAndLayoutsBind() {
        // the SDK's API is the help API stand-in; a fresh container for this test's Application
        val help = stubs.helpapi.HelpApiServer.start(0)
        help.addBeacon("sdk-test", "Help")
        // commit() writes synchronously, so the beacon id and the server's real URL are stored
        // before the container starts. The id matches the beacon just registered, and the URL
        // comes from baseUrl() because port 0 lets the server pick any free port.
        context.getSharedPreferences(com.melvinia.beacon.Beacon.PREFS_NAME, 0).edit()
            .putString("com.melvinia.beacon.BEACON_ID", "sdk-test").putString(API_URL, help.baseUrl()).commit()
        com.bridenor.android.HelpTest.resetKoin()
        KoinHolder.start(context)
        // runBlocking holds the test thread until the suspending load returns, so the server is
        // stopped only after its answer has arrived.
        val ask = runBlocking { KoinLocator.koin().get<HomeScreenLoader>().loadHomeScreen("", null, false) }
        help.stop()
        // Any other AskState subtype fails here, before the cast on the next line could throw.
        assertTrue(ask is AskState.AskAnswers)
        assertEquals(5, (ask as AskState.AskAnswers).suggestions.size)

        // A MaterialComponents theme on the context lets Material widgets in these layouts resolve
        // their theme attributes. The FrameLayout parent only supplies layout parameters, since
        // every inflate passes false for attaching to it.
        val themed = ContextThemeWrapper(context, com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val inflater = LayoutInflater.from(themed)
        val parent = FrameLayout(themed)
        ArticleDetailsBinding.inflate(inflater, parent, false)
        HomeBinding.inflate(inflater, parent, false)
        SendMessageBinding.inflate(inflater, parent, false)
        ComposeReplyBinding.inflate(inflater, parent, false)
        ConversationsBinding.inflate(inflater, parent, false)
        ConversationBinding.inflate(inflater, parent, false)
        ConversationItemBinding.inflate(inflater, parent, false)
        RatingBarNegativeBinding.inflate(inflater, parent, false)
        // The chat activity layout is inflated directly and ChatHeaderBinding is bound to it, so
        // the header's views must be found inside that layout.
        ChatHeaderBinding.bind(inflater.inflate(R.layout.hs_beacon_activity_chat, parent, false))
        val factory = ChatViewHolderFactory()
        // Every chat item layout id goes through createViewHolder with no-op callbacks. An id that
        // makes the factory throw fails the test.
        listOf(
            R.layout.hs_beacon_chat_item_agent_message, R.layout.hs_beacon_chat_item_customer_message,
            R.layout.hs_beacon_chat_item_line, R.layout.hs_beacon_chat_item_agent_attachment_image,
            R.layout.hs_beacon_chat_item_agent_attachment_generic, R.layout.hs_beacon_chat_item_agent_unfurled_media,
            R.layout.hs_beacon_chat_item_customer_attachment_image, R.layout.hs_beacon_chat_item_customer_attachment_generic,
            R.layout.hs_beacon_chat_item_customer_unfurled_media
        ).forEach { factory.createViewHolder(parent, it, {}, {}, {}, { _, _ -> }) }
    }
}
