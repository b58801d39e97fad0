/*
 * Binds an already inflated ConstraintLayout that contains a single required button; there is no
 * inflate method, so the caller supplies the view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

public final class FeedbackTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button feedbackButton;

  private FeedbackTextBinding(@NonNull ConstraintLayout rootView, @NonNull Button feedbackButton) {
    this.rootView = rootView;
    this.feedbackButton = feedbackButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackTextBinding bind(@NonNull View rootView) {
    // With only one lookup, no labeled block is needed: the check throws inline with this ID's
    // resource name.
    int id = R.id.hs_beacon_feedbackText;
    Button feedbackButton = ViewBindings.findChildViewById(rootView, id);
    if (feedbackButton == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast assumes the root is a ConstraintLayout and throws ClassCastException otherwise.
    return new FeedbackTextBinding((ConstraintLayout) rootView, feedbackButton);
  }
}
