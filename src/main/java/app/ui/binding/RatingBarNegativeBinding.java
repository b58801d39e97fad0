/*
 * Wraps the view shown after a negative rating. It offers two choice cards, each with an icon,
 * title and message, plus a heading and an included thanks block. inflate creates the layout and
 * always passes it to bind, which looks up ten views in a fixed order and throws, naming the first
 * missing ID. The included thanks view is not stored as a raw view but wrapped in its own
 * FeedbackTextBinding, so callers reach its children through that nested binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

/**
 * Binds the sheet shown after a negative article rating: the search and talk cards and the
 * thanks text.
 */
public final class RatingBarNegativeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView escalationSearchButton;

  @NonNull
  public final ImageView escalationSearchIcon;

  @NonNull
  public final TextView escalationSearchText;

  @NonNull
  public final TextView escalationSearchTitle;

  @NonNull
  public final CardView escalationTalkButton;

  @NonNull
  public final ImageView escalationTalkIcon;

  @NonNull
  public final TextView escalationTalkText;

  @NonNull
  public final TextView escalationTalkTitle;

  @NonNull
  public final FeedbackTextBinding escalationThanks;

  /**
   * escalationWhatNext is filled from R.id.escalationTitle. Field names and IDs differ here, so an
   * error message names the ID, not the field.
   */
  @NonNull
  public final TextView escalationWhatNext;

  private RatingBarNegativeBinding(@NonNull LinearLayout rootView, @NonNull CardView escalationSearchButton, @NonNull ImageView escalationSearchIcon, @NonNull TextView escalationSearchText, @NonNull TextView escalationSearchTitle, @NonNull CardView escalationTalkButton, @NonNull ImageView escalationTalkIcon, @NonNull TextView escalationTalkText, @NonNull TextView escalationTalkTitle, @NonNull FeedbackTextBinding escalationThanks, @NonNull TextView escalationWhatNext) {
    this.rootView = rootView;
    this.escalationSearchButton = escalationSearchButton;
    this.escalationSearchIcon = escalationSearchIcon;
    this.escalationSearchText = escalationSearchText;
    this.escalationSearchTitle = escalationSearchTitle;
    this.escalationTalkButton = escalationTalkButton;
    this.escalationTalkIcon = escalationTalkIcon;
    this.escalationTalkText = escalationTalkText;
    this.escalationTalkTitle = escalationTalkTitle;
    this.escalationThanks = escalationThanks;
    this.escalationWhatNext = escalationWhatNext;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatingBarNegativeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated against parent but not attached, so its layout params come from
    // parent while adding it stays under attachToParent. That flag requires a non-null parent.
    View root = inflater.inflate(R.layout.hs_beacon_view_article_rating_bar_negative, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatingBarNegativeBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    missingId: {
      // Field and ID names differ for several views: escalationCardSearch fills
      // escalationSearchButton, and escalationCardSearchMessage fills escalationSearchText. When
      // reading the error, match it against these ID constants, not the field names.
      id = R.id.escalationCardSearch;
      CardView escalationSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (escalationSearchButton == null) {
        break missingId;
      }
      id = R.id.escalationSearchIcon;
      ImageView escalationSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (escalationSearchIcon == null) {
        break missingId;
      }
      id = R.id.escalationCardSearchMessage;
      TextView escalationSearchText = ViewBindings.findChildViewById(rootView, id);
      if (escalationSearchText == null) {
        break missingId;
      }
      id = R.id.escalationCardSearchTitle;
      TextView escalationSearchTitle = ViewBindings.findChildViewById(rootView, id);
      if (escalationSearchTitle == null) {
        break missingId;
      }
      id = R.id.escalationCardTalk;
      CardView escalationTalkButton = ViewBindings.findChildViewById(rootView, id);
      if (escalationTalkButton == null) {
        break missingId;
      }
      id = R.id.escalationTalkIcon;
      ImageView escalationTalkIcon = ViewBindings.findChildViewById(rootView, id);
      if (escalationTalkIcon == null) {
        break missingId;
      }
      id = R.id.escalationCardTalkMessage;
      TextView escalationTalkText = ViewBindings.findChildViewById(rootView, id);
      if (escalationTalkText == null) {
        break missingId;
      }
      id = R.id.escalationCardTalkTitle;
      TextView escalationTalkTitle = ViewBindings.findChildViewById(rootView, id);
      if (escalationTalkTitle == null) {
        break missingId;
      }
      id = R.id.escalationFeedbackThanks;
      // The thanks block is found as a plain View. Its type is not checked here, and its children
      // are bound by FeedbackTextBinding on the next line.
      View escalationThanks = ViewBindings.findChildViewById(rootView, id);
      if (escalationThanks == null) {
        break missingId;
      }
      // Any exception thrown inside FeedbackTextBinding.bind propagates from here, before the
      // heading lookup that follows runs.
      FeedbackTextBinding binding_escalationThanks = FeedbackTextBinding.bind(escalationThanks);
      id = R.id.escalationTitle;
      TextView escalationWhatNext = ViewBindings.findChildViewById(rootView, id);
      if (escalationWhatNext == null) {
        break missingId;
      }
      // The constructor receives the nested binding in place of the raw thanks view. The root is
      // cast to LinearLayout, which throws a ClassCastException for any other root type.
      return new RatingBarNegativeBinding((LinearLayout) rootView, escalationSearchButton, escalationSearchIcon, escalationSearchText, escalationSearchTitle, escalationTalkButton, escalationTalkIcon, escalationTalkText, escalationTalkTitle, binding_escalationThanks, escalationWhatNext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
