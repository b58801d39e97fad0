/*
 * Defines the closed set of inputs the home screen's MVI layer accepts. Each subclass carries only
 * the data its handling needs, and the sealed hierarchy lets a `when` over HomeAction be checked
 * for exhaustiveness.
 */
package app.home.mvi

import app.common.Action
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab

sealed class HomeAction : Action {

    data class GetBeacon(val signature: String, val askTabSelectedOverride: Boolean) : HomeAction()

    data class OnSendMessageResult(val signature: String, val messageSent: Boolean) : HomeAction()

    data class DoSearch(val query: String, val page: Int) : HomeAction()

    data class TabChange(val homeTab: HomeTab) : HomeAction()

    data class OpenArticle(val url: String) : HomeAction()

    data class OpenArticleLink(val url: String) : HomeAction()

    /**
     * destinationHomeTab is nullable, so a close can arrive with no target tab.
     */
    data class ArticlesClosed(val destinationHomeTab: HomeTab?) : HomeAction()

    data class OpenToSearch(
        val signature: String,
        val searchTerm: String
    ) : HomeAction()

    data object ClearSearchResults : HomeAction()
}
