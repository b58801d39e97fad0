/*
 * Shows one attachment as a row with its name, formatted size, a type icon and a delete button.
 * The constructor inflates the row layout into this view, and bind must run before the attachment
 * property is read. bind stores the attachment, fills the text views, hands delete and row clicks
 * to caller callbacks, then picks the icon.
 */
package com.melvinia.beacon.internal.presentation.common.widget.attachment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvinia.beacon.core.common.format.FileSizes
import model.Attachment
import com.melvinia.beacon.ui.R

class AttachmentItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Set only in bind, so reading it earlier throws because it is lateinit.
     */
    lateinit var attachment: Attachment

    init {
        View.inflate(context, R.layout.hs_beacon_view_attachment_item, this)
    }

    private fun setupMediaTypeIcon(attachment: Attachment) {
        @DrawableRes val iconDrawable: Int =
            when {
                // Image is checked before video, so an attachment flagged as both gets the image
                // icon.
                attachment.isImage -> R.drawable.hs_beacon_ic_attachment_type_image
                attachment.isVideo -> R.drawable.hs_beacon_ic_attachment_type_video
                else -> R.drawable.hs_beacon_ic_attachment_type_generic
            }

        findViewById<ImageView>(R.id.attachmentItemIcon).setImageResource(iconDrawable)
    }

    fun bind(
        attachment: Attachment,
        deleteClick: (String) -> Unit,
        itemClick: (Attachment) -> Unit
    ) {
        this.attachment = attachment

        findViewById<AppCompatTextView>(R.id.attachmentFileName).text = attachment.name
        findViewById<AppCompatTextView>(R.id.attachmentItemFileSize).text =
            FileSizes.formatter.formatFileSize(attachment.documentFileCompat.size)
        findViewById<FrameLayout>(R.id.attachmentsItemDelete).apply {
            // Delete passes only the original URI string, while a row click passes the whole
            // attachment.
            setOnClickListener { deleteClick(attachment.originalUri) }
        }

        setOnClickListener { itemClick(attachment) }

        setupMediaTypeIcon(attachment)
    }
}
