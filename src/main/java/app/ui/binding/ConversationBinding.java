/*
 * Collects typed references to the views of the single-conversation layout, whose root is a
 * LinearLayout. Callers either inflate, which creates the tree and forwards its root to bind, or
 * call bind directly on a tree inflated elsewhere. bind looks up eight children in a fixed order
 * and constructs the instance only when each lookup succeeds; the first absent ID ends the search
 * and is reported in a NullPointerException. All fields are final and assigned once in the private
 * constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melvinia.beacon.internal.presentation.common.widget.BeaconDataView;
import com.melvinia.beacon.internal.presentation.common.widget.refreshlayout.DelegatedSwipeRefreshLayout;
import com.melvinia.beacon.ui.R;

/**
 * A view binding for {@code hs_beacon_activity_conversation.xml} layout file.
 */
public final class ConversationBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * A ConstraintLayout Barrier positions other views relative to the edges of the views it
     * references and draws nothing itself, yet bind still requires it to exist.
     */
    public final Barrier buttonsBarrier;

    public final ImageView closeImage;

    public final BeaconDataView dataView;

    /**
     * The draft and regular reply buttons have separate IDs, so both must be present in the layout
     * even if only one is visible at a time.
     */
    public final Button openDraftReplyButton;

    public final Button openReplyButton;

    public final DelegatedSwipeRefreshLayout refreshLayout;

    /**
     * Typed as plain View, so callers reach only generic View members such as visibility without a
     * cast.
     */
    public final View scrollableContentShadow;

    public final TextView titleView;

    /**
     * Private; bind is the only caller and supplies the views in the same order as the parameter
     * list.
     */
    private ConversationBinding(final LinearLayout rootView, final Barrier buttonsBarrier,
            final ImageView closeImage, final BeaconDataView dataView,
            final Button openDraftReplyButton, final Button openReplyButton,
            final DelegatedSwipeRefreshLayout refreshLayout, final View scrollableContentShadow,
            final TextView titleView) {
        this.rootView = rootView;
        this.buttonsBarrier = buttonsBarrier;
        this.closeImage = closeImage;
        this.dataView = dataView;
        this.openDraftReplyButton = openDraftReplyButton;
        this.openReplyButton = openReplyButton;
        this.refreshLayout = refreshLayout;
        this.scrollableContentShadow = scrollableContentShadow;
        this.titleView = titleView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConversationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConversationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to create layout params; attachment is a separate step so that
        // bind always receives the inflated root.
        View root = inflater.inflate(R.layout.hs_beacon_activity_conversation, parent, false);
        // Calling with attachToParent true and a null parent fails at addView, so a parent is a
        // precondition for attaching.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConversationBinding bind(@NonNull View rootView) {
        int id;
        // Because id is reassigned before each lookup, after a break it holds exactly the ID whose
        // lookup returned null.
        missingId: {
            id = R.id.buttonsBarrier;
            Barrier buttonsBarrier = ViewBindings.findChildViewById(rootView, id);
            if (buttonsBarrier == null) {
                break missingId;
            }

            // Most IDs here carry a conversation prefix that the fields drop, e.g.
            // conversationCloseImage binds to closeImage.
            id = R.id.conversationCloseImage;
            ImageView closeImage = ViewBindings.findChildViewById(rootView, id);
            if (closeImage == null) {
                break missingId;
            }

            id = R.id.conversationDataView;
            BeaconDataView dataView = ViewBindings.findChildViewById(rootView, id);
            if (dataView == null) {
                break missingId;
            }

            id = R.id.conversationOpenDraftReplyButton;
            Button openDraftReplyButton = ViewBindings.findChildViewById(rootView, id);
            if (openDraftReplyButton == null) {
                break missingId;
            }

            id = R.id.conversationOpenReplyButton;
            Button openReplyButton = ViewBindings.findChildViewById(rootView, id);
            if (openReplyButton == null) {
                break missingId;
            }

            id = R.id.conversationRefreshLayout;
            DelegatedSwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            id = R.id.conversationScrollableContentShadow;
            View scrollableContentShadow = ViewBindings.findChildViewById(rootView, id);
            if (scrollableContentShadow == null) {
                break missingId;
            }

            id = R.id.conversationTitle;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            // The unchecked cast requires the passed view to be a LinearLayout; any other root
            // type throws ClassCastException here, after all lookups have already succeeded.
            return new ConversationBinding((LinearLayout) rootView, buttonsBarrier, closeImage,
                    dataView, openDraftReplyButton, openReplyButton, refreshLayout,
                    scrollableContentShadow, titleView);
        }
        // Reached only through a break; getResourceName gives a readable name for the failing ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
