package com.bridenor.android.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.bridenor.android.R;

public class StringUtil {

    /** The view's text, trimmed; "" for no view. */
    public static String getText(TextView view) {
        return view == null ? "" : view.getText().toString().trim();
    }

    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Checks a comma separated list of addresses and marks the field when it is empty (and
     * required) or holds an invalid address.
     */
    public static boolean validateMultpleEmailField(Activity activity, EditText editText, boolean required) {
        String text = getText(editText);
        if (TextUtils.isEmpty(text)) {
            if (!required) {
                return true;
            }
            editText.setError(activity.getString(R.string.mandatory));
            editText.requestFocus();
            return false;
        }
        for (String email : text.split(",")) {
            if (!TextUtils.isEmpty(email.trim()) && !validateEmail(email)) {
                editText.setError(activity.getString(R.string.invalid_email));
                editText.requestFocus();
                return false;
            }
        }
        return true;
    }
}
