/*
 * Wraps the ListFragment's default view in a pull-to-refresh layout and passes refresh gestures to
 * a listener supplied from outside. The swipe is enabled only while the list is shown. A swipe
 * starts a refresh only when the list is already scrolled to its top.
 */
package com.bridenor.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

@SuppressWarnings("unused")
public class SwipeListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener;
    private ContainerSwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole default view, including the progress state, becomes the refresh layout's only
        // child.
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        refreshLayout = new ContainerSwipeRefreshLayout(inflater.getContext());
        refreshLayout.addView(rootView);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.YELLOW);
        return refreshLayout;
    }


    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    @Override
    final public void onRefresh() {
        // With no listener set, a pull does nothing here.
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    @Override
    public void setListShown(boolean shown) {
        super.setListShown(shown);
        // Turns off pull-to-refresh while the loading indicator stands in for the list.
        refreshLayout.setEnabled(shown);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return refreshLayout;
    }

    /**
     * refreshLayout is created in onCreateView, so this needs the view to exist first.
     */
    public void setSwipeRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    private class ContainerSwipeRefreshLayout extends SwipeRefreshLayout {

        public ContainerSwipeRefreshLayout(Context context) {
            super(context);
        }

        public ContainerSwipeRefreshLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean canChildScrollUp() {
            // -1 asks whether the list can still scroll toward its top; if it can, the gesture
            // scrolls the list instead of refreshing.
            return ViewCompat.canScrollVertically(getListView(), -1);
        }
    }

}
