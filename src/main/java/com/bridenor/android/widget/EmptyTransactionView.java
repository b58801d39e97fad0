package com.bridenor.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenor.android.R;

/**
 * Empty view of a transaction list: a message and the "new" button, an ImageView with id
 * id_btn_add for payments/refunds ("P"/"R") and btn_scan_here for invoices, estimates and credits;
 * the list fragment sets its icon and click action.
 */
public class EmptyTransactionView extends LinearLayout {

    /**
     * tabTitle is the string resource of the list's tab (0 or unknown: none).
     */
    public EmptyTransactionView(Context context, String transType, int tabTitle) {
        this(context, transType, "No " + tabName(context, tabTitle) + typeName(transType) + " yet");
    }

    protected EmptyTransactionView(Context context, String transType, String message) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setText(message);
        addView(text);

        ImageView button = new ImageView(context);
        button.setId("P".equals(transType) || "R".equals(transType) ? R.id.id_btn_add : R.id.btn_scan_here);
        button.setClickable(true);
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        params.topMargin = padding;
        addView(button, params);
    }

    private static String tabName(Context context, int tabTitle) {
        try {
            return context.getString(tabTitle).toLowerCase() + " ";
        } catch (Exception e) {
            return "";
        }
    }

    static String typeName(String transType) {
        switch (transType == null ? "" : transType) {
            case "E":
                return "estimates";
            case "C":
                return "credits";
            case "P":
                return "payments";
            case "R":
                return "refunds";
            default:
                return "invoices";
        }
    }
}
