/*
 * Builds the home screen from the AskState that HomeScreenLoader returns for the signature extra.
 * load then uses the one-shot search and article extras, removing them so a reload does not repeat
 * them. show rebuilds the tabs and the Ask chooser and selects the page. The pager's page 0 holds
 * answers and page 1 holds Ask. Searching replaces the list for page 1 and appends later pages
 * requested by the EndlessScrollListener. A message sent with RESULT_OK triggers load again.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.article.usecase.ArticleSearchUseCase
import app.model.AskState
import app.model.SearchState
import app.strings.BaseBeaconActivity
import app.ui.binding.HomeBinding
import chat.HomeScreenLoader
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.ui.article.ArticleScreen
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import ui.ArticleAdapter
import ui.list.EndlessScrollListener

/**
 * The Beacon home screen: the Answers tab (suggested articles, search with paging) and the Ask tab
 * (chat when agents are there, send a message, previous messages), as HomeScreenLoader's AskState gives them.
 */
class HomeActivity : BaseBeaconActivity() {

    private lateinit var binding: HomeBinding
    private val homeScreenLoader: HomeScreenLoader by inject()
    private val articleSearchUseCase: ArticleSearchUseCase by inject()
    /**
     * The first callback opens an article; the second switches the pager to page 1, the Ask page.
     */
    private val adapter = ArticleAdapter({ openArticle(it) }, { binding.viewPager.currentItem = 1 })
    /**
     * Remembers the last non-empty term so onLoadMore fetches further pages of the same query.
     */
    private var searchTerm = ""
    private lateinit var scrollListener: EndlessScrollListener

