/*
 * Binds an ended-state screen with header and description texts, an icon, two buttons and a
 * LinearLayout, all under a ConstraintLayout root. inflate builds the layout unattached, adds it
 * to parent on request and hands the root to bind. bind checks the six children in a fixed order,
 * leaving the labeled block at the first absent one so the exception names that ID; only a
 * complete set reaches the constructor, where the root is cast.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

public final class EndedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final Button returnHomeButton;

  @NonNull
  public final Button secondaryButton;

  /**
   * Found through an ID that does not share the ended prefix of the other lookups.
   */
  @NonNull
  public final LinearLayout contentLayout;

  private EndedBinding(@NonNull ConstraintLayout rootView, @NonNull TextView descriptionText,
      @NonNull TextView headerText, @NonNull ImageView icon, @NonNull Button returnHomeButton,
      @NonNull Button secondaryButton, @NonNull LinearLayout contentLayout) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.headerText = headerText;
    this.icon = icon;
    this.returnHomeButton = returnHomeButton;
    this.secondaryButton = secondaryButton;
    this.contentLayout = contentLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EndedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent true, parent must be non-null since addView is called on it; with false
    // the caller gets a detached root.
    View root = inflater.inflate(R.layout.hs_beacon_view_ended, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EndedBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    missingId: {
      // Six lookups in constructor order; for example, a layout lacking only endedSecondaryButton
      // passes the first four checks and fails at the fifth, reporting that ID.
      id = R.id.endedDescriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.endedHeaderText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.endedIcon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.endedReturnHomeButton;
      Button returnHomeButton = ViewBindings.findChildViewById(rootView, id);
      if (returnHomeButton == null) {
        break missingId;
      }

      id = R.id.endedSecondaryButton;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.hs_beacon_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens only after every child is found, so a missing child is
      // reported before a wrong root type.
      return new EndedBinding((ConstraintLayout) rootView, descriptionText, headerText, icon,
          returnHomeButton, secondaryButton, contentLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
