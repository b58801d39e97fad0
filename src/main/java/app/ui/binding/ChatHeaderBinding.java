/*
 * Wraps an already inflated chat header hierarchy in typed references. bind looks up twenty-three
 * child views by ID under the given root and wraps one of them in its own
 * RatingConfirmationBinding. It then passes all of them, plus the root, to the private
 * constructor. A missing view stops the lookups at once and raises a NullPointerException naming
 * that view's resource, so a binding is never built with only some of its views. getRoot returns
 * the root cast to ConstraintLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.AgentsView;
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.ui.R;

/**
 * Binds the chat screen's header scene: the motion layout with the header, the agents, the
 * transcript and the rating steps.
 */
public final class ChatHeaderBinding implements ViewBinding {
  /**
   * This is the view passed to bind. It is stored apart from the child fields and is never itself
   * looked up by ID.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found by chatRatingAgentAvatar, so it belongs to the rating views. The header's own avatar is
   * avatarView.
   */
  @NonNull
  public final AvatarView agentAvatar;

  /**
   * Found by chatRatingAgentName. The agent name shown in the header is assignedAgentName.
   */
  @NonNull
  public final TextView agentName;

  @NonNull
  public final TextView assignedAgentName;

  @NonNull
  public final FrameLayout avatarContainer;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final ImageView avatarsShadow;

  /**
   * A custom AgentsView found by chatHeaderAgents. The field name and the ID name differ, so
   * search by the ID when changing the layout.
   */
  @NonNull
  public final AgentsView avatarsView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final ImageButton btnExit;

  /**
   * The motion layout is a child found by chatMotionLayout, not the root. getRoot returns the
   * enclosing ConstraintLayout instead.
   */
  @NonNull
  public final MotionLayout chatMotionLayout;

  @NonNull
  public final LinearLayout header;

  /**
   * A nested binding rather than a view. bind finds the chatRatingConfirmation view and wraps it
   * before construction.
   */
  @NonNull
  public final RatingConfirmationBinding ratingConfirmation;

  @NonNull
  public final TextView ratingCounter;

  @NonNull
  public final EditText ratingFeedbackEditMode;

  @NonNull
  public final ImageView ratingNegative;

  @NonNull
  public final ImageView ratingNeutral;

  @NonNull
  public final ImageView ratingPositive;

