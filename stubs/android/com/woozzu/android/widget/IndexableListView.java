// Stand-in for woozzu's com.woozzu.android.widget.IndexableListView (not served).
package com.woozzu.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose section index (from an adapter that is a SectionIndexer) is shown through
 * the platform fast scroller.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the index bar on screen; dragging it shows the current section and jumps to it. */
    public void showIndexer() {
        setFastScrollEnabled(true);
        setFastScrollAlwaysVisible(true);
    }
}
