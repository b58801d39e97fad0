/*
 * Shows an image or GIF attachment with Glide-based loading, downloading and error overlays,
 * localized labels, and an avatar chosen by the base class helper. bind resets both overlays,
 * stores the item, sets the labels, then starts a loader whose start, success and error callbacks
 * toggle the overlays. A failure sets up a tap-to-retry that reloads the stored item.
 */
package chat.items

import android.view.View
import android.widget.ImageView
import app.beacon.ext.makeVisible
import app.beacon.ext.setGone
import app.beacon.ext.setInvisible
import app.koin.KoinAware
import app.strings.GlideImageLoader
import app.strings.LocalizedStrings
import app.ui.binding.ChatItemDownloadingBinding
import chat.model.AttachmentChatItem
import org.koin.core.component.inject

class ImageAttachmentViewHolder(
    private val containerView: View,
    private val onImageTap: (AttachmentChatItem, ImageView) -> Unit
) : BaseChatViewHolder(containerView), KoinAware {

    /**
     * Set in bind before bindLabels and the loaders run, and both of those read it. The retry
     * listener reads it later, so it reloads whichever item was bound most recently.
     */
    private lateinit var attachmentUi: AttachmentChatItem

    private val binding = ChatItemDownloadingBinding.bind(containerView)

    private val strings: LocalizedStrings by inject()

    fun bind(event: AttachmentChatItem) {
        binding.chatItemImageAgent.setOnClickListener {
            onImageTap(event, binding.chatItemImageAgent)
        }

        binding.chatItemImageAgent.clipToOutline = true
        // Both overlays are hidden first because a recycled holder may still show the previous
        // row's error or downloading state.
        binding.chatItemImageErrorContainer.setGone()
        binding.chatItemDownloadingContainer.setGone()

        attachmentUi = event
        bindLabels()
        if (event.isGif) {
            loadGif(event.url)
        } else {
            loadImage(event.url)
        }
        bindActions(event)
    }

    private fun bindLabels() {
        binding.chatItemTapToRetryText.text = strings.getTapToRetry()
        binding.chatItemImageDownloadFailed.text = strings.getImageDownloadFailed()
        binding.chatItemDownloadingText.text = strings.getImageDownloading()
        binding.chatItemImageAgent.contentDescription = attachmentUi.fileName
    }

    private fun bindActions(event: AttachmentChatItem) {
        setupViewDependingOnPreviousMessage(
            binding.chatItemRootContainer,
            event.hasPreviousMessage,
            {
                binding.chatItemAuthorAvatar.setInvisible()
            },
            {
                binding.chatItemAuthorAvatar
                    .renderAvatarOrInitials(event.author.name, event.author.avatarUrl)
                binding.chatItemAuthorAvatar.makeVisible()
            })
    }

    /**
     * Each call builds a new GlideImageLoader for the image view and passes onSuccessLoadingImage,
     * onError and onStart as its callbacks.
     */
    private fun loadGif(s: String) {
        GlideImageLoader(binding.chatItemImageAgent).loadGifFromUrl(
            s,
            ::onSuccessLoadingImage,
            ::onError,
            ::onStart
        )
    }

    private fun loadImage(s: String) {
        GlideImageLoader(binding.chatItemImageAgent).loadImageFromUrl(
            s,
            ::onSuccessLoadingImage,
            ::onError,
            ::onStart
        )
    }

    /**
     * Also hides the error overlay, so a retry started from the error state replaces it with the
     * downloading overlay.
     */
    private fun onStart() {
        binding.chatItemImageErrorContainer.setGone()
        binding.chatItemDownloadingContainer.makeVisible()
    }

    private fun onSuccessLoadingImage() {
        binding.chatItemDownloadingContainer.setGone()
    }

    /**
     * The retry uses the same loader as bind, so a retried GIF loads through the animated
     * path.
     */
    private fun onError() {
        // The listener is set again on each failure and overwrites any earlier one, so the holder
        // keeps a single retry action.
        binding.chatItemDownloadingContainer.setGone()
        binding.chatItemTapToRetry.setOnClickListener {
            if (attachmentUi.isGif) loadGif(attachmentUi.url) else loadImage(attachmentUi.url)
        }
        binding.chatItemImageErrorContainer.makeVisible()
    }
}
