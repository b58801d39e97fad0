/*
 * Wraps the content view of an attachment bubble, giving typed access to its icon, button, name
 * text and download spinner. The caller passes the already-inflated content view to bind, which
 * looks up each child in turn and returns the binding only when all four exist.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

/**
 * Binds the content of a chat attachment bubble: file icon, file button with its download spinner,
 * and the file name text. Bound from the including row.
 */
public final class ChatItemContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button attachmentButton;

  @NonNull
  public final ImageView attachmentIcon;

  @NonNull
  public final TextView chatItemText;

  @NonNull
  public final ProgressBar downloadingAttachmentLoader;

  private ChatItemContentBinding(@NonNull LinearLayout rootView, @NonNull Button attachmentButton, @NonNull ImageView attachmentIcon, @NonNull TextView chatItemText, @NonNull ProgressBar downloadingAttachmentLoader) {
    this.rootView = rootView;
    this.attachmentButton = attachmentButton;
    this.attachmentIcon = attachmentIcon;
    this.chatItemText = chatItemText;
    this.downloadingAttachmentLoader = downloadingAttachmentLoader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemContentBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // Four lookups run in order. The first one that comes back null breaks out of the block, so
    // the error names that view's ID and no binding is built.
    missingId: {
      id = R.id.chatItemAttachmentButton;
      Button attachmentButton = ViewBindings.findChildViewById(rootView, id);
      if (attachmentButton == null) {
        break missingId;
      }
      id = R.id.chatItemAttachmentIcon;
      ImageView attachmentIcon = ViewBindings.findChildViewById(rootView, id);
      if (attachmentIcon == null) {
        break missingId;
      }
      id = R.id.chatItemText;
      TextView chatItemText = ViewBindings.findChildViewById(rootView, id);
      if (chatItemText == null) {
        break missingId;
      }
      id = R.id.chatItemDownloadingAttachmentLoader;
      ProgressBar downloadingAttachmentLoader = ViewBindings.findChildViewById(rootView, id);
      if (downloadingAttachmentLoader == null) {
        break missingId;
      }
      // The root must be a LinearLayout. Any other type fails this cast with a ClassCastException,
      // even after every child has been found.
      return new ChatItemContentBinding((LinearLayout) rootView, attachmentButton, attachmentIcon, chatItemText, downloadingAttachmentLoader);
    }
    // getResourceName turns the numeric ID into its full resource name, with package, type and
    // entry, so the message names the layout ID rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
