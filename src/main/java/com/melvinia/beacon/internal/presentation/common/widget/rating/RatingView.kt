/*
 * Inflates a rating bar with a positive and a negative button, each backed by a Lottie animation
 * that a touch listener drives. Holding a button for 400 ms plays its animation up to a loop
 * section, which keeps looping while the finger stays down. Releasing completes the animation and
 * performs the click. Moving 100 px or more away, or a cancel, reverses the animation instead.
 * When the positive animation ends it runs any dismiss that was deferred, and when the negative
 * one ends it opens an escalation dialog unless docs-only mode is set. show() must run before a
 * negative animation finishes, because that path reads the docsOnly and clickHandlers values that
 * show() sets.
 */
package com.melvinia.beacon.internal.presentation.common.widget.rating

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.airbnb.lottie.LottieAnimationView
import app.koin.KoinAware
import app.strings.LocalizedStrings
import com.melvinia.beacon.internal.presentation.extensions.view.animateButtonRevert
import com.melvinia.beacon.internal.presentation.extensions.view.animateDismiss
import com.melvinia.beacon.internal.presentation.extensions.view.hideView
import com.melvinia.beacon.internal.presentation.extensions.view.resetView
import com.melvinia.beacon.internal.presentation.extensions.view.setClickAction
import com.melvinia.beacon.internal.presentation.extensions.view.showThanksFeedback
import com.melvinia.beacon.internal.presentation.extensions.view.showView
import com.melvinia.beacon.ui.R
import kotlin.properties.Delegates
import org.koin.core.component.inject

internal class RatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinAware {

    private val stringResolver by inject<LocalizedStrings>()
    /**
     * Set only by show(); showNegativeRatingEscalation reads it when docsOnly is false.
     */
    private lateinit var clickHandlers: RatingViewClicks
    /**
     * Kept so that resetSelections can cancel a button fade that is still running.
     */
    private var negativeButtonAnimator: ViewPropertyAnimator? = null
    private var positiveButtonAnimator: ViewPropertyAnimator? = null
    /**
     * Set by dismiss() while an animation runs; the positive onAnimationEnd checks it and then
     * dismisses.
     */
    private var shouldBeDismissed: Boolean = false

    /**
     * The notNull delegate throws if this is read before show() assigns it.
     */
    private var docsOnly by Delegates.notNull<Boolean>()

