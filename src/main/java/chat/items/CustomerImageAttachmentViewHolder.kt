/*
 * Binds a customer-sent image attachment into a chat row and styles the row by its upload status.
 * bind is the only entry point: it sets the image tap handler and the accessibility label, starts
 * the image load, then branches on status. Failed items get an error line, failed bubble
 * backgrounds and a root-container tap that reports the failure; every other status hides that
 * line, drops the listener and uses the sent backgrounds. The image comes from the local URI when
 * one is set, otherwise from the remote URL, and a successful load makes the item view visible.
 */
package chat.items

import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import chat.model.AttachmentChatItem
import app.koin.KoinAware
import app.strings.GlideImageLoader
import app.strings.LocalizedStrings
import app.ui.binding.ChatItemBinding
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

/**
 * Both callbacks come from the creator: attachmentUploadFailsListener fires only from a
 * root-container tap on a failed item, while onImageTap fires from a tap on the image for any
 * status.
 */
class CustomerImageAttachmentViewHolder(
    private val containerView: View,
    private val attachmentUploadFailsListener: (event: AttachmentChatItem) -> Unit,
    private val onImageTap: (attachment: AttachmentChatItem, imageView: ImageView) -> Unit
) : BaseChatViewHolder(containerView), KoinAware {

    /**
     * Koin's inject() is lazy, so the lookup happens on first access, which is when bindStatusText
     * runs on the failed path.
     */
    private val strings: LocalizedStrings by inject()

    /**
     * Bound once per holder to containerView and reused on every bind.
     */
    private val binding = ChatItemBinding.bind(containerView)

    /**
     * Shared success callback for all four load paths; nothing in this file hides the item again
     * if a load fails.
     */
    private fun onSuccessLoadingImage() {
        itemView.makeVisible()
    }

    private fun bindFailedEvent(event: AttachmentChatItem) {
        // The listener is set only on the failed path; the other path clears it, so a recycled
        // holder that later binds a non-failed item does not keep the old listener and event.
        binding.rootContainer.setOnClickListener {
            attachmentUploadFailsListener(event)
        }
        bindStatusText()
        bindBubbleState(event, R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg, R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg)
    }

    /**
     * Runs only on the failed path, and bindStatus hides the text again when the holder is reused.
     */
    private fun bindStatusText() {
        binding.statusText.setText(strings.getAttachmentUploadError())
        binding.statusText.makeVisible()
    }

    /**
     * Sets the bubble background: the normal or initial variant is chosen from the item's position
     * relative to the previous message. Failed items pass the failed backgrounds; the others pass
     * the sent ones, so a recycled holder that showed a failed upload does not keep them.
     */
    private fun bindBubbleState(event: AttachmentChatItem, normalBackground: Int, initialBackground: Int) {
        setupViewDependingOnPreviousMessage(
            binding.rootContainer,
            isNormalBubble = event.hasPreviousMessage,
            bindNormalBubble = {
                binding.bubble.background = ContextCompat.getDrawable(
                    binding.rootContainer.context,
                    normalBackground
                )
            },
            bindTransparentBubble = {
                binding.bubble.background = ContextCompat.getDrawable(
                    binding.rootContainer.context,
                    initialBackground
                )
            }
        )
    }

    /**
     * Handles every status other than FAILED.
     */
    private fun bindStatus(event: AttachmentChatItem) {
        binding.statusText.setGone()
        binding.rootContainer.setOnClickListener(null)
        bindBubbleState(event, R.drawable.hs_beacon_customer_chat_normal_bubble_bg, R.drawable.hs_beacon_customer_chat_initial_bubble_bg)
    }

    fun bind(event: AttachmentChatItem) {
        // Reassigned on every bind because the lambda captures this event; a recycled holder would
        // otherwise report the previous item on tap.
        binding.imageCustomer.setOnClickListener {
            onImageTap(event, binding.imageCustomer)
        }
        // Clips the drawn image to the view's outline so it follows that shape.
        binding.imageCustomer.clipToOutline = true
        binding.imageCustomer.contentDescription = event.fileName
        // The load starts before any status styling, so the status branch runs no matter how the
        // load ends.
        loadImage(event)

        // For example, FAILED goes to bindFailedEvent with the failed drawables, and any other
        // value goes to bindStatus with the sent ones.
        when (event.status) {
            ChatEventStatus.FAILED -> {
                bindFailedEvent(event)
            }
            else -> {
                bindStatus(event)
            }
        }
    }

    private fun loadImage(event: AttachmentChatItem) {
        // Copied into a local so that the null check smart-casts it, since a property read from
        // another class cannot be smart-cast.
        val localUri = event.localUri
        // A non-null localUri takes priority even when imageUrl is also set.
        if (localUri != null) {
            loadUri(event, localUri)
        } else {
            loadCustomerImage(event)
        }
    }

    private fun loadCustomerImage(event: AttachmentChatItem) {
        // isGif picks between the GIF and still-image loaders, both for the remote URL here and
        // for the local URI in loadUri.
        if (event.isGif) {
            GlideImageLoader(binding.imageCustomer).loadGifFromUrl(event.imageUrl, onSuccess = {
                onSuccessLoadingImage()
            })
        } else {
            GlideImageLoader(binding.imageCustomer).loadImageFromUrl(event.imageUrl, onSuccess = {
                onSuccessLoadingImage()
            })
        }
    }

    private fun loadUri(event: AttachmentChatItem, uri: Uri) {
        if (event.isGif) {
            GlideImageLoader(binding.imageCustomer).loadGif(uri, onSuccess = {
                onSuccessLoadingImage()
            })
        } else {
            GlideImageLoader(binding.imageCustomer).loadImage(uri, onSuccess = {
                onSuccessLoadingImage()
            })
        }
    }
}
