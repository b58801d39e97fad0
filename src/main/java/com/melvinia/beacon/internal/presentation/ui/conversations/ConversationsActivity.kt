/*
 * Lists the customer's previous conversations through the StoreViewModel registered under
 * PREVIOUS_MESSAGES. The screen dispatches ShowMessages on start and on refresh, ShowPage when
 * scrolled near the end, and Login from the e-mail prompt, and onState renders each resulting
 * state. onState switches between the e-mail prompt, the list and the error view. It also drives
 * the EndlessScrollListener: a fresh list resets it, and a further page ends the pending load.
 * Both re-enable loading more only while hasMorePages is true.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.StoreViewModel
import app.common.ViewModelBase
import app.common.ViewState
import app.home.mvi.ConversationsResult
import app.home.mvi.LoginAction
import app.home.mvi.MessagesAction
import app.strings.BaseBeaconActivity
import app.ui.binding.ConversationsBinding
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.inject.modules.PREVIOUS_MESSAGES
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import conversations.ConversationListAdapter
import org.koin.core.qualifier.named
import ui.list.EndlessScrollListener

/**
 * Previous messages (ConversationsBinding) over ConversationsViewModel: the customer's
 * conversations with paging, or the e-mail prompt when the SDK has no e-mail yet.
 */
class ConversationsActivity : BaseBeaconActivity() {

    /**
     * Resolved lazily from Koin by the named qualifier.
     */
    override val eventBus: ViewModelBase by lazy { getKoin().get<StoreViewModel>(named(PREVIOUS_MESSAGES)) }
    private lateinit var binding: ConversationsBinding
    private val adapter by lazy {
        // Tapping a conversation opens ConversationActivity with its id.
        ConversationListAdapter({ startActivity(ConversationActivity.newIntent(this, it.id)) }, stringResolver)
    }
    private lateinit var scrollListener: EndlessScrollListener

    override fun initView() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ConversationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = stringResolver.getPreviousMessages()
        binding.toolbar.setNavigationOnClickListener { finish() }
        val layoutManager = LinearLayoutManager(this)
        with(binding.dataView.binding.recyclerView) {
            this.layoutManager = layoutManager
            adapter = this@ConversationsActivity.adapter
            // The listener uses the same layout manager as the list to decide when to load the
            // next page.
            scrollListener = object : EndlessScrollListener(layoutManager) {
                override fun onLoadMore(pageNumber: Int, totalItemsCount: Int, view: RecyclerView) =
                    eventBus.dispatchAction(MessagesAction.ShowPage(pageNumber))
            }
            addOnScrollListener(scrollListener)
        }
        with(binding.emailPromptView.binding) {
            text.text = stringResolver.getConfirmEmailToViewConversations()
            inputLayout.hint = stringResolver.getEmailLabel()
            // The address is trimmed before the Login action.
            saveButton.setOnClickListener { eventBus.dispatchAction(LoginAction.Login(emailInput.text.toString().trim())) }
        }
        binding.refreshLayout.setOnRefreshListener { eventBus.dispatchAction(MessagesAction.ShowMessages) }
        eventBus.dispatchAction(MessagesAction.ShowMessages)
    }

    override fun onState(state: ViewState) {
        // Every state stops the pull-to-refresh indicator.
        binding.refreshLayout.isRefreshing = false
        val data = binding.dataView.binding
        // The loading view is shown only for ViewState.Empty or ViewState.Loading and hidden for
        // every other state.
        data.loadingView.visibility = if (state == ViewState.Empty || state == ViewState.Loading) View.VISIBLE else View.GONE
        // UnhandledError is matched before Error, so it only ends a pending page load and leaves
        // the view as it is.
        when (state) {
            // no e-mail yet: ask for it
            ConversationsResult.Loading -> showPrompt(null)
            // Initial shows the prompt with the validation label as the input's error; Loading
            // shows it without one.
            ConversationsResult.Initial -> showPrompt(stringResolver.getEmailValidationLabel())
            is ConversationsResult.Conversations -> {
                showList()
                // A fresh result replaces the list rather than appending to it.
                adapter.clear()
                adapter.appendItems(state.convos)
                // The listener is reset before the flag is applied, so a single page with
                // hasMorePages false ends up with loading more disabled.
                scrollListener.resetAndEnable()
                scrollListener.setLoadMoreEnabled(state.hasMorePages)
            }
            is ConversationsResult.MoreConversations -> {
                adapter.appendItems(state.convos)
                // Ending the load lets the listener request the next page later.
                scrollListener.onLoadFinished()
                scrollListener.setLoadMoreEnabled(state.hasMorePages)
            }
            // No conversations shows a general error carrying the no-previous-messages text.
            ConversationsResult.Empty -> showError(ErrorView.ErrorType.GeneralError(description = stringResolver.getNoPreviousMessagesFound()))
            is ViewState.UnhandledError -> scrollListener.onLoadFinished()
            is ViewState.Error -> showError(ErrorView.ErrorType.BeaconViewStateError(state.exception,
                ErrorView.ErrorAction { eventBus.dispatchAction(MessagesAction.ShowMessages) }))
            else -> Unit
        }
    }

    private fun showPrompt(error: String?) {
        // The prompt hides the whole refresh layout, including the list and the error view.
        binding.refreshLayout.visibility = View.GONE
        binding.emailPromptView.visibility = View.VISIBLE
        binding.emailPromptView.binding.inputLayout.error = error
    }

    private fun showList() {
        binding.emailPromptView.visibility = View.GONE
        binding.refreshLayout.visibility = View.VISIBLE
        binding.dataView.binding.errorView.visibility = View.GONE
        // showList also clears any earlier error view.
        binding.dataView.binding.recyclerView.visibility = View.VISIBLE
    }

    private fun showError(type: ErrorView.ErrorType) {
        showList()
        // showError first calls showList to hide the prompt, then hides the list so only the error
        // remains.
        binding.dataView.binding.recyclerView.visibility = View.GONE
        binding.dataView.binding.errorView.setErrorType(type).visibility = View.VISIBLE
    }
}
