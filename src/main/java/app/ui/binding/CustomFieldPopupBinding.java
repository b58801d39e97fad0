/*
 * Binds a custom field popup whose layout is inflated straight into a caller-supplied parent, so
 * the parent itself becomes the binding root. bind finds the input layout first, then the edit
 * text, and throws naming the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melvinia.beacon.ui.R;

public final class CustomFieldPopupBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final TextInputEditText input;

  private CustomFieldPopupBinding(@NonNull View rootView, @NonNull TextInputLayout inputLayout,
      @NonNull TextInputEditText input) {
    this.rootView = rootView;
    this.inputLayout = inputLayout;
    this.input = input;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomFieldPopupBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check enforces the non-null contract at run time, because the two-argument
    // inflate below attaches to parent and bind then reads from it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate adds the layout's views under parent; its return value is ignored
    // and parent is bound instead, so getRoot yields the caller's own ViewGroup.
    inflater.inflate(R.layout.hs_beacon_view_custom_field_popup, parent);
    return bind(parent);
  }

  @NonNull
  public static CustomFieldPopupBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.customFieldInputLayout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.customFieldPopupText;
      TextInputEditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      return new CustomFieldPopupBinding(rootView, inputLayout, input);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
