/*
 * Binds a chat item whose ConstraintLayout root holds a bubble, a status text and an attachment
 * view, and exposes the attachment as a nested ChatItemContentBinding. There is no inflate method,
 * so callers pass an already inflated root to bind. bind fails with a NullPointerException naming
 * the first id it could not find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

public final class ChatItemAttachmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ChatItemContentBinding chatItemAttachment;

  @NonNull
  public final FrameLayout chatItemBubble;

  @NonNull
  public final ConstraintLayout chatItemRootContainer;

  @NonNull
  public final TextView chatItemStatusText;

  private ChatItemAttachmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ChatItemContentBinding chatItemAttachment, @NonNull FrameLayout chatItemBubble,
      @NonNull ConstraintLayout chatItemRootContainer, @NonNull TextView chatItemStatusText) {
    this.rootView = rootView;
    this.chatItemAttachment = chatItemAttachment;
    this.chatItemBubble = chatItemBubble;
    this.chatItemRootContainer = chatItemRootContainer;
    this.chatItemStatusText = chatItemStatusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemAttachmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.chatItemAttachment;
      View chatItemAttachment = ViewBindings.findChildViewById(rootView, id);
      if (chatItemAttachment == null) {
        break missingId;
      }
      // The attachment child is found as a plain View and passed to ChatItemContentBinding.bind,
      // so the field holds that nested binding rather than the raw view.
      ChatItemContentBinding binding_chatItemAttachment = ChatItemContentBinding.bind(chatItemAttachment);

      id = R.id.chatItemBubble;
      FrameLayout chatItemBubble = ViewBindings.findChildViewById(rootView, id);
      if (chatItemBubble == null) {
        break missingId;
      }

      // The root container is the root itself rather than a child lookup, so it needs no id check;
      // it and rootView refer to the same object.
      ConstraintLayout chatItemRootContainer = (ConstraintLayout) rootView;

      id = R.id.chatItemStatusText;
      TextView chatItemStatusText = ViewBindings.findChildViewById(rootView, id);
      if (chatItemStatusText == null) {
        break missingId;
      }

      // The casts fail with a ClassCastException if the root is not a ConstraintLayout.
      return new ChatItemAttachmentBinding((ConstraintLayout) rootView, binding_chatItemAttachment,
          chatItemBubble, chatItemRootContainer, chatItemStatusText);
    }
    // id still holds the last id tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
