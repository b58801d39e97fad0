/*
 * Binds the custom-navigation layout, a FrameLayout that serves both as root and as the container
 * field, plus its error and loading views. inflate creates the tree and passes its root to bind,
 * which looks up the two child views and throws NullPointerException naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView;
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView;
import com.melvinia.beacon.ui.R;

/**
 * A view binding for {@code hs_beacon_activity_custom_navigate.xml} layout file.
 */
public final class CustomNavigateBinding implements ViewBinding {
    private final FrameLayout rootView;

    /**
     * Refers to the very same FrameLayout object as rootView.
     */
    public final FrameLayout container;

    public final ErrorView errorView;

    public final BeaconLoadingView loadingView;

    private CustomNavigateBinding(final FrameLayout rootView, final FrameLayout container,
            final ErrorView errorView, final BeaconLoadingView loadingView) {
        this.rootView = rootView;
        this.container = container;
        this.errorView = errorView;
        this.loadingView = loadingView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomNavigateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomNavigateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the layout root, not parent, reaches bind.
        View root = inflater.inflate(R.layout.hs_beacon_activity_custom_navigate, parent, false);
        if (attachToParent) {
            // Needs a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomNavigateBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // findChildViewById searches beneath the root rather than the root itself, so the root
            // is cast directly instead of looked up.
            FrameLayout container = (FrameLayout) rootView;

            // id is set before each lookup so that a break reports this exact ID.
            id = R.id.customNavigateErrorView;
            ErrorView errorView = ViewBindings.findChildViewById(rootView, id);
            if (errorView == null) {
                break missingId;
            }

            id = R.id.customNavigateLoadingView;
            BeaconLoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }

            // Passes the root twice, once as the binding root and once as container, so both
            // fields reference the same view.
            return new CustomNavigateBinding((FrameLayout) rootView, container, errorView,
                    loadingView);
        }
        // getResourceName turns the failing ID into a readable name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
