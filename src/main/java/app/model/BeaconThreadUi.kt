/*
 * Parcelable display model of one message, with its author, its attachments, whether the customer
 * viewed it, and whether it is the last message.
 */
package app.model

import android.os.Parcelable
import com.melvinia.beacon.internal.domain.model.BeaconAttachment
import kotlinx.parcelize.Parcelize

@Parcelize
data class BeaconThreadUi(
    val id: String,
    val body: String,
    val author: Author,
    val createdAt: String,
    val attachments: List<BeaconAttachment>,
    val customerViewed: Boolean,
    val isLastMessage: Boolean = false
) : Parcelable
