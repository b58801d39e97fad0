/*
 * Holds typed references to every view the reply-composer layout needs, so callers never repeat ID
 * lookups. Both inflate overloads build the view tree and hand its root to bind, which finds each
 * of the eight required children by ID and constructs the instance only when all are present. If
 * any child is absent, bind throws NullPointerException naming the first missing ID. The root, a
 * ConstraintLayout, is kept privately and exposed through getRoot, typically for use as an
 * activity's content view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melvinia.beacon.internal.presentation.common.widget.BeaconComposerBottomBar;
import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView;
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView;
import com.melvinia.beacon.internal.presentation.common.widget.attachment.AttachmentsContainerView;
import com.melvinia.beacon.ui.R;

/**
 * A view binding for {@code hs_beacon_activity_compose_reply.xml} layout file.
 */
public final class ComposeReplyBinding implements ViewBinding {
    /**
     * Typed as ConstraintLayout because bind casts the passed view to that class; a root of any
     * other type fails before construction.
     */
    private final ConstraintLayout rootView;

    public final AppBarLayout appBarLayout;

    public final AttachmentsContainerView attachmentContainerView;

    /**
     * Bound to the view whose ID is beaconLoading, so the field name and the resource ID differ;
     * search for the ID when editing the layout.
     */
    public final BeaconLoadingView loadingView;

    public final ErrorView errorView;

    public final BeaconComposerBottomBar replyBottomBar;

    public final TextInputEditText replyMessage;

    public final TextInputLayout replyMessageInputLayout;

    public final Toolbar toolbar;

    /**
     * Private, so instances come only from bind, which passes a view it has actually found under
     * the root for each argument.
     */
    private ComposeReplyBinding(final ConstraintLayout rootView,
            final AppBarLayout appBarLayout, final AttachmentsContainerView attachmentContainerView,
            final BeaconLoadingView loadingView, final ErrorView errorView,
            final BeaconComposerBottomBar replyBottomBar, final TextInputEditText replyMessage,
            final TextInputLayout replyMessageInputLayout, final Toolbar toolbar) {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.attachmentContainerView = attachmentContainerView;
        this.loadingView = loadingView;
        this.errorView = errorView;
        this.replyBottomBar = replyBottomBar;
        this.replyMessage = replyMessage;
        this.replyMessageInputLayout = replyMessageInputLayout;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ComposeReplyBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent means the root's XML layout attributes are not resolved against
        // any container and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ComposeReplyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so the inflater returns the layout's own root rather
        // than parent; bind needs that root, while parent still supplies layout params.
        View root = inflater.inflate(R.layout.hs_beacon_activity_compose_reply, parent, false);
        // A true attachToParent requires a non-null parent, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ComposeReplyBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its ID in id before searching, so a break leaves id naming the view
        // just not found; success returns from inside the block and never reaches the throw.
        missingId: {
            id = R.id.appBarLayout;
            // Lookups run in this fixed order, so when both appBarLayout and toolbar are absent
            // only appBarLayout appears in the exception.
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.attachmentContainerView;
            AttachmentsContainerView attachmentContainerView = ViewBindings.findChildViewById(rootView, id);
            if (attachmentContainerView == null) {
                break missingId;
            }

            id = R.id.beaconLoading;
            BeaconLoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }

            id = R.id.errorView;
            ErrorView errorView = ViewBindings.findChildViewById(rootView, id);
            if (errorView == null) {
                break missingId;
            }

            id = R.id.replyBottomBar;
            BeaconComposerBottomBar replyBottomBar = ViewBindings.findChildViewById(rootView, id);
            if (replyBottomBar == null) {
                break missingId;
            }

            id = R.id.replyMessage;
            TextInputEditText replyMessage = ViewBindings.findChildViewById(rootView, id);
            if (replyMessage == null) {
                break missingId;
            }

            id = R.id.replyMessageInputLayout;
            TextInputLayout replyMessageInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (replyMessageInputLayout == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Throws ClassCastException if bind is handed something other than a ConstraintLayout,
            // such as a child view instead of the layout root.
            return new ComposeReplyBinding((ConstraintLayout) rootView, appBarLayout,
                    attachmentContainerView, loadingView, errorView, replyBottomBar, replyMessage,
                    replyMessageInputLayout, toolbar);
        }
        // Turns the numeric ID into its package:type/entry name so the exception message reads as
        // an ID such as id/replyMessage rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
