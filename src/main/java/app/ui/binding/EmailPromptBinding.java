/*
 * Wraps an email prompt screen rooted in a ScrollView, exposing its email input, the
 * TextInputLayout, an image, a text label and a save button. inflate creates the layout
 * unattached, adds it to parent when asked and passes the root to bind. bind looks up the five
 * children in a fixed order; a missing one stops the search and raises NullPointerException with
 * that view's resource name, and the root is cast to ScrollView only after all are found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melvinia.beacon.ui.R;

public final class EmailPromptBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final AppCompatTextView text;

  @NonNull
  public final Button saveButton;

  private EmailPromptBinding(@NonNull ScrollView rootView, @NonNull TextInputEditText emailInput,
      @NonNull ImageView image, @NonNull TextInputLayout inputLayout,
      @NonNull AppCompatTextView text, @NonNull Button saveButton) {
    this.rootView = rootView;
    this.emailInput = emailInput;
    this.image = image;
    this.inputLayout = inputLayout;
    this.text = text;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EmailPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets inflation use the parent for layout parameters without adding
    // the view; addView then attaches it and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.hs_beacon_view_email_prompt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmailPromptBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    missingId: {
      // The edit text is looked up before its TextInputLayout, so when both are absent the error
      // names emailPromptEditText.
      id = R.id.emailPromptEditText;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailPromptImage;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.emailPromptInputLayout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.emailPromptText;
      AppCompatTextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.saveEmailButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // This cast is the only type check on the root: a root that is not a ScrollView throws
      // ClassCastException even though every child was found.
      return new EmailPromptBinding((ScrollView) rootView, emailInput, image, inputLayout, text,
          saveButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
