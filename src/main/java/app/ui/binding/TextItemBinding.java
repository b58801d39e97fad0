/*
 * Wraps an already-inflated message row, exposing its bubble, message and status views. bind is
 * the only way to build it and throws when a required child is missing. It follows
 * ChatItemBinding, sharing the bubble and status IDs but holding a message text instead of an
 * image.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

/**
 * Binds a customer message row: the text in its bubble and the status text under it.
 */
public final class TextItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout bubble;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final RelativeLayout rootContainer;

  @NonNull
  public final TextView statusText;

  private TextItemBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout bubble, @NonNull TextView messageText, @NonNull RelativeLayout rootContainer, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.messageText = messageText;
    this.rootContainer = rootContainer;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // Lookups stop at the first null, so the error names the earliest missing view in the order
    // bubble, message, status.
    missingId: {
      id = R.id.chatItemBubble;
      FrameLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }
      id = R.id.chatItemMessage;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }
      // The root doubles as rootContainer. Being the root, it is cast rather than found by a child
      // lookup, and it must be a RelativeLayout.
      RelativeLayout rootContainer = (RelativeLayout) rootView;
      id = R.id.chatItemStatusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }
      return new TextItemBinding((RelativeLayout) rootView, bubble, messageText, rootContainer, statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
