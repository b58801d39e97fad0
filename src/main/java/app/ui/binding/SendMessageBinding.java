/*
 * Holds typed references to the views of the send-message screen. These include the collapsing app
 * bar with its toolbar, titles and agents header, the scrollable message form, and the loading,
 * error and sent-state views. The two inflate overloads build
 * R.layout.hs_beacon_activity_send_message and pass the root to bind; bind can also be applied to
 * a root inflated elsewhere. bind resolves seventeen child views by id in a fixed order and builds
 * the instance only when all are present. Otherwise it throws a NullPointerException naming the
 * first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView;
import com.melvinia.beacon.internal.presentation.common.widget.BeaconComposerBottomBar;
import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView;
import com.melvinia.beacon.internal.presentation.common.widget.EndedView;
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView;
import com.melvinia.beacon.internal.presentation.common.widget.MessageFormView;
import com.melvinia.beacon.ui.R;

public final class SendMessageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AgentsView agentsHeader;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final BeaconComposerBottomBar beaconBottomBar;

  @NonNull
  public final BeaconLoadingView beaconLoading;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final ErrorView errorView;

  @NonNull
  public final TextView message;

  @NonNull
  public final LinearLayout messageContainer;

  @NonNull
  public final MessageFormView messageForm;

  /**
   * This field is typed as plain View, so any view class under that id satisfies the lookup.
   */
  @NonNull
  public final View messageScrollableContentShadow;

  @NonNull
  public final EndedView messageSentView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout toolbarExpandedContent;

  @NonNull
  public final TextView toolbarExpandedTitle;

  @NonNull
  public final TextView toolbarSubtitle;

  /**
   * Both subtitle fields are plain TextViews with separate ids, and both are required.
   */
  @NonNull
  public final TextView toolbarSubtitle2;

  /**
   * The constructor is private, so bind is the only source of instances, and every argument has
   * passed its null check before it gets here.
   */
  private SendMessageBinding(@NonNull ConstraintLayout rootView, @NonNull AgentsView agentsHeader,
      @NonNull AppBarLayout appBarLayout, @NonNull BeaconComposerBottomBar beaconBottomBar,
      @NonNull BeaconLoadingView beaconLoading,
      @NonNull CollapsingToolbarLayout collapsingToolbar, @NonNull ErrorView errorView,
      @NonNull TextView message, @NonNull LinearLayout messageContainer,
      @NonNull MessageFormView messageForm, @NonNull View messageScrollableContentShadow,
      @NonNull EndedView messageSentView, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar, @NonNull LinearLayout toolbarExpandedContent,
      @NonNull TextView toolbarExpandedTitle, @NonNull TextView toolbarSubtitle,
      @NonNull TextView toolbarSubtitle2) {
    this.rootView = rootView;
    this.agentsHeader = agentsHeader;
    this.appBarLayout = appBarLayout;
    this.beaconBottomBar = beaconBottomBar;
    this.beaconLoading = beaconLoading;
    this.collapsingToolbar = collapsingToolbar;
    this.errorView = errorView;
    this.message = message;
    this.messageContainer = messageContainer;
    this.messageForm = messageForm;
    this.messageScrollableContentShadow = messageScrollableContentShadow;
    this.messageSentView = messageSentView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.toolbarExpandedContent = toolbarExpandedContent;
    this.toolbarExpandedTitle = toolbarExpandedTitle;
    this.toolbarSubtitle = toolbarSubtitle;
    this.toolbarSubtitle2 = toolbarSubtitle2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The single-argument form inflates with no parent and no attachment, so the root gets no layout
   * params from a parent.
   */
  @NonNull
  public static SendMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Because attachToParent is false here, the null parent is never used for addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets a non-null parent supply layout params for the root, while
    // attachment happens only through the addView below. The value passed to bind is therefore
    // always the inflated root, not the parent.
    View root = inflater.inflate(R.layout.hs_beacon_activity_send_message, parent, false);
    // With attachToParent true, parent must be non-null because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendMessageBinding bind(@NonNull View rootView) {
    // id is set before each lookup and left unchanged by a failing one, so it names the missing
    // view on the error path.
    int id;
    // Any null result breaks out of this labelled block to the throw after it. The return inside
    // runs only when all seventeen lookups have succeeded.
    missingId: {
      id = R.id.agentsHeader;
      AgentsView agentsHeader = ViewBindings.findChildViewById(rootView, id);
      if (agentsHeader == null) {
        break missingId;
      }

      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.beaconBottomBar;
      BeaconComposerBottomBar beaconBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (beaconBottomBar == null) {
        break missingId;
      }

      id = R.id.beaconLoading;
      BeaconLoadingView beaconLoading = ViewBindings.findChildViewById(rootView, id);
      if (beaconLoading == null) {
        break missingId;
      }

      id = R.id.collapsingToolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.errorView;
      ErrorView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageContainer;
      LinearLayout messageContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageContainer == null) {
        break missingId;
      }

      id = R.id.messageForm;
      MessageFormView messageForm = ViewBindings.findChildViewById(rootView, id);
      if (messageForm == null) {
        break missingId;
      }

      id = R.id.messageScrollableContentShadow;
      // Unlike the other lookups, this result is not narrowed to a widget type, so the shadow can
      // be any View.
      View messageScrollableContentShadow = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollableContentShadow == null) {
        break missingId;
      }

      id = R.id.messageSentView;
      // The sent-state view is an EndedView; a layout whose view under this id is not compatible
      // with that type cannot be bound as one.
      EndedView messageSentView = ViewBindings.findChildViewById(rootView, id);
      if (messageSentView == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarExpandedContent;
      LinearLayout toolbarExpandedContent = ViewBindings.findChildViewById(rootView, id);
      if (toolbarExpandedContent == null) {
        break missingId;
      }

      id = R.id.toolbarExpandedTitle;
      TextView toolbarExpandedTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarExpandedTitle == null) {
        break missingId;
      }

      id = R.id.toolbarSubtitle;
      TextView toolbarSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbarSubtitle2;
      // This is the last lookup, so a layout missing only this subtitle still runs every earlier
      // check before it fails.
      TextView toolbarSubtitle2 = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubtitle2 == null) {
        break missingId;
      }

      // The cast requires the outermost view of the layout to be a ConstraintLayout; any other
      // root type throws a ClassCastException here after every lookup has passed.
      return new SendMessageBinding((ConstraintLayout) rootView, agentsHeader, appBarLayout,
          beaconBottomBar, beaconLoading, collapsingToolbar, errorView, message, messageContainer,
          messageForm, messageScrollableContentShadow, messageSentView, scrollView, toolbar,
          toolbarExpandedContent, toolbarExpandedTitle, toolbarSubtitle, toolbarSubtitle2);
    }
    // getResourceName turns the failing numeric id into its resource name; for example, a missing
    // toolbar gives a name ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying that name, so bind either
    // returns a complete binding or returns nothing at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
