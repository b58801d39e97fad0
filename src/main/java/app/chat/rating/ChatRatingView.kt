/*
 * Runs the chat-rating phase of the chat header by relaying button taps, text edits and keyboard
 * changes to an injected MVI view model as intents, then rendering the state it returns. Each
 * state's phase is turned into a MotionLayout state change, and a transition listener feeds
 * completion of the rating-selected state back to the view model. While the rating prompt is
 * shown, a layout listener and a scroll listener on the message list share an accumulated scroll
 * offset, so the list can be shifted when its bottom moves. The final result reaches the host
 * through an event LiveData.
 */
package app.chat.rating

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import app.beacon.ext.applyButtonColors
import app.beacon.ext.addTextChangeListener
import app.beacon.ext.moveCursorToEnd
import app.beacon.ext.moveCursorToStart
import app.beacon.ext.requestFocusAndShowKeyboard
import app.beacon.ext.hideKeyboard
import app.beacon.ext.animateFadeIn
import app.beacon.ext.animateFadeOut
import app.beacon.ext.isLandscape
import app.strings.BeaconColors
import app.strings.LocalizedStrings
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.MotionSceneDelegate
import com.melvinia.beacon.ui.R
import com.melvinia.common.coroutines.EventFlow
import com.melvinia.common.mvi.MviView
import com.melvinia.common.mvi.MviViewModel
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.absoluteValue
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import timber.log.Timber
import app.ui.binding.ChatHeaderBinding
import app.koin.KoinAware
import chat.model.Agent
import app.koin.exhaustive

/**
 * A [MviView] that uses [MviViewModel] to control the Chat Rating phase of the chat view.
 * Note this is an MVI View, not an Android View.
 */
