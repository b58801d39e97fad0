/*
 * Bottom bar of a message composer, holding a send button and an optional add-attachment button.
 * The init block inflates the layout into this view, and the binding is then resolved lazily from
 * the first child. render() wires both click callbacks, shows or hides the attachment button and
 * tints send for its enabled state.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.koin.KoinAware
import app.strings.BeaconColors
import app.ui.binding.ComposerBottomBarBinding
import com.melvinia.beacon.internal.presentation.extensions.views.applyColors
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal class BeaconComposerBottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes), KoinAware {
    private val colors: BeaconColors by inject()
    /**
     * Binds to getChildAt(0), which is the root inflated in init. The first access must therefore
     * come after init has run.
     */
    private val binding by lazy { ComposerBottomBarBinding.bind(getChildAt(0)) }
    private val messageSend get() = binding.messageSend
    private val addAttachment get() = binding.addAttachment

    init {
        inflate(context, R.layout.hs_beacon_view_composer_bottom_bar, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Starts send in its disabled colors until render() supplies the real state.
        messageSend.applyColors(false, colors)
    }

    fun render(
        showAttachment: Boolean,
        sendEnabled: Boolean,
        attachmentClick: () -> Unit,
        sendClick: () -> Unit
    ) {
        // The send listener is set whether or not sendEnabled is true. Only the colors applied at
        // the end of render() follow that flag.
        messageSend.setOnClickListener { sendClick() }

        if (showAttachment) {
            addAttachment.show()
            addAttachment.setOnClickListener { attachmentClick() }
        } else {
            addAttachment.hide()
        }

        messageSend.applyColors(sendEnabled, colors)
    }
}
