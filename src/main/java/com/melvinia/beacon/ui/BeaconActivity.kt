/*
 * Turns the launch intent into a single routing decision and leaves as soon as another screen is
 * open. onCreate inflates the binding, reads the screen selector and signature extras, and passes
 * them as one GetBeacon action to onAction. That starts route in a lifecycle coroutine. Default
 * and search screens go to the home screen once the config loads; other screens are mapped by
 * ScreenRouter. Each successful route starts its target and finishes this activity; a failure
 * stays here and shows the error view. The binding must be set before routing, because showError
 * writes to it.
 */
package com.melvinia.beacon.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.home.mvi.BeaconAction
import app.strings.BaseBeaconActivity
import app.ui.binding.CustomNavigateBinding
import chat.GetConfigUseCase
import chat.screen.ScreenRouter
import chat.screen.ScreenRouter.ScreenRoute
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.model.BeaconScreens
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * Launcher screen of the help SDK, opened by the host app: it loads the beacon (BeaconAction.GetBeacon)
 * and goes on to the screen the BeaconScreenSelector names, or shows the error view.
 */
class BeaconActivity : BaseBeaconActivity() {

    private lateinit var binding: CustomNavigateBinding
    private val screenRouter: ScreenRouter by inject()
    private val getConfigUseCase: GetConfigUseCase by inject()

    override fun initView() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CustomNavigateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // If the extra is missing or has another type, the default selector is used, so routing
        // always has a screen.
        val selector = intent.getSerializableExtra(EXTRA_SCREEN) as? BeaconScreenSelector ?: BeaconScreenSelector.default()
        onAction(BeaconAction.GetBeacon(intent.getStringExtra(EXTRA_SIGNATURE).orEmpty(), selector))
    }

    /**
     * lifecycleScope cancels the routing coroutine if the activity is destroyed before route
     * returns.
     */
    private fun onAction(action: BeaconAction) = when (action) {
        is BeaconAction.GetBeacon -> lifecycleScope.launch { route(action) }
    }

    private suspend fun route(action: BeaconAction.GetBeacon) {
        val screen = action.screenSelector.screen
        // For both screens, the selector's first argument becomes the search extra, or null when
        // there are no arguments.
        if (screen == BeaconScreens.DEFAULT || screen == BeaconScreens.SEARCH_SCREEN) {
            // the home screen (answers / ask) loads the beacon config; search opens there too
            when (val config = getConfigUseCase.execute()) {
                is GetConfigUseCase.ConfigResult.ConfigFailure -> showError(config.exception)
                is GetConfigUseCase.ConfigResult.ConfigSuccess -> open(HomeActivity.newIntent(this, action.signature)
                    .putExtra(HomeActivity.EXTRA_SEARCH, action.screenSelector.args.firstOrNull()))
            }
            // Returning here keeps these screens from also going through the router below.
            return
        }
        when (val route = screenRouter.navigateWithSignature(action.screenSelector, action.signature)) {
            is ScreenRoute.Error -> showError(route.exception)
            is ScreenRoute.GoToArticle -> open(HomeActivity.newIntent(this, action.signature).putExtra(HomeActivity.EXTRA_ARTICLE, route.id))
            ScreenRoute.ContactFormRoute -> open(Intent(this, SendMessageActivity::class.java))
            ScreenRoute.PreviousMessagesRoute -> open(Intent(this, ConversationsActivity::class.java))
            ScreenRoute.NoOpRoute -> open(ChatActivity.newIntent(this))
            // A hidden route closes the launcher without opening any screen.
            ScreenRoute.HiddenRoute -> finish()
        }
    }

    /**
     * Finishing right after the start removes this launcher from the back stack, so Back from the
     * target does not land on it.
     */
    private fun open(intent: Intent) {
        startActivity(intent)
        finish()
    }

    /**
     * The activity stays open, with the loading view swapped for the error view.
     */
    private fun showError(e: Throwable) {
        binding.loadingView.visibility = android.view.View.GONE
        binding.errorView.setErrorType(ErrorView.ErrorType.BeaconViewStateError(e))
        binding.errorView.visibility = android.view.View.VISIBLE
    }

    companion object {
        const val EXTRA_SCREEN = "com.melvinia.beacon.ui.EXTRA_SCREEN"
        const val EXTRA_SIGNATURE = "com.melvinia.beacon.ui.EXTRA_SIGNATURE"

        /**
         * This call sets no extras, so the default selector is used.
         */
        @JvmStatic
        fun open(context: Context) {
            context.startActivity(Intent(context, BeaconActivity::class.java))
        }
    }
}
