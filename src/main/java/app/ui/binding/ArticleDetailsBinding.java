/*
 * Holds typed references to the views of the article-details layout so callers can reach them
 * without repeated lookups. inflate builds the layout from R.layout.hs_beacon_article_details, may
 * add it to a parent, and then hands the root to bind. bind can also be called on a root that was
 * inflated elsewhere. bind looks up eight child views by id in a fixed order and builds an
 * instance only when every one is found; otherwise it throws, naming the first id it could not
 * find. Every reference is final and is set once in the private constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView;
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView;
import com.melvinia.beacon.internal.presentation.ui.article.ArticleWebView;
import com.melvinia.beacon.internal.presentation.common.widget.rating.RatingView;
import com.melvinia.beacon.ui.R;

public final class ArticleDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView articleCardView;

  @NonNull
  public final FloatingActionButton articleClose;

  @NonNull
  public final LinearLayout articleContainer;

  @NonNull
  public final ErrorView articleErrorView;

  @NonNull
  public final BeaconLoadingView articleLoadingView;

  @NonNull
  public final TextView articleTitle;

  @NonNull
  public final ArticleWebView articleWebView;

  @NonNull
  public final RatingView ratingView;

  private ArticleDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull CardView articleCardView, @NonNull FloatingActionButton articleClose,
      @NonNull LinearLayout articleContainer, @NonNull ErrorView articleErrorView,
      @NonNull BeaconLoadingView articleLoadingView, @NonNull TextView articleTitle,
      @NonNull ArticleWebView articleWebView, @NonNull RatingView ratingView) {
    // The constructor is private, so bind is the only way to get an instance, and every argument
    // has already passed its null check there.
    this.rootView = rootView;
    this.articleCardView = articleCardView;
    this.articleClose = articleClose;
    this.articleContainer = articleContainer;
    this.articleErrorView = articleErrorView;
    this.articleLoadingView = articleLoadingView;
    this.articleTitle = articleTitle;
    this.articleWebView = articleWebView;
    this.ratingView = ratingView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets the inflater use parent to build the root's layout params.
    // Attachment is left to the explicit addView below, so the value handed to bind is always the
    // inflated view and never the parent.
    View root = inflater.inflate(R.layout.hs_beacon_article_details, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleDetailsBinding bind(@NonNull View rootView) {
    // id always holds the id of the view being looked up, so after a break it names the view that
    // was missing.
    int id;
    // Each failed lookup breaks out of this labelled block to the throwing code after it. Reaching
    // the return means all eight views were found.
    missingId: {
      id = R.id.articleCardView;
      CardView articleCardView = ViewBindings.findChildViewById(rootView, id);
      if (articleCardView == null) {
        break missingId;
      }

      id = R.id.articleClose;
      FloatingActionButton articleClose = ViewBindings.findChildViewById(rootView, id);
      if (articleClose == null) {
        break missingId;
      }

      id = R.id.articleContainer;
      LinearLayout articleContainer = ViewBindings.findChildViewById(rootView, id);
      if (articleContainer == null) {
        break missingId;
      }

      id = R.id.articleErrorView;
      ErrorView articleErrorView = ViewBindings.findChildViewById(rootView, id);
      if (articleErrorView == null) {
        break missingId;
      }

      id = R.id.articleLoadingView;
      BeaconLoadingView articleLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (articleLoadingView == null) {
        break missingId;
      }

      id = R.id.articleTitle;
      TextView articleTitle = ViewBindings.findChildViewById(rootView, id);
      if (articleTitle == null) {
        break missingId;
      }

      id = R.id.articleWebView;
      ArticleWebView articleWebView = ViewBindings.findChildViewById(rootView, id);
      if (articleWebView == null) {
        break missingId;
      }

      id = R.id.ratingView;
      RatingView ratingView = ViewBindings.findChildViewById(rootView, id);
      if (ratingView == null) {
        break missingId;
      }

      // The cast requires the layout's outermost view to be a FrameLayout; any other root type
      // fails here with a ClassCastException even when every child was found.
      return new ArticleDetailsBinding((FrameLayout) rootView, articleCardView, articleClose,
          articleContainer, articleErrorView, articleLoadingView, articleTitle, articleWebView,
          ratingView);
    }
    // getResourceName turns the numeric id into its resource name. For example, a missing title
    // gives a name ending in id/articleTitle.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException carrying that name, so a partly bound
    // instance is never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
