/*
 * An EditText that accepts images from the keyboard or a paste. setMediaListener registers a
 * receive-content listener for image MIME types only. Each image URI the payload brings is passed
 * to the callback, and the rest is returned so the platform handles it as usual.
 */
package com.melvinia.beacon.internal.presentation.common.widget.chat

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat

/**
 * The chat input; images the keyboard or the clipboard offer reach [setMediaListener].
 */
class ChatMessageEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    fun setMediaListener(onMedia: (Uri) -> Unit) {
        ViewCompat.setOnReceiveContentListener(this, arrayOf("image/*"), OnReceiveContentListener { _, payload ->
            val split = payload.partition { it.uri != null }
            val media: ContentInfoCompat? = split.first
            media?.clip?.let { clip ->
                for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(onMedia)
            }
            // Returning the remainder lets the default handling paste the text.
            split.second
        })
    }
}
