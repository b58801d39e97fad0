/*
 * Builds the Beacon home-screen state from remote config. It stores a non-blank signature, fetches
 * config and rethrows its failure, runs customer identification, then returns one of three
 * AskState shapes depending on which of Docs and Messaging are enabled. The private builders share
 * the datastore: hasConversations writes hasPreviousConversations, and canShowPreviousMessages
 * then reads it, so that write must come first in each builder. Agents and chat availability are
 * fetched only when their features are on.
 */
package chat

import app.article.usecase.SuggestedArticlesUseCase
import app.chat.ChatAgentAvailabilityUseCase
import app.model.AskState
import app.model.AskState.AnswersOnly
import app.model.AskState.AskAnswers
import app.model.AskState.AskOnly
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import com.melvinia.beacon.model.FocusMode
import repository.ArticleRepository

class HomeScreenLoader(
    private val datastore: BeaconDatastore,
    private val repository: ArticleRepository,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase,
    private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase,
    private val getArticleSuggestionsUseCase: SuggestedArticlesUseCase,
    private val getConfigUseCase: GetConfigUseCase
) {

    suspend fun loadHomeScreen(
        signature: String,
        homeScreen: HomeTab?,
        askFirst: Boolean
    ): AskState {
        // A blank signature leaves the stored one unchanged, but the given signature is still
        // passed into the returned state.
        if (signature.isNotBlank()) {
            datastore.signature = signature
        }

        // On a config failure its exception is rethrown, so nothing after this runs,
        // identification included.
        val config: BeaconConfigApi = when (val result = getConfigUseCase.execute()) {
            is GetConfigUseCase.ConfigResult.ConfigSuccess -> result.config
            is GetConfigUseCase.ConfigResult.ConfigFailure -> throw result.exception
        }

        // The returned IdentifyResult is discarded; this call matters only for its effect on the
        // datastore's shouldIdentifyCustomer flag.
        identifyCustomerUseCase.identifyCustomer()

        // Agents are fetched only when messaging is on, because only the AskOnly and AskAnswers
        // results carry them.
        val agents = if (config.messagingEnabled) {
            repository.fetchAgents()
        } else {
            emptyList()
        }

        // askFirst overrides the configured mode. For example, askFirst true with a null
        // homeScreen gives ASK_FIRST and opens on HomeTab.ASK.
        val focusMode = if (askFirst) FocusMode.ASK_FIRST else config.display.focusMode
        // An explicit homeScreen wins; otherwise ASK_FIRST opens on ASK and any other mode uses
        // HomeTab.ANSWERS.
        val entryScreen = homeScreen ?: if (focusMode == FocusMode.ASK_FIRST) {
            HomeTab.ASK
        } else {
            HomeTab.ANSWERS
        }

        // Branch order matters, because the second and third branches each test only one flag.
        // Messaging off and docs on gives AnswersOnly, messaging on and docs off gives AskOnly,
        // and both on gives AskAnswers.
        return when {
            !config.messagingEnabled && !config.docsEnabled -> throw SDKInitException("The Beacon has neither Docs nor Messaging enabled")
            !config.messagingEnabled -> loadArticleSuggestions(signature)
            !config.docsEnabled -> loadPreviousConversations(
                signature,
                config.messaging.chatEnabled,
                agents
            )
            else -> composeHomeContent(
                signature,
                entryScreen,
                focusMode,
                config.messaging.chatEnabled,
                agents
            )
        }
    }

    private suspend fun loadPreviousConversations(
        signature: String,
        chatEnabled: Boolean,
        agents: List<BeaconAgent>
    ): AskOnly {
        datastore.hasPreviousConversations = hasConversations()

        return AskOnly(
            showPreviousMessages = canShowPreviousMessages(),
            chatAgentsAvailable = fetchChatAvailability(chatEnabled),
            chatEnabled = chatEnabled,
            agents = agents,
            signature = signature
        )
    }

    private suspend fun loadArticleSuggestions(
        signature: String
    ): AnswersOnly {
        val articles = getArticleSuggestionsUseCase.loadSuggestions()

        return AnswersOnly(
            suggestions = articles.toArticleUiModels(),
            signature = signature
        )
    }

    private suspend fun composeHomeContent(
        signature: String,
        entryScreen: HomeTab,
        focusMode: FocusMode,
        chatEnabled: Boolean,
        agents: List<BeaconAgent>
    ): AskAnswers {
        val chatAgentsAvailable = fetchChatAvailability(chatEnabled)
        datastore.hasPreviousConversations = hasConversations()

        // The suggestions are not filtered, so each ArticleApi maps to exactly one ArticleUI.
        val articles = getArticleSuggestionsUseCase.loadSuggestions().toArticleUiModels()

        return AskAnswers(
            currentTab = entryScreen,
            suggestions = articles,
            showPreviousMessages = canShowPreviousMessages(),
            chatAgentsAvailable = chatAgentsAvailable,
            focusMode = focusMode,
            signature = signature,
            agents = agents
        )
    }

    /**
     * This is true only when previous messages are enabled in the datastore and the flag that
     * hasConversations stored is set.
     */
    private fun canShowPreviousMessages() =
        datastore.enablePreviousMessages && datastore.hasPreviousConversations

    private suspend fun hasConversations(): Boolean {
        // Without a user email the server is not queried and the result is false. With an email, a
        // count of 0 gives false and a count of 3 gives true.
        return if (datastore.userHasEmail()) {
            repository.countConversations() > 0
        } else {
            false
        }
    }

    /**
     * When chat is disabled, no availability request is made and agents are reported as
     * unavailable.
     */
    private suspend fun fetchChatAvailability(chatEnabled: Boolean) =
        if (chatEnabled) chatAgentAvailabilityUseCase.execute() else false

    private fun List<ArticleApi>.toArticleUiModels() = map { ArticleUI.fromApi(it) }
}
