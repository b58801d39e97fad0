/*
 * Builds a horizontal decimal entry with step buttons: a button reads the field, adds or subtracts
 * one and writes the result back formatted, so watchers added through this class see both typing
 * and button steps.
 */
package com.bridenor.android.widget;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridenor.android.util.NumberUtil;

/**
 * A decimal field with "-" and "+" buttons that step the value by 1.
 */
public class NumberPicker extends LinearLayout {

    private final EditText edit;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        edit = new EditText(context);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setGravity(Gravity.CENTER);
        edit.setText("1");
        addView(stepButton(context, "-", -1));
        // Width 0 with weight 1 lets the field take all space left between the two buttons.
        addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(stepButton(context, "+", 1));
    }

    private Button stepButton(Context context, String label, int step) {
        Button button = new Button(context);
        button.setText(label);
        // Text that is not a number reads as 0, so + gives 1; no lower limit is applied, so - from
        // 0 gives -1.
        button.setOnClickListener(v -> setValue(getValue() + step));
        return button;
    }

    public EditText getEdit() {
        return edit;
    }

    public String getText() {
        return edit.getText().toString().trim();
    }

    /** The typed value; 0 when it is not a number. */
    public double getValue() {
        try {
            return Double.parseDouble(getText());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setValue(double value) {
        // At most two decimals and no grouping, so 2.50 shows as 2.5 and 3.0 as 3; the cursor then
        // moves to the end.
        edit.setText(NumberUtil.numberFormatMax2.format(value));
        edit.setSelection(edit.length());
    }

    public void addTextChangedListener(TextWatcher watcher) {
        edit.addTextChangedListener(watcher);
    }
}
