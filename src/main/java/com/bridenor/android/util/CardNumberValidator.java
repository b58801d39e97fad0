/*
 * Reformats an editable card number field after each change by stripping non-digits, capping at 19
 * digits and inserting dashes between brand-specific groups.
 */
package com.bridenor.android.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a card number while it is typed: digits only, grouped with dashes (4-6-5 for AMEX,
 * groups of 4 otherwise), at most 19 digits. PaymentViaCreditCard strips the dashes again.
 */
public class CardNumberValidator implements TextWatcher {

    private boolean formatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Guards against re-entry: s.replace below fires afterTextChanged again, which would
        // otherwise reformat in a loop.
        if (formatting) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        if (digits.length() > 19) {
            digits = digits.substring(0, 19);
        }
        int[] groups = CardType.fromCardNumber(digits) == CardType.AMEX ? new int[]{4, 6, 5} : new int[]{4, 4, 4, 4, 3};
        StringBuilder out = new StringBuilder();
        int pos = 0;
        // For example, 378282246310005 (AMEX) becomes 3782-822463-10005, and 16 Visa digits become
        // four dash-separated groups of four.
        for (int g = 0; g < groups.length && pos < digits.length(); g++) {
            if (pos > 0) out.append('-');
            int end = Math.min(digits.length(), pos + groups[g]);
            out.append(digits, pos, end);
            pos = end;
        }
        out.append(digits.substring(pos));
        // Skipping the replace when nothing changed avoids an extra edit and a cursor jump.
        if (!out.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), out);
            formatting = false;
        }
    }
}
