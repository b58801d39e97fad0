/*
 * Decides which ScreenRoute a requested screen should get. navigateWithSignature stores the
 * signature, then loads the config from the cache. A config failure becomes an Error route.
 * Otherwise routing first checks for an active chat, then identifies the customer, then matches
 * the selector's screen against the config flags. Failures from identification or routing come
 * back as Error routes, while cancellation is rethrown.
 */
package chat.screen

import app.chat.ChatAgentAvailabilityUseCase
import chat.GetConfigUseCase
import chat.IdentifyCustomerUseCase
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.model.BeaconScreens
import app.chat.state.ChatState
import repository.DataSource
import kotlin.coroutines.cancellation.CancellationException

class ScreenRouter(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase,
    private val getConfigUseCase: GetConfigUseCase
) {

    /**
     * NoOpRoute means no screen change: a chat is already active or an agent is available.
     * HiddenRoute means the screen's feature flag is off.
     */
    sealed class ScreenRoute {
        object NoOpRoute : ScreenRoute()
        object HiddenRoute : ScreenRoute()
        data class Error(val exception: Throwable) : ScreenRoute()

        data class GoToArticle(val id: String) : ScreenRoute()
        object ContactFormRoute : ScreenRoute()
        object PreviousMessagesRoute : ScreenRoute()
    }

    suspend fun navigateWithSignature(
        selector: BeaconScreenSelector,
        signature: String
    ): ScreenRoute {
        // The signature is stored before the config is loaded, so it stays set even when loading
        // fails and an Error route is returned.
        datastore.signature = signature

        return loadConfig(
            selector = selector,
            dataSource = DataSource.CACHE
        )
    }

    /**
     * The cached source is the only one passed in from this class, and the config result is mapped
     * directly to either routing or an Error route.
     */
    private suspend fun loadConfig(
        selector: BeaconScreenSelector,
        dataSource: DataSource
    ): ScreenRoute =
        when (val configResult = getConfigUseCase.getConfig(dataSource)) {
            is GetConfigUseCase.ConfigResult.ConfigSuccess -> routeWithConfig(
                selector = selector,
                config = configResult.config
            )
            is GetConfigUseCase.ConfigResult.ConfigFailure -> ScreenRoute.Error(configResult.exception)
        }

    // An active chat takes precedence over any requested screen.
    private suspend fun routeWithConfig(
        selector: BeaconScreenSelector,
        config: BeaconConfigApi
    ): ScreenRoute =
        if (chatState.isActive()) {
            ScreenRoute.NoOpRoute
        } else {
            try {
                // Identification runs before the screen is checked, so an identification failure
                // gives an Error route for every screen.
                identifyCustomerUseCase.identifyCustomer()

                routeForScreen(
                    selector = selector,
                    missingIdentityIsValid = config.messagingEnabled,
                    isDocsEnabled = config.docsEnabled,
                    isChatConfigured = config.messaging.chatEnabled
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation propagates instead of
                // being caught by the Throwable branch below.
                throw e
            } catch (e: Throwable) {
                // Any other failure from customer identification or routing, including the
                // unsupported-screen IllegalArgumentException, becomes an Error route instead of
                // propagating.
                ScreenRoute.Error(e)
            }
        }

    /**
     * missingIdentityIsValid carries config.messagingEnabled, and it gates the contact form and
     * previous messages screens.
     */
    private suspend fun routeForScreen(
        selector: BeaconScreenSelector,
        missingIdentityIsValid: Boolean,
        isDocsEnabled: Boolean,
        isChatConfigured: Boolean
    ): ScreenRoute =
        when (selector.screen) {
            // The article id must be args[0] and a String; a missing or non-String argument
            // throws, which routeWithConfig turns into an Error route.
            BeaconScreens.ARTICLE_SCREEN ->
                routeIf(isDocsEnabled, ScreenRoute.GoToArticle(selector.args[0] as String))
            BeaconScreens.CONTACT_FORM_SCREEN ->
                routeIf(missingIdentityIsValid, ScreenRoute.ContactFormRoute)
            BeaconScreens.PREVIOUS_MESSAGES ->
                routeIf(missingIdentityIsValid, ScreenRoute.PreviousMessagesRoute)
            BeaconScreens.CHAT ->
                routeChat(missingIdentityIsValid, isChatConfigured)
            else ->
                throw IllegalArgumentException(
                    "The ${selector.screen} route is handled by the AskAnswers(home) screen."
                )
        }

    private fun routeIf(
        isEnabled: Boolean,
        route: ScreenRoute
    ): ScreenRoute = if (isEnabled) route else ScreenRoute.HiddenRoute

    /**
     * For example, if chat is configured, no agent is available and messaging is enabled, the
     * result is ContactFormRoute; with messaging disabled, it is HiddenRoute instead.
     */
    private suspend fun routeChat(
        missingIdentityIsValid: Boolean,
        isChatConfigured: Boolean
    ): ScreenRoute =
        if (!isChatConfigured) {
            ScreenRoute.HiddenRoute
        } else {
            // When an agent is available, NoOpRoute is returned rather than a screen route.
            if (chatAgentAvailabilityUseCase.execute()) {
                ScreenRoute.NoOpRoute
            } else {
                routeIf(missingIdentityIsValid, ScreenRoute.ContactFormRoute)
            }
        }
}