internal class ChatRatingView private constructor(
    private val motionLayout: MotionLayout,
    private val sceneDelegate: MotionSceneDelegate
) : MviView<ChatRatingViewState, RatingEvent>, KoinAware {

    /**
     * Binds against the parent of the motion layout, so that parent must be the root of the chat
     * header layout; the cast fails if the motion layout has no parent.
     */
    private val binding: ChatHeaderBinding =
        ChatHeaderBinding.bind(motionLayout.parent as View)

    /**
     * Resolved lazily by Koin on first use, using the named qualifier to choose the rating view
     * model.
     */
    override val viewModel: MviViewModel<RatingIntent, ChatRatingViewState, RatingEvent> by inject(named("CV_CHAT_RATING"))

    private val textProvider: LocalizedStrings by inject()

    private val colors: BeaconColors by inject()

    /**
     * Carries the final rating result out to the host; it is only written in finishWithResult.
     */
    private val eventFlow = EventFlow<RatingResult>()

    /**
     * Registered in observeTransitionChanges and removed in finishWithResult, so it only reacts
     * while the rating phase is active.
     */
    private val transitionListener = object : TransitionAdapter() {
        override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
            // -1 means no resolved state
            if (currentId == -1) return

            // Both the portrait and the landscape feedback states count as feedback states here.
            val isAddFeedback = isFeedbackState(currentId)

            // The add-feedback transition is enabled on arrival at a feedback state and disabled
            // on arrival at any other state, so it cannot fire outside the feedback step.
            setAddFeedbackTransitionEnabled(isAddFeedback)

            // The expanded feedback field accepts input only while a feedback state is shown.
            binding.ratingFeedbackEditMode.isEnabled = isAddFeedback

            when (currentId) {
                addFeedbackId -> {
                    // In landscape, focus is not taken here; the keyboard listener and
                    // refreshFeedback move to the landscape variant instead.
                    if (!isHostInLandscape()) {
                        refreshFeedbackField()
                    }
                }
                addFeedbackLandscapeId -> {
                    refreshFeedbackField()
                }
                ratingSelectedId -> {
                    // Tells the view model that the animation to the rating-selected state has
                    // finished.
                    viewModel.interpret(RatingIntent.TransitionCompleted)
                }
            }
        }

        override fun onTransitionStarted(
            motionLayout: MotionLayout,
            startId: Int,
            endId: Int
        ) {
            // Focus and the keyboard are kept only for a landscape move into a feedback state;
            // every other transition hides the keyboard and moves the cursor to the start.
            val isEnd = isHostInLandscape() && isFeedbackState(endId)
            if (!isEnd) {
                clearFeedbackFocus()
            }
        }
    }

    /**
     * Running sum of dy from list scrolls that happen while the tracked scroll state is not idle;
     * the layout listener reads it to limit how far it scrolls back.
     */
    private val scrollDelta = AtomicInteger(0)

    /**
     * Lazy so the same instance is passed to both the add and the remove calls in
     * setScrollListening; a new instance would never be removed.
     */
    private val layoutChangeListener by lazy { createLayoutChangeListener() }

    private val scrollListener by lazy { createScrollListener() }

    init {
        // The keyboard listener is registered once here, and only when the context is an Activity.
        observeKeyboardVisibility()
        setupViewsAndTexts()
        bindClickListeners()
    }

    override fun bindLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        super.bindLifecycleOwner(lifecycleOwner)
    }

    fun getEventLiveData(): LiveData<RatingResult> = eventFlow.event

    /**
     * Events are one-off commands from the view model, unlike render, which receives full states.
     */
    override fun reactTo(event: RatingEvent) {
        when (event) {
            is RatingEvent.Close -> {
                finishWithResult(event.output)
            }
            is RatingEvent.DiscardRequested -> {
                showDiscardDialog()
            }
            is RatingEvent.TransitionObserved -> {
                observeTransitionChanges()
            }
        }
    }

    override fun render(viewState: ChatRatingViewState) {
        applyState(viewState)
    }

    /**
     * Public entry for the host to ask the view model to reset the rating.
     */
    fun resetRating() {
        viewModel.interpret(RatingIntent.ResetRating)
    }

    private fun showNegativeSelected() {
        binding.apply {
            ratingPositive.setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
            ratingNeutral.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
            ratingNegative.setImageResource(R.drawable.hs_beacon_ic_rating_negative_on)
        }
    }

    private fun showNeutralSelected() {
        binding.apply {
            ratingPositive.setImageResource(R.drawable.hs_beacon_ic_rating_positive_off)
            ratingNeutral.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_on)
            ratingNegative.setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
        }
    }

    private fun showPositiveSelected() {
        binding.apply {
            ratingPositive.setImageResource(R.drawable.hs_beacon_ic_rating_positive_on)
            ratingNeutral.setImageResource(R.drawable.hs_beacon_ic_rating_neutral_off)
            ratingNegative.setImageResource(R.drawable.hs_beacon_ic_rating_negative_off)
        }
    }

    /**
     * Each control only sends an intent; visual changes arrive later through render.
     */
    private fun bindClickListeners() {
        with(binding) {
            ratingPositive.setOnClickListener {
                selectPositiveRating()
            }
            ratingNeutral.setOnClickListener {
                selectNeutralRating()
            }
            ratingNegative.setOnClickListener {
                selectNegativeRating()
            }
            // Submit starts disabled and is enabled by enterFeedbackMode once a rating is
            // selected.
            ratingSubmit.isEnabled = false
            ratingSubmit.setOnClickListener {
                submitRating()
            }
            ratingFeedbackEditMode.setOnClickListener {
                refreshFeedback(it)
            }
            skipButton.setOnClickListener {
                editFeedback()
            }
            btnDone.setOnClickListener {
                submitFeedbackText()
            }
            ratingConfirmation.confirmButton.setOnClickListener {
                confirmRating()
            }

            // Each edit is mirrored into the collapsed submit field and reported to the view
            // model, which supplies the counter values rendered in renderCounter.
            ratingFeedbackEditMode.addTextChangeListener { text ->
                binding.ratingSubmit.text = text
                viewModel.interpret(RatingIntent.FeedbackTextChanged(text.toString()))
            }
        }
    }

    /**
     * Confirming sends ConfirmDiscard; the negative button only dismisses the dialog and sends no
     * intent.
     */
    private fun showDiscardDialog() {
        val context = motionLayout.context

        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.hs_beacon_chat_rating_discard_changes_message)
            .setPositiveButton(
                R.string.hs_beacon_chat_rating_discard_changes_button_positive
            ) { _, _ ->
                viewModel.interpret(RatingIntent.ConfirmDiscard)
            }

        builder
            .setNegativeButton(
                R.string.hs_beacon_chat_rating_discard_changes_button_negative
            ) { dialog, _ -> dialog.dismiss() }

        builder.show()
    }

    /**
     * Enables the collapsed feedback field before animating to the rating-selected state, whose
     * completion sends TransitionCompleted.
     */
    private fun enterFeedbackMode() {
        binding.ratingSubmit.isEnabled = true
        motionLayout.transitionToState(ratingSelectedId)
    }

    private fun refreshFeedbackField() {
        binding.ratingFeedbackEditMode.requestFocusAndShowKeyboard()
        binding.ratingFeedbackEditMode.moveCursorToEnd()
    }

    private fun showRatingSent() {
        motionLayout.transitionToState(ratingSentId)
    }

    private fun showRatingSkipped() {
        motionLayout.transitionToState(skipRatingId)
    }

    /**
     * Scroll tracking stops first, and the add-feedback transition is enabled again before moving,
     * because the completion handler disables it in any state other than a feedback state.
     */
    private fun showAddFeedbackExpanded() {
        setScrollListening(false)
        setAddFeedbackTransitionEnabled(true)
        motionLayout.transitionToState(addFeedbackId)
    }

    private fun getHostActivity(): Context = motionLayout.context

    /**
     * A context that is not an Activity counts as portrait.
     */
    private fun isHostInLandscape(): Boolean {
        val activity = getHostActivity() as? Activity ?: return false

        return activity.isLandscape()
    }

    private fun clearFeedbackFocus() {
        binding.ratingFeedbackEditMode.hideKeyboard()
        binding.ratingFeedbackEditMode.moveCursorToStart()
    }

    private fun observeKeyboardVisibility() {
        val activity = getHostActivity() as? Activity ?: return
        KeyboardVisibilityEvent.setEventListener(activity) {
            onFeedbackToggled(it)
        }
    }

    /**
     * Can be called from both reactTo and showRatingPrompt.
     */
    private fun observeTransitionChanges() {
        Timber.tag("RatingMotion").d("observeTransitionChanges")
        motionLayout.addTransitionListener(transitionListener)
    }

    private fun submitRating() {
        viewModel.interpret(RatingIntent.SubmitFeedback)
    }

    private fun confirmRating() {
        viewModel.interpret(RatingIntent.ConfirmRating)
    }

    private fun selectNegativeRating() {
        viewModel.interpret(RatingIntent.SelectNegative)
    }

    private fun selectNeutralRating() {
        viewModel.interpret(RatingIntent.SelectNeutral)
    }

    private fun selectPositiveRating() {
        viewModel.interpret(RatingIntent.SelectPositive)
    }

    private fun editFeedback() {
        viewModel.interpret(RatingIntent.EditFeedback)
    }

    /**
     * Hides the keyboard, then sends whatever the expanded field holds at that moment as the
     * rating text.
     */
    private fun submitFeedbackText() {
        binding.ratingFeedbackEditMode.hideKeyboard()
        viewModel.interpret(RatingIntent.SendRating(binding.ratingFeedbackEditMode.text.toString()))
    }

    private fun setAddFeedbackTransitionEnabled(isEnabled: Boolean) {
        motionLayout.getTransition(transitionAddFeedbackId).setEnable(isEnabled)
    }

    /**
     * The listeners are detached before the result is emitted, so no more transition or scroll
     * callbacks arrive once the host has the result.
     */
    private fun finishWithResult(result: RatingResult) {
        motionLayout.removeTransitionListener(transitionListener)

        setScrollListening(false)

        eventFlow.setValue(result)
    }

    private fun isFeedbackState(currentId: Int): Boolean {
        return currentId == addFeedbackId || currentId == addFeedbackLandscapeId
    }

    /**
     * Only acts when the field is tapped in landscape while the portrait feedback state is shown:
     * it switches to the landscape variant and refocuses the field with the cursor at the end.
     */
    private fun refreshFeedback(view: View) {
        if (isHostInLandscape() && motionLayout.currentState == addFeedbackId) {
            motionLayout.transitionToState(addFeedbackLandscapeId)
            (view as EditText).let { editText ->
                editText.requestFocusAndShowKeyboard()
                editText.moveCursorToEnd()
            }
        }
    }

    private fun setupViews() {
        binding.btnDone.applyButtonColors(colors)
        binding.ratingConfirmation.confirmButton.applyButtonColors(colors)
    }

    private fun applyTexts() {
        with(textProvider) {
            with(binding) {
                ratingSubmit.hint = getChatRatingCommentsPlaceholder()
                ratingFeedbackEditMode.hint = getChatRatingCommentsPlaceholder()
                skipButton.text = getChatRatingSkipButton()
                btnDone.text = getChatRatingButton()
                ratingConfirmation.title.text = getChatEndCalloutHeading()
                ratingConfirmation.message.text = getChatEndCalloutMessage()
                ratingConfirmation.confirmButton.text = getChatEndCalloutLink()
            }
        }
    }

    private fun setupViewsAndTexts() {
        applyTexts()
        setupViews()
    }

    /**
     * Agent details are left unchanged when the state has no assigned agent.
     */
    private fun renderAgent(viewState: ChatRatingViewState) {
        viewState.assignedAgent?.let { agent ->
            with(binding) {
                agentAvatar.renderAvatarOrInitials(agent.initials, agent.avatarUrl)
                agentName.text = textProvider.getChatRatingLabel(agent.name)
            }
        }
    }

    /**
     * Runs on every render, whatever the phase, so icons, agent and counter always match the
     * latest state.
     */
    private fun renderViewState(viewState: ChatRatingViewState) {
        renderSentiment(viewState)
        renderAgent(viewState)
        renderCounter(viewState)
    }

    /**
     * State is saved and restored by the view model, not by this class.
     */
    fun saveViewState(bundle: Bundle) {
        viewModel.saveViewState(bundle)
    }

    fun restoreViewState(bundle: Bundle) {
        viewModel.restoreViewState(bundle)
    }

    /**
     * Starts the rating flow for the given agent through a Rating intent.
     */
    fun assignAgent(assignedAgent: Agent) {
        viewModel.interpret(RatingIntent.Rating(assignedAgent))
    }

    /**
     * A null rating leaves the icons as they are; otherwise exactly one icon is shown as selected.
     */
    private fun renderSentiment(viewState: ChatRatingViewState) {
        val sentiment = viewState.rating ?: return

        when (sentiment) {
            ChatRatingViewState.Sentiment.POSITIVE -> showPositiveSelected()
            ChatRatingViewState.Sentiment.NEGATIVE -> showNegativeSelected()
            ChatRatingViewState.Sentiment.NEUTRAL -> showNeutralSelected()
        }
    }

    /**
     * Renders the content first, then maps the phase to a motion change. Calling exhaustive on the
     * result makes the when an expression, so every RatingPhase must have a branch. IDLE does
     * nothing.
     */
    fun applyState(viewState: ChatRatingViewState) {
        renderViewState(viewState)

        when (viewState.statusUpdate) {
            RatingPhase.IDLE -> Unit
            RatingPhase.RATING -> showRatingPrompt()
            RatingPhase.ADDING_FEEDBACK_COLLAPSED -> enterFeedbackMode()
            RatingPhase.ADDING_FEEDBACK_EXPANDED -> showAddFeedbackExpanded()
            RatingPhase.RATING_SENT -> showRatingSent()
            RatingPhase.RATING_SKIPPED -> showRatingSkipped()
        }.exhaustive
    }

    /**
     * Starts tracking transitions and list scrolling, lets the scene delegate prepare the prompt,
     * jumps to the chat-ended state, then selects the rate-chat transition and animates it to its
     * end. The jump comes first so the transition starts from that state.
     */
    private fun showRatingPrompt() {
        observeTransitionChanges()
        val motionLayout = motionLayout
        setScrollListening(true)
        sceneDelegate.showRatingPrompt()
        motionLayout.transitionToState(ratingChatEndedId)
        motionLayout.setTransition(transitionRateChatId)
        motionLayout.transitionToEnd()
    }

    /**
     * Adds or removes both list listeners together, so the layout listener never runs without the
     * scroll offset being tracked.
     */
    private fun setScrollListening(isEnabled: Boolean) = with(binding.recyclerView) {
        if (isEnabled) {
            addOnLayoutChangeListener(layoutChangeListener)
            addOnScrollListener(scrollListener)
        } else {
            removeOnLayoutChangeListener(layoutChangeListener)
            removeOnScrollListener(scrollListener)
        }
    }

    /**
     * The done button and the remaining-character count come straight from the view state, and the
     * badge tint is resolved from the colour resource id in the state.
     */
    private fun renderCounter(viewState: ChatRatingViewState) {
        binding.btnDone.isEnabled = viewState.submitButtonEnabled
        binding.ratingCounter.apply {
            text = viewState.remainingFeedbackChars.toString()
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, viewState.charCountColor)
            )
            if (viewState.isCharCountWarningShown) {
                // Fade-in runs only while the counter is INVISIBLE, so repeated renders with the
                // warning shown do not restart it.
                if (visibility == View.INVISIBLE) {
                    animateFadeIn()
                }
            } else {
                animateFadeOut(invisible = true)
            }
        }
    }

    /**
     * Only matters in landscape: a shown keyboard moves the portrait feedback state to its
     * landscape variant, and a hidden keyboard moves it back. Other states are left alone.
     */
    private fun onFeedbackToggled(isVisible: Boolean) {
        if (isHostInLandscape()) {
            val currentState = motionLayout.currentState

            if (isVisible && currentState == addFeedbackId) {
                motionLayout.transitionToState(addFeedbackLandscapeId)
            } else if (!isVisible && currentState == addFeedbackLandscapeId) {
                motionLayout.transitionToState(addFeedbackId)
            }
        }
    }

    companion object Factory {

        /**
         * Builds the view on the activity's chat motion layout and binds it to the activity's
         * lifecycle right away.
         */
        fun create(chatActivity: ChatActivity, motionSceneDelegate: MotionSceneDelegate): ChatRatingView {
            val chatMotionLayout = chatActivity.binding.chatMotionLayout
            return ChatRatingView(chatMotionLayout, motionSceneDelegate)
                .also { it.bindLifecycleOwner(chatActivity) }
        }

        /**
         * MotionLayout constraint-set and transition ids used for the rating-phase states.
         */
        private val ratingChatEndedId = R.id.hs_beacon_chat_header_cs_chat_ended_rate
        private val addFeedbackId = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback
        private val addFeedbackLandscapeId = R.id.hs_beacon_chat_header_cs_rate_chat_on_add_feedback_landscape
        private val ratingSelectedId = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_selected
        private val ratingSentId = R.id.hs_beacon_chat_header_cs_rate_chat_on_rating_sent
        private val skipRatingId = R.id.hs_beacon_chat_header_cs_rate_chat_on_skip_rating
        private val transitionRateChatId = R.id.transition_chat_header_rate_chat
        private val transitionAddFeedbackId = R.id.transition_chat_header_rate_chat_add_feedback
    }

    private fun createLayoutChangeListener(): View.OnLayoutChangeListener {
        // Scrolls the list to follow a change in its bottom edge. With oldBottom 1200 and bottom
        // 800, delta is 400, so the list scrolls down 400. With oldBottom 800 and bottom 1200,
        // delta is -400; if scrollDelta is -100, 400 is more than 100, so it scrolls by -100
        // instead.
        return View.OnLayoutChangeListener { view, _, _, _, bottom, _, _, _, oldBottom ->
            val delta = oldBottom - bottom
            // Returns when the bottom edge did not move.
            if (delta.absoluteValue <= 0) return@OnLayoutChangeListener

            // Posted so the scroll runs after the current layout pass.
            view?.post {
                if (delta > 0 || delta.absoluteValue <= scrollDelta.get().absoluteValue) {
                    view.scrollBy(0, delta)
                } else {
                    view.scrollBy(0, scrollDelta.get())
                }
            }
        }
    }

    private fun createScrollListener(): RecyclerView.OnScrollListener = ScrollStateListener(this)

    /**
     * Keeps its own copy of the scroll state so that onScrolled can tell whether a scroll belongs
     * to a drag or a fling.
     */
    class ScrollStateListener(private val chatRatingView: ChatRatingView) :
        RecyclerView.OnScrollListener() {

        private val scrollState = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // The tracked state leaves IDLE only through this first compare-and-set. Afterwards
            // IDLE is restored from SETTLING or DRAGGING, and DRAGGING moves to SETTLING.
            scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    if (!scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
                        scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                    }
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    scrollState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    scrollState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                }
            }
        }

        // Only dy from non-idle scrolls is added to scrollDelta; scrolls that arrive while the
        // tracked state is IDLE are not counted.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            when (scrollState.get()) {
                RecyclerView.SCROLL_STATE_IDLE -> {}
                else -> {
                    chatRatingView.scrollDelta.getAndAdd(dy)
                }
            }
        }
    }
}
