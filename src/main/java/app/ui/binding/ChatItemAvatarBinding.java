/*
 * Binds a chat item whose RelativeLayout root holds an author avatar and a bubble. The bubble's
 * content view is exposed as a nested ChatItemContentBinding. bind checks the avatar, then the
 * bubble, then the content, and stops at the first one that is missing. It throws a
 * NullPointerException naming that id, so later lookups are skipped.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.ui.R;

public final class ChatItemAvatarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarView chatItemAuthorAvatar;

  @NonNull
  public final FrameLayout chatItemBubble;

  @NonNull
  public final ChatItemContentBinding chatItemBubbleContent;

  @NonNull
  public final RelativeLayout chatItemRootContainer;

  private ChatItemAvatarBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarView chatItemAuthorAvatar, @NonNull FrameLayout chatItemBubble,
      @NonNull ChatItemContentBinding chatItemBubbleContent, @NonNull RelativeLayout chatItemRootContainer) {
    this.rootView = rootView;
    this.chatItemAuthorAvatar = chatItemAuthorAvatar;
    this.chatItemBubble = chatItemBubble;
    this.chatItemBubbleContent = chatItemBubbleContent;
    this.chatItemRootContainer = chatItemRootContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemAvatarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.chatItemAuthorAvatar;
      AvatarView chatItemAuthorAvatar = ViewBindings.findChildViewById(rootView, id);
      if (chatItemAuthorAvatar == null) {
        break missingId;
      }

      id = R.id.chatItemBubble;
      FrameLayout chatItemBubble = ViewBindings.findChildViewById(rootView, id);
      if (chatItemBubble == null) {
        break missingId;
      }

      id = R.id.chatItemBubbleContent;
      // The content child is fetched as a plain View because it is only handed on to
      // ChatItemContentBinding.bind, whose result is what the field keeps.
      View chatItemBubbleContent = ViewBindings.findChildViewById(rootView, id);
      if (chatItemBubbleContent == null) {
        break missingId;
      }
      ChatItemContentBinding binding_chatItemBubbleContent = ChatItemContentBinding.bind(chatItemBubbleContent);

      // The root container needs no lookup since it is the root view cast to RelativeLayout, so
      // chatItemRootContainer and getRoot return the same object.
      RelativeLayout chatItemRootContainer = (RelativeLayout) rootView;

      // A root that is not a RelativeLayout fails at these casts with a ClassCastException after
      // all three lookups have succeeded.
      return new ChatItemAvatarBinding((RelativeLayout) rootView, chatItemAuthorAvatar,
          chatItemBubble, binding_chatItemBubbleContent, chatItemRootContainer);
    }
    // The name comes from id as it stood at the failing break; for example, a missing avatar gives
    // a name ending in id/chatItemAuthorAvatar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
