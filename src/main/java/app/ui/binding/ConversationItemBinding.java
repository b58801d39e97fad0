/*
 * Wraps a previous-conversation row, either by inflating its layout through inflate or by wrapping
 * an existing view through bind; inflate always ends in bind. bind looks up nine child views in
 * turn and builds the binding only if all of them are present; otherwise it throws, naming the
 * first missing ID. The root view is exposed twice, as getRoot() and as itemRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.AgentsView;
import com.melvinia.beacon.ui.R;

/**
 * Binds a previous-conversation row: subject, last reply, agents, dates and the unread dot.
 */
public final class ConversationItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AgentsView agents;

  @NonNull
  public final LinearLayout infoLayout;

  @NonNull
  public final TextView itemReceived;

  @NonNull
  public final ConstraintLayout itemRoot;

  @NonNull
  public final TextView lastThread;

  @NonNull
  public final TextView lastUpdatedDate;

  @NonNull
  public final TextView lastUpdatedLabel;

  @NonNull
  public final TextView subject;

  @NonNull
  public final TextView totalThreads;

  @NonNull
  public final View unreadIndicator;

  private ConversationItemBinding(@NonNull ConstraintLayout rootView, @NonNull AgentsView agents, @NonNull LinearLayout infoLayout, @NonNull TextView itemReceived, @NonNull ConstraintLayout itemRoot, @NonNull TextView lastThread, @NonNull TextView lastUpdatedDate, @NonNull TextView lastUpdatedLabel, @NonNull TextView subject, @NonNull TextView totalThreads, @NonNull View unreadIndicator) {
    this.rootView = rootView;
    this.agents = agents;
    this.infoLayout = infoLayout;
    this.itemReceived = itemReceived;
    this.itemRoot = itemRoot;
    this.lastThread = lastThread;
    this.lastUpdatedDate = lastUpdatedDate;
    this.lastUpdatedLabel = lastUpdatedLabel;
    this.subject = subject;
    this.totalThreads = totalThreads;
    this.unreadIndicator = unreadIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConversationItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root's layout attributes be resolved against
    // the parent's layout params without adding the view yet. Attaching is left to the branch
    // below.
    View root = inflater.inflate(R.layout.hs_beacon_item_conversations, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConversationItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID, reported if that view is missing.
    int id;
    // The labelled block gives one exit for all nine checks. Any null lookup breaks here and skips
    // the constructor, and the code after the block reports the ID held in id at that moment.
    missingId: {
      id = R.id.conversationItemAgents;
      AgentsView agents = ViewBindings.findChildViewById(rootView, id);
      if (agents == null) {
        break missingId;
      }
      id = R.id.conversationItemInfo;
      LinearLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
      if (infoLayout == null) {
        break missingId;
      }
      id = R.id.conversationItemReceived;
      TextView itemReceived = ViewBindings.findChildViewById(rootView, id);
      if (itemReceived == null) {
        break missingId;
      }
      // findChildViewById searches below the root, not the root itself, so itemRoot is taken by
      // casting the root. itemRoot and getRoot() are the same ConstraintLayout.
      ConstraintLayout itemRoot = (ConstraintLayout) rootView;
      id = R.id.conversationItemLastThread;
      TextView lastThread = ViewBindings.findChildViewById(rootView, id);
      if (lastThread == null) {
        break missingId;
      }
      id = R.id.conversationItemLastUpdatedDate;
      TextView lastUpdatedDate = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdatedDate == null) {
        break missingId;
      }
      id = R.id.conversationItemLastUpdatedLabel;
      TextView lastUpdatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdatedLabel == null) {
        break missingId;
      }
      id = R.id.conversationItemSubject;
      TextView subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }
      id = R.id.conversationItemTotalThreads;
      TextView totalThreads = ViewBindings.findChildViewById(rootView, id);
      if (totalThreads == null) {
        break missingId;
      }
      id = R.id.conversationItemUnreadIndicator;
      // unreadIndicator is typed as a plain View, so a view of any class carrying this ID
      // satisfies the lookup.
      View unreadIndicator = ViewBindings.findChildViewById(rootView, id);
      if (unreadIndicator == null) {
        break missingId;
      }
      return new ConversationItemBinding((ConstraintLayout) rootView, agents, infoLayout, itemReceived, itemRoot, lastThread, lastUpdatedDate, lastUpdatedLabel, subject, totalThreads, unreadIndicator);
    }
    // This is reached only through a break, so id names the lookup that failed. A
    // NullPointerException is thrown here instead of returning a partial binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
