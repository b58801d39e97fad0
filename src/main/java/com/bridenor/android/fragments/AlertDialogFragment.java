/*
 * Builds a generic alert dialog whose title, message, button labels and cancelability come from
 * its arguments. Clicks are reported to the hosting activity as OnAlertDialogClickListener
 * callbacks tagged with the caller's id. getInstance packs the arguments, and onCreateDialog reads
 * them back and adds only the buttons whose labels are non-null.
 */
package com.bridenor.android.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
  public static final String ARG_POSITIVE = "positive";
  public static final String ARG_NEGATIVE = "negative";
  public static final String ARG_NEUTRAL = "neutral";
  public static final String ARG_TITLE = "title";
  public static final String ARG_ID = "id";
  public static final String ARG_MESSAGE = "message";
  public static final String ARG_CANCELABLE = "cancelable";

  private int mIndex;
  private OnAlertDialogClickListener mListener;

  /**
   * id is passed back in every callback, so one activity can tell several dialogs apart.
   */
  public static AlertDialogFragment getInstance(int id, String title, String message, String pos,
      String neg, boolean cancelable) {
    Bundle arg = new Bundle();
    arg.putString(ARG_TITLE, title);
    arg.putString(ARG_MESSAGE, message);
    arg.putString(ARG_POSITIVE, pos);
    arg.putString(ARG_NEGATIVE, neg);
    arg.putInt(ARG_ID, id);
    arg.putBoolean(ARG_CANCELABLE, cancelable);
    AlertDialogFragment fragment = new AlertDialogFragment();
    fragment.setArguments(arg);
    return fragment;
  }

  /**
   * The empty public constructor lets the framework recreate the fragment; all state comes from
   * the arguments.
   */
  public AlertDialogFragment() {

  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    String positive = args.getString(ARG_POSITIVE);
    String negative = args.getString(ARG_NEGATIVE);
    // getInstance never sets ARG_NEUTRAL, so a neutral button appears only if that key is added to
    // the arguments separately.
    String neutral = args.getString(ARG_NEUTRAL);
    String title = args.getString(ARG_TITLE);
    String message = args.getString(ARG_MESSAGE);
    mIndex = args.getInt(ARG_ID);

    // The host activity must implement OnAlertDialogClickListener, or this cast throws
    // ClassCastException.
    mListener = (OnAlertDialogClickListener) getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (positive != null) {
      builder.setPositiveButton(positive, (dialog, which) -> mListener.onPositiveClick(dialog, mIndex));
    }
    if (negative != null) {
      builder.setNegativeButton(negative, (dialog, which) -> mListener.onNegativeClick(dialog, mIndex));
    }
    if (neutral != null) {
      builder.setNeutralButton(neutral, (dialog, which) -> mListener.onNeutralClick(dialog, mIndex));
    }

    // The dialog is cancelable when the flag is missing.
    builder.setCancelable(args.getBoolean(ARG_CANCELABLE, true));
    builder.setMessage(message);
    builder.setTitle(title);
    return builder.create();
  }
}
