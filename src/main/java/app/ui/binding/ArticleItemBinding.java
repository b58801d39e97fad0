/*
 * Builds typed references to an answers row. inflate creates the row layout and hands it to bind.
 * bind looks up the body, link icon and title under the root and treats the root itself as the
 * container. The binding is constructed only when every lookup succeeds.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.ui.R;

/**
 * Binds an answers row: the article title, its preview body, and the icon shown for links.
 */
public final class ArticleItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView articleBody;

  /**
   * This is the same ConstraintLayout instance as rootView, because bind passes the root for both.
   */
  @NonNull
  public final ConstraintLayout articleContainer;

  @NonNull
  public final ImageView articleLinkIcon;

  @NonNull
  public final TextView articleTitle;

  private ArticleItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView articleBody, @NonNull ConstraintLayout articleContainer, @NonNull ImageView articleLinkIcon, @NonNull TextView articleTitle) {
    this.rootView = rootView;
    this.articleBody = articleBody;
    this.articleContainer = articleContainer;
    this.articleLinkIcon = articleLinkIcon;
    this.articleTitle = articleTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The row is inflated with attachToParent false so the inflater returns the row itself.
    // Attaching is done by hand below, and a null parent with attachToParent true throws at
    // addView.
    View root = inflater.inflate(R.layout.hs_beacon_item_article, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.articleBody;
      TextView articleBody = ViewBindings.findChildViewById(rootView, id);
      if (articleBody == null) {
        break missingId;
      }
      // The container is not looked up. The root is cast and reused, so a root that is not a
      // ConstraintLayout throws ClassCastException here instead of the missing-view error.
      ConstraintLayout articleContainer = (ConstraintLayout) rootView;
      id = R.id.articleLinkIcon;
      ImageView articleLinkIcon = ViewBindings.findChildViewById(rootView, id);
      if (articleLinkIcon == null) {
        break missingId;
      }
      id = R.id.articleTitle;
      TextView articleTitle = ViewBindings.findChildViewById(rootView, id);
      if (articleTitle == null) {
        break missingId;
      }
      return new ArticleItemBinding((ConstraintLayout) rootView, articleBody, articleContainer, articleLinkIcon, articleTitle);
    }
    // id still holds the ID of the lookup that failed. It is turned into its resource name, in
    // package:id/name form, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
