/*
 * Holds the views of an end-chat dialog rooted in a CoordinatorLayout: two RelativeLayout rows,
 * three text labels and two icons. inflate creates the layout detached, optionally adds it to
 * parent and then calls bind. bind resolves the seven children in a fixed order, stopping at the
 * first missing ID and throwing with its resource name, and builds the holder only when all seven
 * exist.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

public final class EndChatDialogBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Looked up by the ID endChat rather than a name matching this field, so renaming the field does
   * not change the lookup; hideChatLayout likewise uses the ID hideChat.
   */
  @NonNull
  public final RelativeLayout endChatLayout;

  @NonNull
  public final TextView endButtonLabel;

  @NonNull
  public final TextView endChatHeader;

  @NonNull
  public final TextView hideButtonLabel;

  @NonNull
  public final ImageView endIcon;

  @NonNull
  public final RelativeLayout hideChatLayout;

  @NonNull
  public final ImageView hideIcon;

  private EndChatDialogBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RelativeLayout endChatLayout, @NonNull TextView endButtonLabel,
      @NonNull TextView endChatHeader, @NonNull TextView hideButtonLabel, @NonNull ImageView endIcon,
      @NonNull RelativeLayout hideChatLayout, @NonNull ImageView hideIcon) {
    this.rootView = rootView;
    this.endChatLayout = endChatLayout;
    this.endButtonLabel = endButtonLabel;
    this.endChatHeader = endChatHeader;
    this.hideButtonLabel = hideButtonLabel;
    this.endIcon = endIcon;
    this.hideChatLayout = hideChatLayout;
    this.hideIcon = hideIcon;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EndChatDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate itself never attaches the view; attachment happens only through addView, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.hs_beacon_view_bottom_end_chat_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EndChatDialogBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // Lookup order matches the constructor's parameter order; for example, if hideButtonLabel and
    // hideIcon are both absent, the break at hideButtonLabel fires first and the exception names
    // endChatDialogHideButtonLabel.
    missingId: {
      id = R.id.endChat;
      RelativeLayout endChatLayout = ViewBindings.findChildViewById(rootView, id);
      if (endChatLayout == null) {
        break missingId;
      }

      id = R.id.endChatDialogEndButtonLabel;
      TextView endButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (endButtonLabel == null) {
        break missingId;
      }

      id = R.id.endChatDialogHeader;
      TextView endChatHeader = ViewBindings.findChildViewById(rootView, id);
      if (endChatHeader == null) {
        break missingId;
      }

      id = R.id.endChatDialogHideButtonLabel;
      TextView hideButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (hideButtonLabel == null) {
        break missingId;
      }

      id = R.id.endIcon;
      ImageView endIcon = ViewBindings.findChildViewById(rootView, id);
      if (endIcon == null) {
        break missingId;
      }

      id = R.id.hideChat;
      RelativeLayout hideChatLayout = ViewBindings.findChildViewById(rootView, id);
      if (hideChatLayout == null) {
        break missingId;
      }

      id = R.id.hideIcon;
      ImageView hideIcon = ViewBindings.findChildViewById(rootView, id);
      if (hideIcon == null) {
        break missingId;
      }

      // All seven lookups succeeded here; the cast to CoordinatorLayout throws ClassCastException
      // if the layout's root is another type.
      return new EndChatDialogBinding((CoordinatorLayout) rootView, endChatLayout, endButtonLabel,
          endChatHeader, hideButtonLabel, endIcon, hideChatLayout, hideIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
