package com.bridenor.android.widget;

import android.content.Context;

/**
 * Empty view of a filtered list (local query) or of server search results (searchMode).
 */
public class EmptyTransactionSearchModeView extends EmptyTransactionView {

    public EmptyTransactionSearchModeView(Context context, String transType, int tabTitle, boolean searchMode) {
        super(context, transType, searchMode
                ? "The search found no " + typeName(transType)
                : "No " + typeName(transType) + " match your search");
    }
}
