/*
 * Wraps an indeterminate spinner ProgressDialog in a DialogFragment. Its title, message and
 * cancelability come from the arguments bundle that getInstance builds and onCreateDialog reads.
 * The fragment instance is retained across activity recreation.
 */
package com.bridenor.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MyProgressDialogFragment extends DialogFragment {

	public static MyProgressDialogFragment getInstance(String title, String message,
			boolean cancelable) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		// These keys must match the ones onCreateDialog reads.
		args.putBoolean("cancelable", cancelable);

		MyProgressDialogFragment fragment = new MyProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args == null) {
			throw new IllegalArgumentException("Missing arguments bundle");
		}

		ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
		dialog.setTitle(args.getString("title"));
		dialog.setMessage(args.getString("message"));
		dialog.setIndeterminate(true);
		dialog.setCancelable(args.getBoolean("cancelable"));
		setCancelable(args.getBoolean("cancelable"));
		// Back can cancel the dialog only when it is cancelable, while touches outside never
		// dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		return dialog;
	}

	/**
	 * NOTE: You should never call this directly, build the fragment using the
	 * ProgressDialogBuilder.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the fragment and its arguments when the activity is
		// recreated.
		setRetainInstance(true);
		if (getArguments() == null) {
			throw new IllegalArgumentException(
					"use ProgressDialogBuilder to construct this dialog");
		}
	}
}
