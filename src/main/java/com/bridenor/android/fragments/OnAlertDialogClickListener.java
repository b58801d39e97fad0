/*
 * Callback for an alert dialog's three buttons, each receiving the dialog and the clicked button's
 * which value.
 */
package com.bridenor.android.fragments;

import android.content.DialogInterface;

public interface OnAlertDialogClickListener {

	public void onPositiveClick(DialogInterface dialog, int which);

	public void onNegativeClick(DialogInterface dialog, int which);

	public void onNeutralClick(DialogInterface dialog, int which);
}
