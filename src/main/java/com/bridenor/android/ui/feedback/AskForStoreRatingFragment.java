/*
 * Shows a non-cancelable dialog asking the user to rate the app. The positive button opens the
 * app's store listing and then closes the dialog, while the negative button just closes it. The
 * listing is tried first through a market: URI and, when no activity handles that, through the web
 * listing URL.
 */
package com.bridenor.android.ui.feedback;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bridenor.android.R;

/**
 * Alert dialog with two options - accept and deny. Based on selected option
 * user will be redirected to play store for ratings or no playstore will be
 * shown
 */
public class AskForStoreRatingFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		final AlertDialog alert;

		// The span covers the whole title, from 0 to its length, so the entire title is drawn in
		// the brownish color.
		int color = ContextCompat.getColor(getContext(), R.color.brownish);
		ForegroundColorSpan foreColor = new ForegroundColorSpan(color);
		String title = getString(R.string.feedback_success);
		SpannableStringBuilder builder = new SpannableStringBuilder(title);
		builder.setSpan(foreColor, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		alert = new AlertDialog.Builder(getActivity())
				.setTitle(builder)
				.setMessage(R.string.rating_detail)
				.setPositiveButton(Html.fromHtml("<b>" + getString(R.string.rating_ok) + "<b>"), null)
				.setCancelable(false)
				.setNegativeButton(R.string.rating_cancel, null)
				.create();
		// The dialog is shown before the positive button is fetched, because getButton returns
		// null until the dialog has been shown.
		alert.show();
		alert.setCanceledOnTouchOutside(false);
		Button btnOk = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		// Setting the listener directly replaces the builder's default handling, so the button no
		// longer closes the dialog by itself and dismiss() is called after the store is opened.
		btnOk.setOnClickListener(v -> {
			openPlayStoreForRate();
			dismiss();
		});
		return alert;
	}

	private void openPlayStoreForRate() {
		Context context = getContext();
		// Uses the package name of the running app, so the link points at whichever build is
		// installed.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// Fallback for devices where no app handles the market URI.
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
			} catch (ActivityNotFoundException ignored) {
				// Neither a store app nor a browser is available; nothing to open.
			}
		}
	}
}
