package com.melvinia.beacon.internal.presentation.extensions

import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import app.attachments.AttachmentMeta
import org.xml.sax.XMLReader
import retrofit2.HttpException

private const val NAME_PLACEHOLDER = "{{ name }}"

fun formatName(text: String, name: String): String = text.replace(NAME_PLACEHOLDER, name)

@JvmName("formatNameOrNull")
fun formatName(text: String?, name: String): String? = text?.replace(NAME_PLACEHOLDER, name)

fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun String.fromHtmlCompact(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

fun String.toSpannableStringBuilder(): SpannableStringBuilder = SpannableStringBuilder(this)

/**
 * Plain text with its web links, emails and phone numbers made clickable; the text is not read as
 * HTML.
 */
fun String.linkifyWithoutFromHtml(): Spannable =
    SpannableString(this).also { LinkifyCompat.addLinks(it, Linkify.ALL) }

/**
 * Article previews come as HTML snippets: shown as plain text on one line.
 */
fun String.cleanUpPreview(): String = fromHtml().toString().replace('\n', ' ').trim()

fun String.bindPreviewText(textView: TextView) {
    textView.text = cleanUpPreview()
    textView.visibility = if (isBlank()) TextView.GONE else TextView.VISIBLE
}

fun String.parseColor(): Int = Color.parseColor(if (startsWith("#")) this else "#$this")

/**
 * Up to two initials, from the first letters of the first and last words.
 */
fun String.initials(): String {
    val words = trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when (words.size) {
        0 -> ""
        1 -> words[0].take(1).uppercase()
        else -> (words.first().take(1) + words.last().take(1)).uppercase()
    }
}

fun CharSequence?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

val String.isImage: Boolean
    get() = startsWith("image/")

fun String.isExtensionValid(extensions: List<String>): Boolean =
    substringAfterLast('.', "").lowercase() in extensions

/**
 * The file name of an image URL, query left out; null when the URL has no path.
 */
fun String.imageUrlNameAndExtension(): String? =
    Uri.parse(this).lastPathSegment?.takeIf { it.isNotBlank() }

fun Uri.isContentScheme(): Boolean = scheme == "content"

fun HttpException.is404(): Boolean = code() == 404

fun HttpException.is409(): Boolean = code() == 409

private val invalidExtensions = listOf("exe", "bat", "cmd", "com", "msi", "scr", "vbs", "jar", "apk", "dll", "sh")

fun AttachmentMeta.extension(): String =
    name.substringAfterLast('.', "").ifEmpty {
        android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(type).orEmpty()
    }

fun AttachmentMeta.isValidExtension(): Boolean = extension().lowercase() !in invalidExtensions

/**
 * The display name, with the extension of its type added when the name has none.
 */
fun AttachmentMeta.nameWithExtension(): String =
    if (name.contains('.')) name else listOf(name, extension()).filter { it.isNotEmpty() }.joinToString(".")

/**
 * Renders list tags, which Html handles only from API 24: [replaceHtmlListTagsWithCustomListTags]
 * renames them so that they reach this handler, which draws bullets and numbers.
 */
class HtmlListTagHandler : Html.TagHandler {

    private val lists = ArrayDeque<Int>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
        when (tag) {
            UL -> if (opening) lists.addLast(-1) else lists.removeLastOrNull()
            OL -> if (opening) lists.addLast(0) else lists.removeLastOrNull()
            LI -> if (opening) {
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                val index = lists.removeLastOrNull() ?: -1
                if (index < 0) {
                    lists.addLast(index)
                    output.append("• ")
                } else {
                    lists.addLast(index + 1)
                    output.append("${index + 1}. ")
                }
            } else {
                output.append('\n')
            }
        }
    }

    companion object {
        private const val UL = "hs_ul"
        private const val OL = "hs_ol"
        private const val LI = "hs_li"

        fun replaceHtmlListTagsWithCustomListTags(html: String): String = html
            .replace(Regex("<(/?)ul(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$UL>")
            .replace(Regex("<(/?)ol(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$OL>")
            .replace(Regex("<(/?)li(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$LI>")
    }
}
