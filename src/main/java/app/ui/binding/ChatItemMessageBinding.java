/*
 * Binds a chat message item: an author avatar and name, a bubble, the message text and a
 * loading-dots image inside a RelativeLayout root. bind looks up the five children in the order
 * the fields are declared, then uses the root itself as the root container. If any child is
 * absent, bind throws a NullPointerException that names the id and builds no instance.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.ui.R;

public final class ChatItemMessageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarView chatItemAuthorAvatar;

  @NonNull
  public final AppCompatTextView chatItemAuthorName;

  @NonNull
  public final FrameLayout chatItemBubble;

  @NonNull
  public final ImageView chatItemLoadingDots;

  /**
   * The message text is an AppCompatTextView, so the layout must declare a view of that type or
   * subclass under this id for callers to use the field as that type.
   */
  @NonNull
  public final AppCompatTextView chatItemMessage;

  @NonNull
  public final RelativeLayout chatItemRootContainer;

  private ChatItemMessageBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarView chatItemAuthorAvatar, @NonNull AppCompatTextView chatItemAuthorName,
      @NonNull FrameLayout chatItemBubble, @NonNull ImageView chatItemLoadingDots,
      @NonNull AppCompatTextView chatItemMessage, @NonNull RelativeLayout chatItemRootContainer) {
    this.rootView = rootView;
    this.chatItemAuthorAvatar = chatItemAuthorAvatar;
    this.chatItemAuthorName = chatItemAuthorName;
    this.chatItemBubble = chatItemBubble;
    this.chatItemLoadingDots = chatItemLoadingDots;
    this.chatItemMessage = chatItemMessage;
    this.chatItemRootContainer = chatItemRootContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemMessageBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress, so the error path after the block can name the one that
    // returned null.
    int id;
    // Every null check breaks to the same error path below, which keeps failure handling in one
    // place for all five lookups.
    missingId: {
      id = R.id.chatItemAuthorAvatar;
      AvatarView chatItemAuthorAvatar = ViewBindings.findChildViewById(rootView, id);
      if (chatItemAuthorAvatar == null) {
        break missingId;
      }

      id = R.id.chatItemAuthorName;
      AppCompatTextView chatItemAuthorName = ViewBindings.findChildViewById(rootView, id);
      if (chatItemAuthorName == null) {
        break missingId;
      }

      id = R.id.chatItemBubble;
      FrameLayout chatItemBubble = ViewBindings.findChildViewById(rootView, id);
      if (chatItemBubble == null) {
        break missingId;
      }

      id = R.id.chatItemLoadingDots;
      // The loading-dots image is a required child like the others; a layout variant without it
      // cannot be bound by this class.
      ImageView chatItemLoadingDots = ViewBindings.findChildViewById(rootView, id);
      if (chatItemLoadingDots == null) {
        break missingId;
      }

      id = R.id.chatItemMessage;
      AppCompatTextView chatItemMessage = ViewBindings.findChildViewById(rootView, id);
      if (chatItemMessage == null) {
        break missingId;
      }

      // No id lookup is done here because the root container is the root view cast to
      // RelativeLayout; it is the same object getRoot returns.
      RelativeLayout chatItemRootContainer = (RelativeLayout) rootView;

      // A root that is not a RelativeLayout fails at these casts with a ClassCastException.
      return new ChatItemMessageBinding((RelativeLayout) rootView, chatItemAuthorAvatar,
          chatItemAuthorName, chatItemBubble, chatItemLoadingDots, chatItemMessage, chatItemRootContainer);
    }
    // For example, a layout lacking the author name gives a message ending in
    // id/chatItemAuthorName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
