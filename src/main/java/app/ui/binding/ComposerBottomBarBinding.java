/*
 * Holds references into the plain composer bar: its attachment image, its send button, and the
 * root ConstraintLayout, exposed both through getRoot and as container. inflate builds the layout
 * without attaching it, adds it to the parent on request and delegates to bind. bind checks the
 * two required children in order and throws on the first absent one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.melvinia.beacon.ui.R;

public final class ComposerBottomBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView addAttachment;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final MaterialButton messageSend;

  private ComposerBottomBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView addAttachment, @NonNull ConstraintLayout container,
      @NonNull MaterialButton messageSend) {
    this.rootView = rootView;
    this.addAttachment = addAttachment;
    this.container = container;
    this.messageSend = messageSend;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComposerBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflate call itself never attaches; with attachToParent true the parent must be
    // non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.hs_beacon_view_composer_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComposerBottomBarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // For example, if addAttachment is found but messageSend is not, id ends as R.id.messageSend
    // and that resource name appears in the exception.
    missingId: {
      id = R.id.addAttachment;
      ImageView addAttachment = ViewBindings.findChildViewById(rootView, id);
      if (addAttachment == null) {
        break missingId;
      }

      // The root cast is reused as container; a root that is not a ConstraintLayout fails here
      // with ClassCastException.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.messageSend;
      MaterialButton messageSend = ViewBindings.findChildViewById(rootView, id);
      if (messageSend == null) {
        break missingId;
      }

      return new ComposerBottomBarBinding((ConstraintLayout) rootView, addAttachment, container,
          messageSend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
