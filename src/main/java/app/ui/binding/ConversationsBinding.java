/*
 * Gives typed access to the views of the conversations-list layout, whose root is a
 * CoordinatorLayout. inflate creates the tree, optionally attaches it to a parent, and delegates
 * to bind; bind resolves five required children and either returns a fully populated instance or
 * throws NullPointerException naming the first ID it could not find. Nothing is shared between
 * instances, and each holds references only into its own tree.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.melvinia.beacon.internal.presentation.common.widget.BeaconDataView;
import com.melvinia.beacon.internal.presentation.common.widget.EmailPromptView;
import com.melvinia.beacon.internal.presentation.common.widget.refreshlayout.DelegatedSwipeRefreshLayout;
import com.melvinia.beacon.ui.R;

/**
 * A view binding for {@code hs_beacon_activity_conversations.xml} layout file.
 */
public final class ConversationsBinding implements ViewBinding {
    /**
     * The CoordinatorLayout root is returned by getRoot; bind assumes the view it receives is
     * exactly this type.
     */
    private final CoordinatorLayout rootView;

    public final AppBarLayout appBarLayout;

    public final BeaconDataView dataView;

    public final DelegatedSwipeRefreshLayout refreshLayout;

    /**
     * Bound to the ID emailPrompt, which is shorter than the field name.
     */
    public final EmailPromptView emailPromptView;

    public final Toolbar toolbar;

    /**
     * Only bind calls this, after checking every argument for null.
     */
    private ConversationsBinding(final CoordinatorLayout rootView, final AppBarLayout appBarLayout,
            final BeaconDataView dataView, final DelegatedSwipeRefreshLayout refreshLayout,
            final EmailPromptView emailPromptView, final Toolbar toolbar) {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.dataView = dataView;
        this.refreshLayout = refreshLayout;
        this.emailPromptView = emailPromptView;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConversationsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConversationsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout root, which bind needs;
        // attaching happens below only on request.
        View root = inflater.inflate(R.layout.hs_beacon_activity_conversations, parent, false);
        // Requires a non-null parent when true, since addView is invoked on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConversationsBinding bind(@NonNull View rootView) {
        int id;
        // A break out of this block jumps to the throw with id still set to the lookup that
        // failed.
        missingId: {
            id = R.id.conversationsAppBarLayout;
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.conversationsDataView;
            BeaconDataView dataView = ViewBindings.findChildViewById(rootView, id);
            if (dataView == null) {
                break missingId;
            }

            id = R.id.conversationsRefreshLayout;
            DelegatedSwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            id = R.id.emailPrompt;
            EmailPromptView emailPromptView = ViewBindings.findChildViewById(rootView, id);
            if (emailPromptView == null) {
                break missingId;
            }

            // The generic toolbar ID is shared with other layouts, but the search is confined to
            // this root, so only this layout's toolbar can match.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The cast to CoordinatorLayout throws ClassCastException if bind receives a view of
            // another type.
            return new ConversationsBinding((CoordinatorLayout) rootView, appBarLayout, dataView,
                    refreshLayout, emailPromptView, toolbar);
        }
        // Produces the full resource name of the missing ID for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