    override fun initView() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = HomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Page order matters: index 0 is answers and index 1 is Ask, and currentTab ordinals and
        // the fixed page numbers below rely on it.
        val pages = listOf<View>(binding.answersView, binding.askPage)
        // The pages start as children of the pager. Removing them lets PagesAdapter add them back,
        // since it adds only a view that has no parent.
        binding.viewPager.removeAllViews()
        binding.viewPager.adapter = PagesAdapter(pages)
        binding.appBarExitButton.setOnClickListener { finish() }
        with(binding.answersView) {
            list.adapter = adapter
            searchField.hint = stringResolver.getSearchLabel()
            // Enter searches the trimmed text from page 1 and consumes the action.
            searchField.setOnEditorActionListener { field, _, _ -> search(field.text.toString().trim(), 1); true }
            scrollListener = object : EndlessScrollListener(layoutManager) {
                override fun onLoadMore(pageNumber: Int, totalItemsCount: Int, view: RecyclerView) = search(searchTerm, pageNumber)
            }
            list.addOnScrollListener(scrollListener)
        }
        load()
    }

    private fun load() {
        binding.loadingView.visibility = View.VISIBLE
        binding.errorView.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // A missing signature becomes an empty string; the other arguments are passed as
                // null and false.
                show(homeScreenLoader.loadHomeScreen(intent.getStringExtra(EXTRA_SIGNATURE).orEmpty(), null, false))
                // Each extra is removed before it is used, so a later load does not run the search
                // or open the article again.
                intent.getStringExtra(EXTRA_SEARCH)?.let { intent.removeExtra(EXTRA_SEARCH); binding.answersView.searchField.setText(it); search(it, 1) }
                intent.getStringExtra(EXTRA_ARTICLE)?.let { intent.removeExtra(EXTRA_ARTICLE); ArticleScreen(this@HomeActivity, it, ::askFromArticle, ::searchFromArticle).show() }
            } catch (e: Exception) {
                // The error view's retry reruns the whole load.
                showError(e) { load() }
            } finally {
                binding.loadingView.visibility = View.GONE
            }
        }
    }

    private fun show(state: AskState) {
        val tabs = binding.tabs
        // Tabs are cleared on every show and added back only for AskAnswers, so single-page states
        // have no tabs.
        tabs.removeAllTabs()
        when (state) {
            is AskState.AnswersOnly -> showAnswers(state.suggestions)
            is AskState.AskOnly -> showAsk(state.showPreviousMessages, state.chatAgentsAvailable)
            is AskState.AskAnswers -> {
                showAnswers(state.suggestions)
                showAsk(state.showPreviousMessages, state.chatAgentsAvailable)
                tabs.addTab(tabs.newTab().setText(stringResolver.getAnswers()))
                tabs.addTab(tabs.newTab().setText(stringResolver.getAsk()))
                tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) { binding.viewPager.currentItem = tab.position }
                    override fun onTabUnselected(tab: TabLayout.Tab) = Unit
                    override fun onTabReselected(tab: TabLayout.Tab) = Unit
                })
                // currentTab's ordinal indexes both the tab and the page; for example, ordinal 1
                // selects the Ask tab and page 1.
                tabs.getTabAt(state.currentTab.ordinal)?.select()
                binding.viewPager.currentItem = state.currentTab.ordinal
            }
        }
        // Single-page states jump straight to their page: AskOnly to page 1 and AnswersOnly to
        // page 0.
        if (state !is AskState.AskAnswers) binding.viewPager.currentItem = if (state is AskState.AskOnly) 1 else 0
    }

    private fun showAnswers(suggestions: List<Any>) {
        // Suggestions replace whatever the list showed before.
        adapter.clear()
        adapter.appendItems(suggestions)
    }

    private fun showAsk(showPreviousMessages: Boolean, chatAvailable: Boolean) {
        val chooser = binding.askChooserView
        // The chooser is rebuilt each time. Chat appears only when agents are available, send a
        // message always appears, and previous messages appears only when the flag is set.
        chooser.removeAllViews()
        if (chatAvailable) chooser.addView(Button(this).apply {
            text = stringResolver.chatButtonLabel
            setOnClickListener { startActivity(ChatActivity.newIntent(this@HomeActivity)) }
        })
        chooser.addView(Button(this).apply {
            text = stringResolver.getSendAMessage()
            setOnClickListener { openSendMessage() }
        })
        if (showPreviousMessages) chooser.addView(Button(this).apply {
            text = stringResolver.getPreviousMessages()
            setOnClickListener { startActivity(Intent(this@HomeActivity, ConversationsActivity::class.java)) }
        })
    }

    /** Page 1 replaces the list with the results; later pages (EndlessScrollListener) append. */
    private fun search(term: String, page: Int) {
        // An empty term does nothing and leaves searchTerm unchanged.
        if (term.isEmpty()) return
        searchTerm = term
        // A new query resets paging before its first page is requested.
        if (page == 1) scrollListener.resetAndEnable()
        lifecycleScope.launch {
            try {
                binding.errorView.visibility = View.GONE
                when (val result = articleSearchUseCase.searchArticles(term, page)) {
                    is SearchState.Initial -> { adapter.clear(); adapter.appendItems(result.items); scrollListener.setLoadMoreEnabled(result.hasMore) }
                    is SearchState.More -> { adapter.appendItems(result.items); scrollListener.setLoadMoreEnabled(result.hasMore) }
                    else -> {
                        // Any result other than a first or further page clears the list and stops
                        // paging. It then shows the no-results view, whose action opens send a
                        // message.
                        adapter.clear()
                        scrollListener.disable()
                        binding.errorView.setErrorType(ErrorView.ErrorType.NoResults(stringResolver.getDocsSearchEmptyText(),
                            stringResolver.getTryBroaderTerm(), ErrorView.ErrorAction(stringResolver.getSendAMessage()) { openSendMessage() }))
                        binding.errorView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // Retry repeats the same term and page.
                showError(e) { search(term, page) }
            } finally {
                // Runs on every outcome, errors included, so the listener can request pages again.
                scrollListener.onLoadFinished()
            }
        }
    }

    private fun openArticle(article: ArticleUI) {
        // Docs articles open in ArticleScreen; any other article opens its URL with ACTION_VIEW.
        if (article is ArticleDocUI) ArticleScreen(this, article.id, ::askFromArticle, ::searchFromArticle).show()
        else startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(article.url)))
    }

    private fun askFromArticle() = openSendMessage()

    private fun searchFromArticle() {
        // Returns to the answers page and tab and focuses the search field for a new query.
        binding.viewPager.currentItem = 0
        binding.tabs.getTabAt(0)?.select()
        binding.answersView.searchField.requestFocus()
    }

    /**
     * Started for a result so that onActivityResult can reload after a send.
     */
    private fun openSendMessage() = startActivityForResult(Intent(this, SendMessageActivity::class.java), SEND_MESSAGE)

    /** A message sent reloads the Ask tab, which then offers the previous messages. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result or any other request code does nothing.
        if (requestCode == SEND_MESSAGE && resultCode == RESULT_OK) load()
    }

    private fun showError(e: Throwable, retry: () -> Unit) {
        // The error view's action calls the given retry.
        binding.errorView.setErrorType(ErrorView.ErrorType.BeaconViewStateError(e, ErrorView.ErrorAction { retry() }))
        binding.errorView.visibility = View.VISIBLE
    }

    /** The pager shows its two pages from the layout. */
    private class PagesAdapter(private val pages: List<View>) : PagerAdapter() {
        override fun getCount() = pages.size
        /**
         * instantiateItem returns the page view itself, so the key matches by identity.
         */
        override fun isViewFromObject(view: View, obj: Any) = view === obj
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            pages[position].also { if (it.parent == null) container.addView(it) }
        /**
         * Pages are never removed, so both stay attached to the pager.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = Unit
    }

    companion object {
        /**
         * The intent that opens the home screen for the user with [signature].
         */
        @JvmStatic
        fun newIntent(context: Context, signature: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_SIGNATURE, signature)

        const val EXTRA_SIGNATURE = "com.melvinia.beacon.ui.EXTRA_SIGNATURE"
        const val EXTRA_SEARCH = "com.melvinia.beacon.ui.EXTRA_SEARCH"
        const val EXTRA_ARTICLE = "com.melvinia.beacon.ui.EXTRA_ARTICLE"
        /**
         * The request code that matches a send-message result in onActivityResult.
         */
        private const val SEND_MESSAGE = 4100
    }
}
