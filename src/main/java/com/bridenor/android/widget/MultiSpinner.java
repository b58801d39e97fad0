/*
 * Turns a Spinner into a multi-select control. setItems stores the labels, a private copy of the
 * choice flags and a listener, then shows a summary label; a click opens a checkbox dialog that
 * edits the flags in place, and closing it refreshes the label and reports the flags. setItems
 * must run before clicks or clear have any effect.
 */
package com.bridenor.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * A spinner that opens a multi-choice dialog. It shows the chosen labels, or allText when none
 * or all are chosen, and reports the choice to its listener when the dialog closes.
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items;
    private boolean[] selected;
    private String allText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * selected may be null (nothing chosen); it is copied.
     */
    public void setItems(List<String> items, String allText, MultiSpinnerListener listener, boolean[] selected) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        // The copy takes as many flags as both arrays share; missing ones stay false and extra
        // ones are dropped.
        this.selected = new boolean[items.size()];
        if (selected != null) {
            System.arraycopy(selected, 0, this.selected, 0, Math.min(selected.length, items.size()));
        }
        showSelection();
    }

    public void clear() {
        if (selected != null) {
            // Resets the label but does not call the listener.
            Arrays.fill(selected, false);
            showSelection();
        }
    }

    public void setTitle(int resId) {
        setPromptId(resId);
    }

    @Override
    public boolean performClick() {
        if (items == null || items.isEmpty()) {
            return true;
        }
        // Checking a box writes straight into selected, and the OK button only dismisses, so every
        // close, including back or an outside tap, keeps the edits and reports them.
        new AlertDialog.Builder(getContext())
                .setTitle(getPrompt())
                .setMultiChoiceItems(items.toArray(new String[0]), selected, (dialog, which, isChecked) -> selected[which] = isChecked)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    showSelection();
                    if (listener != null) {
                        // The listener receives the internal array itself, not a copy.
                        listener.onItemsSelected(selected);
                    }
                })
                .show();
        return true;
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                text.append(count++ > 0 ? ", " : "").append(items.get(i));
            }
        }
        // Items A, B, C with A and C checked show "A, C"; none or all checked show allText.
        String label = count == 0 || count == selected.length ? allText : text.toString();
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{label}));
    }
}
