/*
 * Holds what the rating screen renders, plus derived flags the reducer uses to decide whether to
 * close at once or ask before discarding. It is Parcelable by hand so a saved copy can come back
 * through onRestoreViewState. writeToParcel and ViewStateCreator must handle the same fields in
 * the same order.
 */
package app.chat.rating

import android.os.Parcel
import android.os.Parcelable
import chat.model.Agent
import com.melvinia.beacon.internal.presentation.extensions.isNotNullOrEmpty
import com.melvinia.beacon.ui.R

internal data class ChatRatingViewState(
    val statusUpdate: RatingPhase = RatingPhase.IDLE,
    val assignedAgent: Agent? = null,
    val rating: Sentiment? = null,
    val feedback: String? = null,
    val submitButtonEnabled: Boolean = true,
    val remainingFeedbackChars: Int = 0,
    val hasReachedFeedbackMaxCountWarningThreshold: Boolean = false
) : Parcelable {

    val isInteractive: Boolean
        get() = statusUpdate != RatingPhase.RATING_SKIPPED && statusUpdate != RatingPhase.RATING_SENT

    /**
     * True only before sending or skipping, and only when a sentiment is set or feedback is not
     * null or empty; this gates the DiscardRequested prompt.
     */
    val canSubmit: Boolean
        get() = isInteractive && (feedback.isNotNullOrEmpty() || rating != null)

    /**
     * Needs both the expanded feedback phase and the threshold flag set by the reducer.
     */
    val isCharCountWarningShown: Boolean
        get() = statusUpdate == RatingPhase.ADDING_FEEDBACK_EXPANDED && hasReachedFeedbackMaxCountWarningThreshold

    val charCountColor: Int
        get() {
            return when{
                // A negative remaining count, meaning over 500 characters, picks the error colour.
                remainingFeedbackChars < 0 -> R.color.hs_beacon_feedback_char_count_error_color
                else -> R.color.hs_beacon_feedback_char_count_warning_color
            }
        }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(statusUpdate.name)
        writeSerializable(assignedAgent)
        // The nullable rating is written as a presence flag, followed by its name only when
        // present; createFromParcel reads the flag first.
        writeInt(rating?.let { 1 } ?: 0)
        rating?.let { writeString(it.name) }
        writeString(feedback)
        writeInt(if (submitButtonEnabled) 1 else 0)
        writeInt(remainingFeedbackChars)
        writeInt(if (hasReachedFeedbackMaxCountWarningThreshold) 1 else 0)
    }

    enum class Sentiment { POSITIVE, NEUTRAL, NEGATIVE }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<ChatRatingViewState> = ViewStateCreator()
    }

    class ViewStateCreator : Parcelable.Creator<ChatRatingViewState> {
        override fun newArray(size: Int) = arrayOfNulls<ChatRatingViewState?>(size)

        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            ChatRatingViewState(
                RatingPhase.valueOf(readString()!!),
                readSerializable() as Agent?,
                if (readInt() == 0) null else Sentiment.valueOf(readString()!!),
                readString(),
                readInt() != 0,
                readInt(),
                readInt() != 0
            )
        }
    }
}
