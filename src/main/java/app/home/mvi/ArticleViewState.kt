/*
 * Immutable article view state whose defaults are an empty list and isDocsOnly false.
 */
package app.home.mvi

import app.common.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.Article

data class ArticleViewState(
    val isDocsOnly: Boolean = false,
    val articles: List<Article> = emptyList()
) :
    ViewState