    private val thanksFeedbackAnimOutDelay: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out).toLong()
    }

    private val thanksFeedbackAnimOutDuration: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out).toLong()
    }

    private val thanksFeedbackAnimInDelay: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in).toLong()
    }

    /**
     * Used as a base delay and scaled by loopProgress in the revert callbacks.
     */
    private val revertAnimInDelay: Long by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in).toLong()
    }

    init {
        inflate(context, R.layout.hs_beacon_view_rating_bar, this)

        // Positive lottie rating.
        val positiveAnim = RatingAnimation(findViewById(R.id.positiveLottieRatingAnimation))
        // Fires whenever a play starts at animated fraction 0, so the static button fades out
        // while the Lottie version is shown.
        positiveAnim.onAnimationStart = {
            positiveButtonAnimator = findViewById<ImageView>(R.id.btnPositiveRating).animateDismiss(invisible = true)
        }
        // The delay grows with how far the animation got. For example, reversing at progress 0.2
        // gives loopProgress 0.2/0.4 = 0.5, so the button returns after half of revertAnimInDelay.
        positiveAnim.onAnimationRevert = { loopProgress ->
            findViewById<ImageView>(R.id.btnPositiveRating).animateButtonRevert(delayInMilli = (revertAnimInDelay * loopProgress).toLong())
        }
        // A dismiss requested mid-animation is carried out only once the positive animation has
        // fully completed.
        positiveAnim.onAnimationEnd = {
            if (shouldBeDismissed) {
                dismissInternal()
            }
        }

        // Negative lottie rating.
        val negativeAnim = RatingAnimation(findViewById(R.id.negativeLottieRatingAnimation))
        negativeAnim.onAnimationStart = {
            negativeButtonAnimator = findViewById<ImageView>(R.id.btnNegativeRating).animateDismiss(invisible = true)
        }
        negativeAnim.onAnimationRevert = { loopProgress ->
            findViewById<ImageView>(R.id.btnNegativeRating).animateButtonRevert(delayInMilli = (revertAnimInDelay * loopProgress).toLong())
        }
        // Reached only after a forward play reaches progress 1, meaning the negative button was
        // released and completed.
        negativeAnim.onAnimationEnd = {
            showNegativeRatingEscalation()
        }

        // Touch listeners drive the rating animations and perform the click on release
        findViewById<ImageView>(R.id.btnPositiveRating).setOnTouchListener(RatingAnimationOnTouchListener(positiveAnim))
        // Each listener owns its own Handler and touch state, so the two buttons track presses
        // independently.
        findViewById<ImageView>(R.id.btnNegativeRating).setOnTouchListener(RatingAnimationOnTouchListener(negativeAnim))
    }

    private fun applyStrings() {
        findViewById<TextView>(R.id.ratingBarText).text = stringResolver.getEscalationQuestionFeedback()
        findViewById<Button>(R.id.hs_beacon_feedbackText).text = stringResolver.getEscalationThanksFeedback()
    }

    /**
     * Animates the whole rating view out, using the duration and delay read from resources.
     */
    private fun dismissInternal(onDismissFinished: (() -> Unit)? = null) {
        this.animateDismiss(duration = thanksFeedbackAnimOutDuration, delay = thanksFeedbackAnimOutDelay, onFinished = onDismissFinished)
    }

    /**
     * Check if the lottie animations are running.
     *
     * @return Returns true if a lottie rating animation for negative or positive is running.
     */
    private fun isAnimating(): Boolean {
        // True while either Lottie view is playing, including the infinite loop section.
        return findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).isAnimating ||
                findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).isAnimating
    }

    private fun showNegativeRatingEscalation() {
        // In docs-only mode no dialog is shown and the view is left unchanged.
        if (!docsOnly) {
            RatingNegativeBottomDialog(context).also {
                // The dialog gets the search and talk handlers, and its trailing callback resets
                // this view. resetView is also called right after showing the dialog, so the reset
                // does not wait for the dialog to close.
                it.show(clickHandlers.onSearchClick, clickHandlers.onTalkClick) {
                    resetView()
                }
            }
            resetView()
        }
    }

    fun bindToArticleContainer(container: ViewGroup) {
        // The overlay Space passes every touch to the container and always consumes it, so touches
        // on this area reach the container instead of the views beneath it.
        findViewById<Space>(R.id.animationSpace)
            .setOnTouchListener { _, event ->
                container.onTouchEvent(event)
                return@setOnTouchListener true
            }
    }

    /**
     * Request dismiss.
     * If animating it will wait until animation ends to animate dismiss.
     *
     * @param onDismissFinished Called when animation is finished.
     */
    fun dismiss(onDismissFinished: () -> Unit) {
        // While animating, only the flag is set; the positive animation's end then calls
        // dismissInternal.
        if (isAnimating()) {
            shouldBeDismissed = true
        } else {
            dismissInternal(onDismissFinished)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Strings are applied once, after layout inflation finishes.
        applyStrings()
    }

    fun resetSelections() {
        // Animations are cancelled first so that a late Lottie or button animation cannot override
        // the visibility reset below.
        findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).cancelAnimation()
        negativeButtonAnimator?.cancel()
        positiveButtonAnimator?.cancel()

        // Content and buttons are hidden and the thanks view is reset, then this view, the content
        // group and the thanks view are shown again.
        findViewById<Group>(R.id.ratingViewContent).hideView()
        findViewById<ImageView>(R.id.btnPositiveRating).hideView()
        findViewById<ImageView>(R.id.btnNegativeRating).hideView()
        findViewById<View>(R.id.escalationFeedbackThanks).resetView()

        showView()
        findViewById<Group>(R.id.ratingViewContent).showView()
        findViewById<View>(R.id.escalationFeedbackThanks).showView()
    }

    /**
     * Shows view in rating selections state.
     *
     * @param docsOnly Says whether only docs are shown, if true then escalation is ignored
     * @param clickHandlers holder for click handlers
     */
    fun show(docsOnly: Boolean, clickHandlers: RatingViewClicks) {
        // State is stored before resetSelections, and the dismiss flag is cleared so that a
        // request left over from an earlier session does not fire.
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers
        shouldBeDismissed = false //reset dismiss flag

        resetSelections()
        // The touch listener calls performClick on release, and that call reaches these handlers
        // through whatever setClickAction installs.
        findViewById<ImageView>(R.id.btnPositiveRating).setClickAction { clickHandlers.positiveClick(it) }
        findViewById<ImageView>(R.id.btnNegativeRating).setClickAction { clickHandlers.negativeClick(it) }
        // After resetting, the view ends by calling hideView on itself.
        this.hideView()
    }

    /**
     * Shows a thanks feedback state.
     */
    fun showThanksForFeedback(): RatingView {
        // The thanks view is shown in place of the content group after thanksFeedbackAnimInDelay;
        // returning this allows chaining.
        findViewById<View>(R.id.escalationFeedbackThanks)
            .showThanksFeedback(
                findViewById<Group>(R.id.ratingViewContent),
                animate = true,
                delay = thanksFeedbackAnimInDelay
            )
        return this
    }

    private class RatingAnimation(
        private val lottieAnimationView: LottieAnimationView
    ) {

        companion object {
            /**
             * These are absolute progress values: the loop plays between 40% and 55% of the Lottie
             * animation.
             */
            private val LOOP_SECTION = 0.4f..0.55f
            private const val MIN_PROGRESS = 0f
            private const val MAX_PROGRESS = 1f
        }

        /**
         * Mirrors the touch listener's long-press state; a new loop starts only while this is
         * true.
         */
        var shouldLoop: Boolean = false
        var onAnimationStart: () -> Unit = {}
        var onAnimationRevert: (loopProgress: Float) -> Unit = {}
        var onAnimationEnd: () -> Unit = {}

        /**
         * Keeps onAnimationRevert to one call per play; it is cleared when a play starts at
         * fraction 0.
         */
        private var notifiedRevert: Boolean = false

        val progress: Float
            get() = lottieAnimationView.progress

        /**
         * Progress relative to the start of the loop section.
         */
        val loopProgress: Float
            get() = (progress / LOOP_SECTION.start)

        val isReverse: Boolean
            get() = lottieAnimationView.speed < 0

        init {
            lottieAnimationView.addAnimatorUpdateListener { valueAnimator ->
                //Round to 2 decimal places
                val progress = (Math.rint((progress * 100).toDouble()).toFloat() / 100f)
                // The fraction is relative to the current min/max range, whereas progress is
                // absolute over the whole animation.
                val animatedProgress = valueAnimator.animatedFraction

                //Handle animation callbacks
                when (animatedProgress) {
                    MIN_PROGRESS -> {
                        notifiedRevert = false
                        onAnimationStart()
                    }
                    MAX_PROGRESS -> {
                        // longPressed also reaches fraction 1, but at progress 0.4, so hasEnded
                        // rejects it and only a full forward play counts as the end.
                        if (hasEnded()) onAnimationEnd()
                    }
                    else -> { //Between MIN_PROGRESS and MAX_PROGRESS
                        if (shouldLoop) {
                            // While the button is held, reaching the loop start at the end of
                            // longPressed switches to looping.
                            if (progress == LOOP_SECTION.start) {
                                //Start loop
                                loop()
                            }
                        } else if (isReverse && !notifiedRevert) {
                            //Notify once when the animation plays in reverse
                            notifiedRevert = true
                            // loopProgress is taken at the first reverse frame, so it reflects
                            // where the reversal began.
                            onAnimationRevert(loopProgress)
                        }
                    }
                }
            }
        }

        /**
         * Returns whether or not the animation has been completed.
         *
         * @return Returns true when not reversing and the progress is at 100%.
         */
        fun hasEnded(): Boolean {
            return !isReverse && lottieAnimationView.progress == MAX_PROGRESS
        }

        /**
         * Completes the entire animation no matter what, even if called mid reverse.
         */
        fun complete() {
            // Clears any infinite loop and plays forward from the current frame to the end. On a
            // quick tap this starts from 0, so the start callback still runs.
            lottieAnimationView.apply {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(progress, MAX_PROGRESS)
                playAnimation()
            }
        }

        /**
         * Plays the animation up to the start of the loop section.
         */
        fun longPressed() {
            lottieAnimationView.apply {
                repeatCount = 0
                speed = 1f
                // Stops at the loop start, where the update listener takes over and calls loop()
                // if the button is still held.
                setMinAndMaxProgress(MIN_PROGRESS, LOOP_SECTION.start)
                playAnimation()
            }
        }

        /**
         * Loops the section of the animation defined by LOOP_SECTION
         */
        fun loop() {
            // The update listener may call this on several frames at 0.4; once repeatCount is
            // INFINITE, later calls return without restarting.
            if (!shouldLoop || lottieAnimationView.repeatCount == ValueAnimator.INFINITE) return
            lottieAnimationView.apply {
                // REVERSE mode plays back and forth between 0.4 and 0.55 for as long as the button
                // is held.
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                speed = 1f
                setMinAndMaxProgress(LOOP_SECTION.start, LOOP_SECTION.endInclusive)
                playAnimation()
            }
        }

        /**
         * Reverses the RatingAnimation so that it plays in reverse from its current frame.
         */
        fun reverse() {
            lottieAnimationView.apply {
                repeatCount = 0
                speed = -1f
                // The range is narrowed to 0 up to the current frame, and a negative speed plays
                // it back toward 0.
                setMinAndMaxProgress(MIN_PROGRESS, progress)
                playAnimation()
            }
        }
    }

    /**
     * Touch listener that drives a RatingAnimation: a long press plays and loops it, a release
     * completes it and performs the click, moving away or cancelling reverses it.
     */
    private class RatingAnimationOnTouchListener(
        private val animation: RatingAnimation
    ) : View.OnTouchListener {

        companion object {
            /**
             * Compared against MotionEvent x/y offsets, which are in pixels.
             */
            private const val MOVE_THRESHOLD = 100
            private const val LONG_CLICK_DURATION = 400L
        }

        private val handler: Handler

        private var startX: Float = 0f
        private var startY: Float = 0f

        private var isLongPress: Boolean = false
        private var reverseEnabled: Boolean = false
        private var performClick: Boolean = false

        init {
            // The no-argument Handler binds to the Looper of the creating thread, which is the
            // thread that builds this view.
            handler = Handler()
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    // Marks a possible long press right away; the delayed runnable starts the
                    // animation only if this is still true after 400 ms.
                    isLongPress = true
                    animation.shouldLoop = isLongPress
                    performClick = true
                    handler.postDelayed({
                        if (isLongPress) {
                            reverseEnabled = true
                            animation.longPressed()
                        }
                    }, LONG_CLICK_DURATION)
                }
                MotionEvent.ACTION_UP -> {
                    isLongPress = false
                    animation.shouldLoop = false
                    // This is false after a move past the threshold or a cancel, so the release
                    // then does nothing.
                    if (performClick) {
                        //Completes the lottie animation and calls click
                        animation.complete()
                        v.performClick()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val diffX = Math.abs(event.x - startX)
                    val diffY = Math.abs(event.y - startY)
                    // Small movements within 100 px on both axes are consumed without changing any
                    // state.
                    if (diffX < MOVE_THRESHOLD && diffY < MOVE_THRESHOLD) {
                        return true
                    } else {
                        // For example, a 120 px drift on either axis cancels the click and
                        // reverses the animation.
                        reverseAnimation()
                    }
                }
                MotionEvent.ACTION_CANCEL -> reverseAnimation()
                else -> return true
            }
            return true
        }

        private fun reverseAnimation() {
            performClick = false
            isLongPress = false
            animation.shouldLoop = isLongPress
            // This is true only once longPressed has started the animation; an earlier move just
            // cancels the click and the pending long press.
            if (reverseEnabled) {
                reverseEnabled = false
                animation.reverse()
            }
        }
    }

    /**
     * Handlers supplied through show(). The first two are wired to the buttons, and the last two
     * are passed to the negative escalation dialog.
     */
    data class RatingViewClicks(
        val positiveClick: (View) -> Unit,
        val negativeClick: (View) -> Unit,
        val onSearchClick: (View) -> Unit,
        val onTalkClick: (View) -> Unit
    )
}
