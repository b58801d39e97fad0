/*
 * Wraps the chat composer bar's view tree and holds direct references to its attachment icon,
 * message input, progress bar and send button. inflate loads the layout detached, optionally adds
 * it to the parent, then hands the root to bind. bind looks up each required child in a fixed
 * order and either builds the immutable holder or throws naming the first absent ID. The root
 * doubles as container, so both fields point at the same ConstraintLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.melvinia.beacon.internal.presentation.common.widget.chat.ChatMessageEditText;
import com.melvinia.beacon.ui.R;

public final class ChatComposerBottomBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView chatAttachmentIcon;

  /**
   * Same object as rootView: bind casts the root itself rather than looking up a child.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ChatMessageEditText chatComposeMessageInput;

  @NonNull
  public final ProgressBar chatComposeProgress;

  @NonNull
  public final MaterialButton composeSend;

  private ChatComposerBottomBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView chatAttachmentIcon, @NonNull ConstraintLayout container,
      @NonNull ChatMessageEditText chatComposeMessageInput, @NonNull ProgressBar chatComposeProgress,
      @NonNull MaterialButton composeSend) {
    this.rootView = rootView;
    this.chatAttachmentIcon = chatAttachmentIcon;
    this.container = container;
    this.chatComposeMessageInput = chatComposeMessageInput;
    this.chatComposeProgress = chatComposeProgress;
    this.composeSend = composeSend;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatComposerBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets inflation use the parent for layout parameters without
    // attaching, while the addView below decides attachment; when attachToParent is true, parent
    // must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.hs_beacon_view_composer_chat_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatComposerBottomBarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // Each failed lookup breaks out of this block to the throw below, so only a full set of views
    // reaches the return.
    missingId: {
      id = R.id.chatAttachmentIcon;
      ImageView chatAttachmentIcon = ViewBindings.findChildViewById(rootView, id);
      if (chatAttachmentIcon == null) {
        break missingId;
      }

      // This cast runs after the attachment icon check, so a missing icon is reported before a
      // non-ConstraintLayout root would raise ClassCastException.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.chatComposeMessageInput;
      ChatMessageEditText chatComposeMessageInput = ViewBindings.findChildViewById(rootView, id);
      if (chatComposeMessageInput == null) {
        break missingId;
      }

      id = R.id.chatComposeProgress;
      ProgressBar chatComposeProgress = ViewBindings.findChildViewById(rootView, id);
      if (chatComposeProgress == null) {
        break missingId;
      }

      id = R.id.composeSend;
      MaterialButton composeSend = ViewBindings.findChildViewById(rootView, id);
      if (composeSend == null) {
        break missingId;
      }

      return new ChatComposerBottomBarBinding((ConstraintLayout) rootView, chatAttachmentIcon,
          container, chatComposeMessageInput, chatComposeProgress, composeSend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
