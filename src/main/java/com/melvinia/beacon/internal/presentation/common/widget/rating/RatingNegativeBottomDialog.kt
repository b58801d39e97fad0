/*
 * Bottom sheet that offers two escalation cards, search and talk. The layout is inflated in init,
 * then onCreate fills in localized strings and button colors from injected services. The show
 * overload wires the caller's callbacks before calling the base show. A card click runs its
 * callback and then dismisses the sheet.
 */
package com.melvinia.beacon.internal.presentation.common.widget.rating

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.koin.KoinAware
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import com.melvinia.beacon.internal.presentation.extensions.view.applyButtonColors
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal class RatingNegativeBottomDialog(context: Context) : BottomSheetDialog(context, R.style.hs_beacon_BottomSheetDialog), KoinAware {

    /**
     * Koin inject is lazy, so both services are resolved on first use, which happens in onCreate.
     */
    private val stringResolver: LocalizedStrings by inject()
    private val colors: BeaconColors by inject()

    init {
        // The parent is null because no window container exists yet; BottomSheetDialog wraps this
        // view in its own sheet container.
        @SuppressLint("InflateParams")
        val contentView = View.inflate(context, R.layout.hs_beacon_view_rating_bar_negative, null)
        setContentView(contentView)
    }

    /**
     * Both icons get circular backgrounds in button colors.
     */
    private fun applyColors() {
        findViewById<ImageView>(R.id.escalationSearchIcon)!!.applyButtonColors(colors, hasCircularBackground = true)
        findViewById<ImageView>(R.id.escalationTalkIcon)!!.applyButtonColors(colors, hasCircularBackground = true)
    }

    /**
     * Each !! assumes the inflated layout has that id; a missing view throws NullPointerException
     * during onCreate.
     */
    private fun applyStrings() {
        findViewById<TextView>(R.id.escalationTitle)!!.text = stringResolver.getEscalationWhatNext()
        findViewById<TextView>(R.id.escalationCardSearchTitle)!!.text = stringResolver.getEscalationSearchTitle()
        findViewById<TextView>(R.id.escalationCardSearchMessage)!!.text = stringResolver.getEscalationSearchText()

        findViewById<TextView>(R.id.escalationCardTalkTitle)!!.text = stringResolver.getEscalationTalkTitle()
        findViewById<TextView>(R.id.escalationCardTalkMessage)!!.text = stringResolver.getEscalationTalkText()

        findViewById<Button>(R.id.hs_beacon_feedbackText)!!.text = stringResolver.getEscalationThanksFeedback()
    }

    /**
     * The section callback runs before the dismiss; a dismiss does not fire onCancelListener.
     */
    private fun onSectionClicked(view: View, onClick: ((View) -> Unit)?) {
        onClick?.invoke(view)
        this.dismiss()
    }

    /**
     * onCreate runs only when the dialog is first created, so strings and colors are applied once
     * per instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStrings()
        applyColors()
    }

    fun show(
        onSearchClick: (View) -> Unit,
        onTalkClick: (View) -> Unit,
        onCancelListener: (() -> Unit)? = null
    ) {
        // onCancelListener is wired to cancel only, so it runs once on a cancel and not on a
        // card click.
        setOnDismissListener(null)
        setOnCancelListener {
            onCancelListener?.invoke()
        }
        // findViewById works before show() because init already set the content view.
        findViewById<CardView>(R.id.escalationCardSearch)!!.setOnClickListener {
            onSectionClicked(it, onSearchClick)
        }
        findViewById<CardView>(R.id.escalationCardTalk)!!.setOnClickListener {
            onSectionClicked(it, onTalkClick)
        }
        // Resolves to the base no-argument Dialog.show, which triggers onCreate the first time.
        show()
    }
}
