/*
 * Bottom-sheet dialog with two escalation choices, search and talk, whose texts and icon tints
 * come from injected strings and colors. The layout is inflated and set as content when the dialog
 * is constructed. Texts and tints are filled in during onCreate, and showWithListeners wires the
 * callbacks and then shows the sheet. Either button runs its callback and then closes the sheet.
 */
package app.ratings.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import app.beacon.ext.applyImageTint
import app.koin.KoinAware
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import app.ui.binding.RatingBarNegativeBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

class ArticleRatingBottomSheet(context: Context) : BottomSheetDialog(context, R.style.hs_beacon_BottomSheetDialog),
    KoinAware {

    private val stringResolver: LocalizedStrings by inject()
    private val colors: BeaconColors by inject()

    /**
     * Inflated eagerly with no parent, so the views already exist when init sets them as content,
     * before the dialog is created.
     */
    private val binding: RatingBarNegativeBinding =
        RatingBarNegativeBinding.bind(View.inflate(context, R.layout.hs_beacon_view_article_rating_bar_negative, null))

    init {
        setContentView(binding.root)
    }

    /**
     * Texts and tints are applied here, which is when the injected stringResolver and colors are
     * first read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindTexts()
        bindEscalationIcons()
    }

    private fun bindEscalationIcons() {
        binding.escalationSearchIcon.let { view ->
            view.applyImageTint(beaconColors = colors)
        }
        binding.escalationTalkIcon.let { view ->
            view.applyImageTint(beaconColors = colors)
        }
    }

    private fun bindTexts() {
        binding.escalationWhatNext.text = stringResolver.getEscalationWhatNext()

        binding.escalationSearchTitle.text = stringResolver.getEscalationSearchTitle()
        binding.escalationSearchText.text = stringResolver.getEscalationSearchText()

        binding.escalationTalkTitle.text = stringResolver.getEscalationTalkTitle()
        binding.escalationTalkText.text = stringResolver.getEscalationTalkText()

        binding.escalationThanks.feedbackButton.text = stringResolver.getEscalationThanksFeedback()
    }

    /**
     * Only dismiss calls onDismiss; a cancel also dismisses, so it runs once either way.
     */
    fun showWithListeners(
        onSearchClick: View.() -> Unit,
        onTalkClick: View.() -> Unit,
        onDismiss: (() -> Unit)?
    ) {
        // Each call replaces the earlier listeners. Clearing the cancel listener leaves the
        // dismiss listener as the only callback path.
        setOnDismissListener { onDismiss?.invoke() }
        setOnCancelListener(null)

        binding.escalationSearchButton.setOnClickListener {
            handleClick(it, onClick = onSearchClick)
        }
        binding.escalationTalkButton.setOnClickListener {
            handleClick(it, onClick = onTalkClick)
        }

        show()
    }

    /**
     * The callback receives the clicked button as its receiver. Dismissing afterwards also fires
     * onDismiss.
     */
    private fun handleClick(view: View, onClick: (View.() -> Unit)?) {
        onClick?.invoke(view)
        dismiss()
    }
}
