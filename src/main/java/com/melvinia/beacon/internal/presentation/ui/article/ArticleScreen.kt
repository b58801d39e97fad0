/*
 * Shows one help article full screen in a dialog over an activity and keeps following article
 * links inside that dialog. show wires the close button, the WebView link handling and the rating
 * clicks, then opens the dialog and starts load. load fetches the current articleId in the
 * activity's lifecycleScope and swaps between the loading, page and error views. openLink and the
 * rating callbacks both read the mutable articleId, so after a followed link they act on the newly
 * shown article.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.article.render.ArticleHtmlRenderer
import app.article.usecase.ArticleDetailsUseCase
import app.article.usecase.ArticleFeedbackUseCase
import app.koin.KoinAware
import app.links.LinkResolver
import app.ratings.ui.ArticleRatingBottomSheet
import app.strings.CustomTabLauncher
import app.strings.LocalizedStrings
import app.ui.binding.ArticleDetailsBinding
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.common.widget.rating.RatingView
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * An article over the home screen (ArticleDetailsBinding): its page, its links (articles open here,
 * other links in a custom tab) and the thumbs up / down rating; thumbs down offers search or ask.
 */
class ArticleScreen(
    private val activity: AppCompatActivity,
    private var articleId: String,
    private val onAsk: () -> Unit,
    private val onSearch: () -> Unit
) : KoinAware {
    private val detailsUseCase: ArticleDetailsUseCase by inject()
    private val feedbackUseCase: ArticleFeedbackUseCase by inject()
    private val renderer: ArticleHtmlRenderer by inject()
    private val linkResolver: LinkResolver by inject()
    private val customTabLauncher: CustomTabLauncher by inject()
    private val strings: LocalizedStrings by inject()
    /**
     * Inflated with no parent; show gives the root full-size layout params when it sets the root
     * as the dialog content.
     */
    val binding: ArticleDetailsBinding = ArticleDetailsBinding.inflate(activity.layoutInflater, null, false)
    val dialog = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar)
    /**
     * Maps each related article URL to its id; it stays empty until a load succeeds and is
     * replaced by each later success.
     */
    private var linkedArticles = emptyMap<String, String>()

    fun show() {
        dialog.setContentView(binding.root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        binding.articleClose.setOnClickListener { dialog.dismiss() }
        binding.articleWebView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from navigating by itself, so every tapped link
            // goes through openLink.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                openLink(request.url.toString())
                return true
            }
        }
        binding.ratingView.show(false, RatingView.RatingViewClicks(
            positiveClick = { rate(ArticleFeedbackUseCase.Feedback.Positive(articleId, articleId)) },
            negativeClick = { rate(ArticleFeedbackUseCase.Feedback.Negative(articleId, articleId)) },
            onSearchClick = { dialog.dismiss(); onSearch() },
            onTalkClick = { dialog.dismiss(); onAsk() }
        ))
        dialog.show()
        load()
    }

    /**
     * LoadArticle switches articleId and reloads in this same dialog; LoadExternalLink opens a
     * custom tab; NoAction ignores the tap.
     */
    fun openLink(url: String) = when (val action = linkResolver.resolve(url, linkedArticles)) {
        is LinkResolver.LinkAction.LoadArticle -> { articleId = action.articleId; load() }
        is LinkResolver.LinkAction.LoadExternalLink -> customTabLauncher.launch(action.url)
        LinkResolver.LinkAction.NoAction -> Unit
    }

    private fun load() {
        binding.articleLoadingView.visibility = View.VISIBLE
        binding.articleErrorView.visibility = View.GONE
        // Launched in the activity's lifecycleScope, so the fetch is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            val result = detailsUseCase.fetchArticleDetails(articleId)
            binding.articleLoadingView.visibility = View.GONE
            when (result) {
                is ArticleDetailsUseCase.Result.Success -> with(result.articleDetailsApi) {
                    linkedArticles = related.associate { it.url to it.id }
                    binding.articleTitle.text = name
                    binding.ratingView.visibility = View.VISIBLE
                    // The article URL serves as the base URL, so relative links and resources in
                    // the rendered page resolve against it.
                    binding.articleWebView.loadDataWithBaseURL(url, renderer.renderArticle(this, strings.getRelatedArticles()), "text/html", "utf-8", null)
                }
                else -> {
                    binding.articleErrorView.setErrorType(ErrorView.ErrorType.ArticleDetailError(strings.getDocsSearchErrorText(),
                        ErrorView.ErrorAction { load() }))
                    binding.articleErrorView.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun rate(feedback: ArticleFeedbackUseCase.Feedback) {
        activity.lifecycleScope.launch {
            // Any result other than Success shows nothing, so the rating view stays as it was.
            if (feedbackUseCase.submitFeedback(feedback) != ArticleFeedbackUseCase.Result.Success) return@launch
            // Positive feedback shows thanks in place; negative feedback opens a sheet whose
            // search and ask choices close the article dialog before calling back.
            if (feedback is ArticleFeedbackUseCase.Feedback.Positive) binding.ratingView.showThanksForFeedback()
            else ArticleRatingBottomSheet(activity).showWithListeners(
                onSearchClick = { dialog.dismiss(); onSearch() },
                onTalkClick = { dialog.dismiss(); onAsk() },
                onDismiss = null
            )
        }
    }
}
