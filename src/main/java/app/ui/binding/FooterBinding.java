/*
 * Wraps the footer shown under the answers list, either by inflating its layout or by binding an
 * existing one. inflate hands the new root to bind, which finds the button and the text or throws.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

/**
 * Binds the footer of the answers list: the can't-find text and its get-in-touch button.
 */
public final class FooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView cantFindText;

  private FooterBinding(@NonNull LinearLayout rootView, @NonNull Button button, @NonNull TextView cantFindText) {
    this.rootView = rootView;
    this.button = button;
    this.cantFindText = cantFindText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FooterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated unattached and added only when attachToParent is true, which then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.hs_beacon_item_article_cant_find, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FooterBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // The button is looked up before the text, so if both are missing the error names the button's
    // ID.
    missingId: {
      id = R.id.cantFindButton;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }
      id = R.id.cantFindText;
      TextView cantFindText = ViewBindings.findChildViewById(rootView, id);
      if (cantFindText == null) {
        break missingId;
      }
      // A root that is not a LinearLayout fails this cast with a ClassCastException.
      return new FooterBinding((LinearLayout) rootView, button, cantFindText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
