/*
 * Shows one error screen inside a vertical layout inflated from a fixed layout resource, with its
 * strings taken from a Koin-injected localizer. A caller picks an ErrorType and passes it to
 * setErrorType, which maps it to an image, an optional title, a description and an optional action
 * button, then binds them to the child views. The layout must be inflated before any binding, and
 * each later call overwrites the earlier state.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.koin.KoinAware
import app.strings.LocalizedStrings
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.setVisible
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr),
    KoinAware {

    /**
     * Resolved lazily through Koin on first use, so the view only needs Koin started before
     * setErrorType runs.
     */
    private val stringResolver: LocalizedStrings by inject()

    /**
     * With no buttonText, or an empty one, the button shows the localized try-again label.
     */
    data class ErrorAction(
        val buttonText: String? = null,
        val onButtonClick: () -> Unit
    )

    init {
        // Passing this as root attaches the inflated children directly, which is why setErrorType
        // can find them with findViewById on itself.
        inflate(context, R.layout.hs_beacon_view_error, this)
    }

    /**
     * Returns the same view so a caller can chain calls after it.
     */
    internal fun setErrorType(errorType: ErrorType): ErrorView {
        // Kept for GeneralError and BeaconViewStateError, which set no image of their own.
        var imageRes = R.drawable.hs_beacon_error_blocks
        // Only ArticleDetailError and NoResults set a title; for the other types it stays empty,
        // so the title view is hidden.
        var title = ""
        var errorAction: ErrorAction? = null

        val description: String = when (errorType) {
            is ErrorType.MisconfigurationError -> {
                val description = stringResolver.getConfigError
                imageRes = R.drawable.hs_beacon_ic_config_error
                errorAction = null
                description
            }

            is ErrorType.ArticleDetailError -> {
                title = stringResolver.getArticleErrorTitle()
                imageRes = R.drawable.hs_beacon_ic_article_error
                errorAction = errorType.errorAction
                errorType.description
            }

            is ErrorType.NoResults -> {
                title = errorType.title
                imageRes = R.drawable.hs_beacon_ic_search_empty
                errorAction = errorType.errorAction
                errorType.description
            }

            is ErrorType.GeneralError -> {
                errorAction = errorType.errorAction
                errorType.description
            }

            is ErrorType.BeaconViewStateError -> {
                // The description comes from the localizer's message for this throwable rather
                // than from the caller.
                val description = stringResolver.getNetworkErrorMessage(errorType.throwable)
                errorAction = errorType.errorAction
                description
            }
        }

        val errorTitle = findViewById<TextView>(R.id.errorTitle)
        errorTitle.text = title
        errorTitle.setVisible(!title.isBlank())

        val errorDescription = findViewById<TextView>(R.id.errorDescription)
        errorDescription.text = description
        // The description is always shown, even when it is empty.
        errorDescription.show()

        val errorImageView = findViewById<ImageView>(R.id.errorImage)
        errorImageView.setImageResource(imageRes)

        // MisconfigurationError always clears the action, so that type never shows a button.
        if (errorAction == null) {
            val errorActionButton = findViewById<Button>(R.id.errorActionButton)
            errorActionButton.hide()
        } else {
            val errorActionButton = findViewById<Button>(R.id.errorActionButton)
            // An empty button text falls back to the default label
            errorActionButton.text = errorAction.buttonText?.takeIf { it.isNotEmpty() }
                ?: stringResolver.getTryAgain()
            // Setting a new listener replaces the one from any earlier call, so a reused view
            // never fires a stale action.
            errorActionButton.setOnClickListener { errorAction.onButtonClick.invoke() }
            errorActionButton.show()
        }

        return this
    }

    /**
     * Being sealed lets the when expression above cover all five cases without an else branch.
     */
    sealed class ErrorType {
        object MisconfigurationError : ErrorType()

        data class ArticleDetailError(
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class NoResults(
            val title: String,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class GeneralError(
            val title: String? = null,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class BeaconViewStateError(
            val throwable: Throwable,
            val errorAction: ErrorAction? = null
        ) : ErrorType()
    }
}
