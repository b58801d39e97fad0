/*
 * Binds a chat item that shows an unfurled preview, with a title and a description, alongside the
 * author's avatar and name and a bubble inside a RelativeLayout root. bind resolves the five
 * children by id in the order the fields are declared, takes the root container from the root
 * itself, and builds the instance only when every lookup succeeds. The first missing id stops
 * binding with a NullPointerException that names it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.ui.R;

public final class ChatItemUnfurledBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarView chatItemAuthorAvatar;

  @NonNull
  public final AppCompatTextView chatItemAuthorName;

  @NonNull
  public final FrameLayout chatItemBubble;

  @NonNull
  public final RelativeLayout chatItemRootContainer;

  @NonNull
  public final AppCompatTextView chatItemUnfurledDescription;

  @NonNull
  public final AppCompatTextView chatItemUnfurledTitle;

  /**
   * The constructor is private, so instances come only from bind, with every argument already
   * checked for null.
   */
  private ChatItemUnfurledBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarView chatItemAuthorAvatar, @NonNull AppCompatTextView chatItemAuthorName,
      @NonNull FrameLayout chatItemBubble, @NonNull RelativeLayout chatItemRootContainer,
      @NonNull AppCompatTextView chatItemUnfurledDescription,
      @NonNull AppCompatTextView chatItemUnfurledTitle) {
    this.rootView = rootView;
    this.chatItemAuthorAvatar = chatItemAuthorAvatar;
    this.chatItemAuthorName = chatItemAuthorName;
    this.chatItemBubble = chatItemBubble;
    this.chatItemRootContainer = chatItemRootContainer;
    this.chatItemUnfurledDescription = chatItemUnfurledDescription;
    this.chatItemUnfurledTitle = chatItemUnfurledTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemUnfurledBinding bind(@NonNull View rootView) {
    // id holds whichever id is being resolved, so on failure it is exactly the missing one.
    int id;
    // A break from any check jumps past the constructor call straight to the throw, so later
    // lookups never run once one has failed.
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

      // The root container is not looked up by id; it is the root cast to RelativeLayout, so it
      // sits mid-sequence without a null check and is the same object as rootView.
      RelativeLayout chatItemRootContainer = (RelativeLayout) rootView;

      id = R.id.chatItemUnfurledDescription;
      // Description and title are both AppCompatTextView lookups; if the layout omits either one,
      // binding fails even though the author views were found.
      AppCompatTextView chatItemUnfurledDescription = ViewBindings.findChildViewById(rootView, id);
      if (chatItemUnfurledDescription == null) {
        break missingId;
      }

      id = R.id.chatItemUnfurledTitle;
      AppCompatTextView chatItemUnfurledTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatItemUnfurledTitle == null) {
        break missingId;
      }

      // These casts require a RelativeLayout root and fail with a ClassCastException otherwise,
      // after all lookups have passed.
      return new ChatItemUnfurledBinding((RelativeLayout) rootView, chatItemAuthorAvatar,
          chatItemAuthorName, chatItemBubble, chatItemRootContainer, chatItemUnfurledDescription,
          chatItemUnfurledTitle);
    }
    // For example, a missing title gives a name ending in id/chatItemUnfurledTitle.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception message joins the fixed prefix with that name, so a failure always identifies
    // one specific view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
