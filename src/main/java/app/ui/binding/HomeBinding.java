/*
 * Provides typed references to the home screen layout, whose LinearLayout root holds ten required
 * views spanning app bar, tabs, a pager, answer and ask views, error and loading views. inflate
 * produces the tree and delegates to bind, which searches the children in a fixed order and builds
 * the instance only when all ten are found. The first absent ID stops the search and is reported
 * through a NullPointerException. The private constructor just stores each found view in a final
 * field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.melvinia.beacon.internal.presentation.common.widget.BeaconLoadingView;
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView;
import com.melvinia.beacon.internal.presentation.common.widget.StaticViewPager;
import com.melvinia.beacon.internal.presentation.ui.home.AnswersView;
import com.melvinia.beacon.internal.presentation.ui.home.AskChooserView;
import com.melvinia.beacon.ui.R;

/**
 * A view binding for {@code hs_beacon_activity_home.xml} layout file.
 */
public final class HomeBinding implements ViewBinding {
    /**
     * The LinearLayout root is what getRoot returns; bind casts the given view to this type.
     */
    private final LinearLayout rootView;

    /**
     * Typed as ScrollView and bound to the ID askPage, one of the few IDs here without the home
     * prefix.
     */
    public final ScrollView askPage;

    public final AnswersView answersView;

    /**
     * A FrameLayout, so callers can place content into it as a container.
     */
    public final FrameLayout appBarContainer;

    public final ImageView appBarExitButton;

    public final AskChooserView askChooserView;

    public final ErrorView errorView;

    public final BeaconLoadingView loadingView;

    /**
     * A TextView that bind requires even though callers may leave it hidden.
     */
    public final TextView noTabsTitle;

    /**
     * A Material TabLayout; it is bound separately from viewPager, so any link between the two is
     * made by callers.
     */
    public final TabLayout tabs;

    /**
     * StaticViewPager is a custom view, and bind requires it like every other field.
     */
    public final StaticViewPager viewPager;

    /**
     * Private; argument order must match the call in bind, since several parameters share a type
     * with none.
     */
    private HomeBinding(final LinearLayout rootView, final ScrollView askPage,
            final AnswersView answersView, final FrameLayout appBarContainer,
            final ImageView appBarExitButton, final AskChooserView askChooserView,
            final ErrorView errorView, final BeaconLoadingView loadingView,
            final TextView noTabsTitle, final TabLayout tabs,
            final StaticViewPager viewPager) {
        this.rootView = rootView;
        this.askPage = askPage;
        this.answersView = answersView;
        this.appBarContainer = appBarContainer;
        this.appBarExitButton = appBarExitButton;
        this.askChooserView = askChooserView;
        this.errorView = errorView;
        this.loadingView = loadingView;
        this.noTabsTitle = noTabsTitle;
        this.tabs = tabs;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the returned view is the layout's root; attaching, if
        // requested, is a separate step.
        View root = inflater.inflate(R.layout.hs_beacon_activity_home, parent, false);
        // A null parent with attachToParent true fails at addView, so attaching requires a parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HomeBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets any failed lookup jump straight to the throw with id still naming
        // the absent view.
        missingId: {
            // Lookups run in this order, so if askPage and homeTabs are both missing only askPage
            // is reported.
            id = R.id.askPage;
            ScrollView askPage = ViewBindings.findChildViewById(rootView, id);
            if (askPage == null) {
                break missingId;
            }

            // From here the IDs carry a home prefix that the field names drop, e.g.
            // homeAnswersView binds to answersView.
            id = R.id.homeAnswersView;
            AnswersView answersView = ViewBindings.findChildViewById(rootView, id);
            if (answersView == null) {
                break missingId;
            }

            id = R.id.homeAppBarContainer;
            FrameLayout appBarContainer = ViewBindings.findChildViewById(rootView, id);
            if (appBarContainer == null) {
                break missingId;
            }

            id = R.id.homeAppBarExitButton;
            ImageView appBarExitButton = ViewBindings.findChildViewById(rootView, id);
            if (appBarExitButton == null) {
                break missingId;
            }

            id = R.id.homeAskChooserView;
            AskChooserView askChooserView = ViewBindings.findChildViewById(rootView, id);
            if (askChooserView == null) {
                break missingId;
            }

            id = R.id.homeErrorView;
            ErrorView errorView = ViewBindings.findChildViewById(rootView, id);
            if (errorView == null) {
                break missingId;
            }

            id = R.id.homeLoading;
            BeaconLoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }

            id = R.id.homeNoTabsTitle;
            TextView noTabsTitle = ViewBindings.findChildViewById(rootView, id);
            if (noTabsTitle == null) {
                break missingId;
            }

            id = R.id.homeTabs;
            TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.homeViewPager;
            StaticViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // The cast throws ClassCastException unless the passed view is a LinearLayout, which
            // means bind must receive the layout root rather than a child.
            return new HomeBinding((LinearLayout) rootView, askPage, answersView, appBarContainer,
                    appBarExitButton, askChooserView, errorView, loadingView, noTabsTitle, tabs,
                    viewPager);
        }
        // getResourceName yields a readable name for the missing ID, used in the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
