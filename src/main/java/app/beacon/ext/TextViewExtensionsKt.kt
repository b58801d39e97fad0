/*
 * Renders a TextView's raw text as HTML with images and links, sends link taps to a caller's
 * callback, and switches a TextInputLayout between its normal and error looks. setHtmlText reads
 * the current text as markup and replaces it with styled spans, so setUrlClickListener has
 * URLSpans to rewrite only once the text already holds them. setInputState chooses between
 * setNormalState and its own error branch, and both build their box stroke colors through
 * createStateColorList.
 */
package app.beacon.ext

import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat

import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.widget.GlideImageGetter
import com.melvinia.beacon.internal.presentation.extensions.HtmlListTagHandler
import com.melvinia.beacon.ui.R

import app.strings.BeaconColors

/**
 * Null or empty text returns at once, leaving the view untouched.
 */
fun TextView.setHtmlText() {
    if (text.isNullOrEmpty()) {
        return
    }

    val imageGetter = GlideImageGetter(this)
    // On N and above, list tags are rewritten into custom tags, which the HtmlListTagHandler given
    // to fromHtml then handles; below N the markup is parsed as it stands.
    val textToDisplay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this.text.toString())
    else
        this.text.toString()

    LinkifyCompat.addLinks(this, Linkify.ALL)
    // The image getter supplies drawables for img tags, and the tag handler receives tags the
    // legacy parser does not know.
    text = HtmlCompat.fromHtml(textToDisplay, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, HtmlListTagHandler())
}

/**
 * Each URLSpan is swapped for a ClickableSpan over the same range that passes the link's url to
 * onUrlClick, so taps no longer open links by default; a null callback leaves the links tappable
 * but doing nothing.
 */
fun TextView.setUrlClickListener(onUrlClick: ((String) -> Unit)?) {
    val spannable = SpannableStringBuilder.valueOf(text)
    val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)

    urlSpans.forEach { span ->
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onUrlClick?.invoke(span.url)
            }
        }, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        spannable.removeSpan(span) // Removes default style link from URLSpan
    }

    text = spannable
    // Without LinkMovementMethod, taps on the text are never dispatched to the ClickableSpans.
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Empty input leaves the current state, such as an error, unchanged; non-empty input resets to
 * normal with no end icon.
 */
fun TextInputLayout.applyDefaultStateIfNotEmpty(textValue: Editable, colors: BeaconColors) {
    if (textValue.isNotEmpty()) {
        setInputState(false, colors)
    }
}

/**
 * The error branch ignores endIconId and shows the error drawable, tinted with the focused error
 * color whether or not the field has focus.
 */
fun TextInputLayout.setInputState(
    isError: Boolean,
    colors: BeaconColors,
    @DrawableRes endIconId: Int? = null
) {
    if (!isError) {
        setNormalState(colors, endIconId)
    } else {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        endIconDrawable = context.getDrawable(R.drawable.hs_beacon_ic_text_input_error)
        boxBackgroundColor = ContextCompat.getColor(context, R.color.hs_beacon_input_field_error_bg)
        val errorColor = ContextCompat.getColor(context, R.color.hs_beacon_input_field_error_activation)
        boxStrokeColor = errorColor
        val errorColorList = createStateColorList(errorColor,
            ContextCompat.getColor(context, R.color.hs_beacon_input_field_error_activation_not_focused)
        )
        setBoxStrokeColorStateList(errorColorList)
        hintTextColor = errorColorList
        setEndIconTintList(ColorStateList.valueOf(errorColor))
    }
}

/**
 * A null endIconId removes the end icon. The stroke uses the theme's activation color only while
 * focused, and the hint and end icon share one default color for every state.
 */
fun TextInputLayout.setNormalState(
    colors: BeaconColors,
    @DrawableRes endIconId: Int? = null
) {
    if (endIconId == null) {
        endIconMode = TextInputLayout.END_ICON_NONE
    } else {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        endIconDrawable = context.getDrawable(endIconId)
    }

    boxBackgroundColor = ContextCompat.getColor(context, R.color.hs_beacon_transparent)
    setBoxStrokeColorStateList(createStateColorList(
        colors.activationColor(),
        ContextCompat.getColor(context, R.color.hs_beacon_input_field_activation_not_focused)
    ))
    val hintColor =
        ColorStateList.valueOf(
            ContextCompat.getColor(context, R.color.hs_beacon_default_hint_text)
        )
    hintTextColor = hintColor

    setEndIconTintList(hintColor)
}

/**
 * ColorStateList takes the first state set that matches, and an empty set matches any state, so it
 * must come last as the fallback: a focused field gets focusedColor, and every other state gets
 * unfocusedColor.
 */
private fun createStateColorList(focusedColor: Int, unfocusedColor: Int): ColorStateList {
    val pairs = arrayOf(
        intArrayOf(android.R.attr.state_focused),
        intArrayOf()
    )
    val colors = intArrayOf(focusedColor, unfocusedColor)
    return ColorStateList(pairs, colors)
}
