/*
 * Shows a platform ProgressDialog inside a DialogFragment, built from a title and a message that
 * newInstance stores in the fragment arguments. onCreate drops the title bar when no title was
 * given. onCreateDialog builds the dialog and routes its cancel events back to this fragment, and
 * onCancel forwards them to the optional listener set with setCancelListener.
 */
package com.bridenor.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

public class ProgressFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "wait_progress";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private ProgressDialog progressDialog;
    private DialogInterface.OnCancelListener cancelListener;

    public ProgressFragment() {
    }

    /**
     * Passes a null title, so onCreate picks the untitled style.
     */
    public static ProgressFragment newInstance(String message) {
        return newInstance(null, message);
    }

    public static ProgressFragment newInstance(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);

        ProgressFragment fragment = new ProgressFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Example: newInstance("Saving") stores a null title, TextUtils.isEmpty(null) is true, and
        // the dialog gets STYLE_NO_TITLE; the style has to be set before the dialog is created.
        if (arguments == null || TextUtils.isEmpty(arguments.getString(ARG_TITLE))) {
            setStyle(STYLE_NO_TITLE, getTheme());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        //Ignoring
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstancestate) {

        Bundle arguments = getArguments();
        progressDialog = new ProgressDialog(getActivity());
        if (arguments != null) {
            // containsKey is true even when a null was stored, so the null title from the
            // one-argument factory still reaches setTitle.
            if (arguments.containsKey(ARG_MESSAGE))
                progressDialog.setMessage(arguments.getString(ARG_MESSAGE));
            if (arguments.containsKey(ARG_TITLE))
                progressDialog.setTitle(arguments.getString(ARG_TITLE));
        }
        progressDialog.setOnCancelListener(this);
        return progressDialog;
    }

    /**
     * Needs onCreateDialog to have run first, because until then progressDialog is null.
     */
    public void setMessage(String message) {
        progressDialog.setMessage(message);
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
    }
}