  @NonNull
  public final TextView ratingSubmit;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * A Button found by chatRatingSkip. btnDone is the separate chatRatingDone button.
   */
  @NonNull
  public final Button skipButton;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * The constructor is private, so instances come only from bind. It stores each argument as
   * given, without checks, and relies on bind having rejected every missing view first.
   */
  private ChatHeaderBinding(@NonNull ConstraintLayout rootView, @NonNull AvatarView agentAvatar, @NonNull TextView agentName, @NonNull TextView assignedAgentName, @NonNull FrameLayout avatarContainer, @NonNull AvatarView avatarView, @NonNull ImageView avatarsShadow, @NonNull AgentsView avatarsView, @NonNull ImageButton btnBack, @NonNull Button btnDone, @NonNull ImageButton btnExit, @NonNull MotionLayout chatMotionLayout, @NonNull LinearLayout header, @NonNull RatingConfirmationBinding ratingConfirmation, @NonNull TextView ratingCounter, @NonNull EditText ratingFeedbackEditMode, @NonNull ImageView ratingNegative, @NonNull ImageView ratingNeutral, @NonNull ImageView ratingPositive, @NonNull TextView ratingSubmit, @NonNull RecyclerView recyclerView, @NonNull Button skipButton, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.agentAvatar = agentAvatar;
    this.agentName = agentName;
    this.assignedAgentName = assignedAgentName;
    this.avatarContainer = avatarContainer;
    this.avatarView = avatarView;
    this.avatarsShadow = avatarsShadow;
    this.avatarsView = avatarsView;
    this.btnBack = btnBack;
    this.btnDone = btnDone;
    this.btnExit = btnExit;
    this.chatMotionLayout = chatMotionLayout;
    this.header = header;
    this.ratingConfirmation = ratingConfirmation;
    this.ratingCounter = ratingCounter;
    this.ratingFeedbackEditMode = ratingFeedbackEditMode;
    this.ratingNegative = ratingNegative;
    this.ratingNeutral = ratingNeutral;
    this.ratingPositive = ratingPositive;
    this.ratingSubmit = ratingSubmit;
    this.recyclerView = recyclerView;
    this.skipButton = skipButton;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Unlike ArticleItemBinding there is no inflate here. bind takes a hierarchy the caller already
   * has, and that root must contain every ID below and be a ConstraintLayout.
   */
  @NonNull
  public static ChatHeaderBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // The labeled block lets each failed lookup jump past the constructor to the error code below.
    // Leaving the block without a break is impossible, because it ends in a return.
    missingId: {
      id = R.id.chatRatingAgentAvatar;
      AvatarView agentAvatar = ViewBindings.findChildViewById(rootView, id);
      if (agentAvatar == null) {
        break missingId;
      }
      id = R.id.chatRatingAgentName;
      TextView agentName = ViewBindings.findChildViewById(rootView, id);
      if (agentName == null) {
        break missingId;
      }
      id = R.id.chatHeaderAssignedAgentName;
      TextView assignedAgentName = ViewBindings.findChildViewById(rootView, id);
      if (assignedAgentName == null) {
        break missingId;
      }
      id = R.id.chatHeaderAvatarContainer;
      FrameLayout avatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarContainer == null) {
        break missingId;
      }
      id = R.id.chatHeaderAvatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }
      id = R.id.chatHeaderAvatarsShadow;
      ImageView avatarsShadow = ViewBindings.findChildViewById(rootView, id);
      if (avatarsShadow == null) {
        break missingId;
      }
      id = R.id.chatHeaderAgents;
      AgentsView avatarsView = ViewBindings.findChildViewById(rootView, id);
      if (avatarsView == null) {
        break missingId;
      }
      id = R.id.chatHeaderBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }
      id = R.id.chatRatingDone;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }
      id = R.id.chatHeaderExit;
      ImageButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }
      id = R.id.chatMotionLayout;
      MotionLayout chatMotionLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatMotionLayout == null) {
        break missingId;
      }
      id = R.id.chatHeader;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      id = R.id.chatRatingConfirmation;
      // Looked up as a plain View because it is handed to RatingConfirmationBinding.bind rather
      // than stored directly.
      View ratingConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (ratingConfirmation == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups. Any exception it throws propagates from
      // here, even when a later ID is also missing, and is not reported through the id variable.
      RatingConfirmationBinding binding_ratingConfirmation = RatingConfirmationBinding.bind(ratingConfirmation);
      id = R.id.chatRatingCounter;
      TextView ratingCounter = ViewBindings.findChildViewById(rootView, id);
      if (ratingCounter == null) {
        break missingId;
      }
      id = R.id.chatRatingFeedbackEditMode;
      EditText ratingFeedbackEditMode = ViewBindings.findChildViewById(rootView, id);
      if (ratingFeedbackEditMode == null) {
        break missingId;
      }
      id = R.id.chatRatingNegative;
      ImageView ratingNegative = ViewBindings.findChildViewById(rootView, id);
      if (ratingNegative == null) {
        break missingId;
      }
      id = R.id.chatRatingNeutral;
      ImageView ratingNeutral = ViewBindings.findChildViewById(rootView, id);
      if (ratingNeutral == null) {
        break missingId;
      }
      id = R.id.chatRatingPositive;
      ImageView ratingPositive = ViewBindings.findChildViewById(rootView, id);
      if (ratingPositive == null) {
        break missingId;
      }
      id = R.id.chatRatingSubmit;
      TextView ratingSubmit = ViewBindings.findChildViewById(rootView, id);
      if (ratingSubmit == null) {
        break missingId;
      }
      id = R.id.chatRecyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }
      id = R.id.chatRatingSkip;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }
      id = R.id.chatHeaderSubtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }
      id = R.id.chatHeaderTitle;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }
      // The root is cast only here, after all lookups have succeeded. A root that is not a
      // ConstraintLayout throws ClassCastException rather than the missing-view error.
      return new ChatHeaderBinding((ConstraintLayout) rootView, agentAvatar, agentName, assignedAgentName, avatarContainer, avatarView, avatarsShadow, avatarsView, btnBack, btnDone, btnExit, chatMotionLayout, header, binding_ratingConfirmation, ratingCounter, ratingFeedbackEditMode, ratingNegative, ratingNeutral, ratingPositive, ratingSubmit, recyclerView, skipButton, subtitle, title);
    }
    // Translates the numeric ID left by the failing lookup into its resource name, in
    // package:id/name form. For example, a missing skip button is reported under its
    // chatRatingSkip entry.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException needs no throws clause. Any single missing view makes the
    // whole bind fail, and no partial binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
