/*
 * Binds a chat item that shows an agent's image together with a downloading state, an error state
 * and a tap-to-retry area, all inside a RelativeLayout root. bind resolves nine child views by id
 * in the order the fields are declared and takes the root container from the root itself. The
 * first missing id ends binding with a NullPointerException naming it, and no instance is built.
 * Each reference is final, so a binding always points at the views it was built from.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.AvatarView;
import com.melvinia.beacon.ui.R;

public final class ChatItemDownloadingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarView chatItemAuthorAvatar;

  @NonNull
  public final FrameLayout chatItemBubble;

  @NonNull
  public final LinearLayout chatItemDownloadingContainer;

  @NonNull
  public final TextView chatItemDownloadingText;

  @NonNull
  public final ImageView chatItemImageAgent;

  @NonNull
  public final TextView chatItemImageDownloadFailed;

  @NonNull
  public final LinearLayout chatItemImageErrorContainer;

  @NonNull
  public final RelativeLayout chatItemRootContainer;

  @NonNull
  public final RelativeLayout chatItemTapToRetry;

  @NonNull
  public final TextView chatItemTapToRetryText;

  /**
   * The constructor is private, so bind is the only way to get an instance, and every argument is
   * non-null by the time it arrives.
   */
  private ChatItemDownloadingBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarView chatItemAuthorAvatar, @NonNull FrameLayout chatItemBubble,
      @NonNull LinearLayout chatItemDownloadingContainer,
      @NonNull TextView chatItemDownloadingText, @NonNull ImageView chatItemImageAgent,
      @NonNull TextView chatItemImageDownloadFailed,
      @NonNull LinearLayout chatItemImageErrorContainer, @NonNull RelativeLayout chatItemRootContainer,
      @NonNull RelativeLayout chatItemTapToRetry, @NonNull TextView chatItemTapToRetryText) {
    this.rootView = rootView;
    this.chatItemAuthorAvatar = chatItemAuthorAvatar;
    this.chatItemBubble = chatItemBubble;
    this.chatItemDownloadingContainer = chatItemDownloadingContainer;
    this.chatItemDownloadingText = chatItemDownloadingText;
    this.chatItemImageAgent = chatItemImageAgent;
    this.chatItemImageDownloadFailed = chatItemImageDownloadFailed;
    this.chatItemImageErrorContainer = chatItemImageErrorContainer;
    this.chatItemRootContainer = chatItemRootContainer;
    this.chatItemTapToRetry = chatItemTapToRetry;
    this.chatItemTapToRetryText = chatItemTapToRetryText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatItemDownloadingBinding bind(@NonNull View rootView) {
    // id is overwritten before each lookup, so on a break it identifies the view that failed.
    int id;
    // Breaking out of this block skips the remaining lookups and falls through to the throw. Only
    // a full run of nine successful lookups reaches the return.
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

      id = R.id.chatItemDownloadingContainer;
      LinearLayout chatItemDownloadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatItemDownloadingContainer == null) {
        break missingId;
      }

      id = R.id.chatItemDownloadingText;
      TextView chatItemDownloadingText = ViewBindings.findChildViewById(rootView, id);
      if (chatItemDownloadingText == null) {
        break missingId;
      }

      id = R.id.chatItemImageAgent;
      // The image view is looked up like the other children; a layout without it fails here even
      // if the download and retry views exist.
      ImageView chatItemImageAgent = ViewBindings.findChildViewById(rootView, id);
      if (chatItemImageAgent == null) {
        break missingId;
      }

      id = R.id.chatItemImageDownloadFailed;
      TextView chatItemImageDownloadFailed = ViewBindings.findChildViewById(rootView, id);
      if (chatItemImageDownloadFailed == null) {
        break missingId;
      }

      id = R.id.chatItemImageErrorContainer;
      LinearLayout chatItemImageErrorContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatItemImageErrorContainer == null) {
        break missingId;
      }

      // The root container is taken in declaration order between two lookups, but it is the root
      // cast directly, so it has no null check and cannot trigger the missing-id path.
      RelativeLayout chatItemRootContainer = (RelativeLayout) rootView;

      id = R.id.chatItemTapToRetry;
      // The tap-to-retry area is itself a RelativeLayout, and its text is looked up separately
      // right after it, so both must be present for binding to succeed.
      RelativeLayout chatItemTapToRetry = ViewBindings.findChildViewById(rootView, id);
      if (chatItemTapToRetry == null) {
        break missingId;
      }

      id = R.id.chatItemTapToRetryText;
      TextView chatItemTapToRetryText = ViewBindings.findChildViewById(rootView, id);
      if (chatItemTapToRetryText == null) {
        break missingId;
      }

      // Casting rootView again here means a root that is not a RelativeLayout fails with a
      // ClassCastException once every lookup has passed.
      return new ChatItemDownloadingBinding((RelativeLayout) rootView, chatItemAuthorAvatar,
          chatItemBubble, chatItemDownloadingContainer, chatItemDownloadingText, chatItemImageAgent,
          chatItemImageDownloadFailed, chatItemImageErrorContainer, chatItemRootContainer, chatItemTapToRetry,
          chatItemTapToRetryText);
    }
    // getResourceName maps the failing id to a readable name; for example, a missing retry text
    // gives a name ending in id/chatItemTapToRetryText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
