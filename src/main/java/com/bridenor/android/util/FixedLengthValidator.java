package com.bridenor.android.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

/**
 * Caps a field (e.g. the CVV) at a fixed number of characters, both as an input filter and for
 * text that reaches the field otherwise.
 */
public class FixedLengthValidator extends InputFilter.LengthFilter implements TextWatcher {

    private final int length;

    public FixedLengthValidator(int length) {
        super(length);
        this.length = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > length) {
            s.delete(length, s.length());
        }
    }
}
