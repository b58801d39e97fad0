/*
 * Binds the full-screen image layout, a RelativeLayout holding an app bar, toolbar, progress
 * indicator and two image views. The inflate overloads create the tree and forward its root to
 * bind, which checks five children in order and throws NullPointerException with the first absent
 * ID's name; otherwise it constructs the instance with every field set. The PhotoView comes from a
 * third-party library that adds zoom and pan gestures to an image view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.melvinia.beacon.ui.R;

import uk.co.senab.photoview.PhotoView;

/**
 * A view binding for {@code hs_beacon_activity_full_screen_image.xml} layout file.
 */
public final class FullScreenImageBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final AppBarLayout appBarLayout;

    /**
     * A plain ImageView kept apart from attachmentImage; both must exist in the layout regardless
     * of which one a caller fills.
     */
    public final ImageView attachmentGif;

    /**
     * PhotoView extends ImageView with pinch-zoom and pan handling, so a caller can treat it as an
     * ImageView.
     */
    public final PhotoView attachmentImage;

    /**
     * Typed as ProgressBar, so callers can change its visibility or progress directly.
     */
    public final ProgressBar loadingIndicator;

    public final Toolbar toolbar;

    /**
     * Reached only from bind, which passes only views it found.
     */
    private FullScreenImageBinding(final RelativeLayout rootView,
            final AppBarLayout appBarLayout, final ImageView attachmentGif,
            final PhotoView attachmentImage, final ProgressBar loadingIndicator,
            final Toolbar toolbar) {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.attachmentGif = attachmentGif;
        this.attachmentImage = attachmentImage;
        this.loadingIndicator = loadingIndicator;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FullScreenImageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FullScreenImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent contributes layout params only; returning the layout root keeps bind's input
        // the same whether or not attachment follows.
        View root = inflater.inflate(R.layout.hs_beacon_activity_full_screen_image, parent, false);
        // With attachToParent true, parent must be non-null because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FullScreenImageBinding bind(@NonNull View rootView) {
        int id;
        // Every break leaves id holding the ID of the failed lookup, which the code after the
        // block reports.
        missingId: {
            id = R.id.appBarLayout;
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.attachmentGif;
            ImageView attachmentGif = ViewBindings.findChildViewById(rootView, id);
            if (attachmentGif == null) {
                break missingId;
            }

            // The gif and image views are looked up separately, so removing either from the layout
            // makes bind throw.
            id = R.id.attachmentImage;
            PhotoView attachmentImage = ViewBindings.findChildViewById(rootView, id);
            if (attachmentImage == null) {
                break missingId;
            }

            id = R.id.loadingIndicator;
            ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
            if (loadingIndicator == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Casts to RelativeLayout, so a root of another type throws ClassCastException.
            return new FullScreenImageBinding((RelativeLayout) rootView, appBarLayout, attachmentGif,
                    attachmentImage, loadingIndicator, toolbar);
        }
        // Resolves the numeric ID to its resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
