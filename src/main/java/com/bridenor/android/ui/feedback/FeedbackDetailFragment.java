/*
 * Shows a non-cancelable dialog with a text box for detailed feedback and hands the result to
 * WorkManager. Send queues the trimmed text, while Cancel and onCancel queue a request with no
 * text. Each queued FeedbackDetailWorker posts a down vote through
 * FeedbackBottomSheet.postFeedback and is retried when that returns null. The typed text survives
 * recreation by being saved in onSaveInstanceState and restored in onCreateDialog.
 */
package com.bridenor.android.ui.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.material.textfield.TextInputLayout;
import com.bridenor.android.R;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.Constants;

import org.json.JSONObject;

/**
 * Provides text box to enter feedback and sends post request
 */
public class FeedbackDetailFragment extends DialogFragment implements View.OnClickListener {
	public AppCompatEditText editCode;
	private TextInputLayout inputLayout;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Relies on onCreateDialog having run first, since editCode is created there.
		outState.putString("input", editCode.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		final AlertDialog alert;
		final Context context = getContext();
		LinearLayout layoutContainer = new LinearLayout(context);
		LinearLayout.LayoutParams containerParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											  ViewGroup.LayoutParams.WRAP_CONTENT);
		inputLayout = new TextInputLayout(context);
		editCode = new AppCompatEditText(context);
		// Input is capped at 500 characters, and the box grows to at most 6 lines.
		editCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
		inputLayout.addView(editCode, containerParams);
		editCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editCode.setMaxLines(6);
		// Restores the text that onSaveInstanceState saved under the same "input" key.
		if (savedInstanceState != null) editCode.setText(savedInstanceState.getString("input"));
		int padding = CommonUtils.convertDpToPixel(20.0F, context);
		layoutContainer.setPadding(padding, 0, padding, padding);
		layoutContainer.addView(inputLayout, containerParams);
		editCode.requestFocus();
		alert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.feedback_title)
				.setPositiveButton(R.string.send, null)
				.setCancelable(false)
				.setNegativeButton(R.string.cancel, null)
				.setView(layoutContainer)
				.create();
		// The dialog is shown before its buttons are fetched, because getButton returns null until
		// then.
		alert.show();
		alert.setCanceledOnTouchOutside(false);
		Button btnOk = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		// Setting the listener directly replaces the builder's default handling, so the dialog
		// stays open until onClick calls dismiss.
		btnOk.setOnClickListener(this);
		Button btnCancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		btnCancel.setOnClickListener(v -> {
			hideKeyboard();
			dismiss();
			// Cancelling still sends a down vote, only without detail text.
			postFeedback(null);
		});
		return alert;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		postFeedback(null);
	}

	private void hideKeyboard() {
		// A missing window token means the field is not attached to a window, so there is no
		// keyboard to hide.
		if (editCode.getWindowToken() != null) {
			InputMethodManager inputManager =
					(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null)
				inputManager.hideSoftInputFromWindow(editCode.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		hideKeyboard();
		String input = editCode.getText().toString().trim();
		// Blank input becomes an empty string, which createInputDataForUri leaves out, so the
		// worker sends no detail.
		postFeedback(input.trim());
		CommonUtils.showToast(getContext(), getString(R.string.feedback_success));
		dismiss();
	}

	private void postFeedback(String message) {
		Context ctx = getContext();
		if (ctx != null) {
			// No network constraint is set on this request, unlike the up-vote request in
			// FeedbackBottomSheet.
			OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FeedbackDetailWorker.class)
					.setInputData(createInputDataForUri(message))
					.build();
			WorkManager.getInstance(ctx).enqueue(workRequest);
		}
	}

	private Data createInputDataForUri(String feedback) {
		Data.Builder builder = new Data.Builder();
		// The detail key is present only for non-empty text. Without it, the worker reads null and
		// postFeedback skips the detail parameter.
		if (!TextUtils.isEmpty(feedback)) {
			builder.putString("detail", feedback);
		}
		return builder.build();
	}

	public static class FeedbackDetailWorker extends Worker {
		public FeedbackDetailWorker(@NonNull Context context, @NonNull WorkerParameters params) {
			super(context, params);
		}

		@NonNull
		@Override
		public Result doWork() {
			String feedback = getInputData().getString("detail");
			JSONObject response =
					FeedbackBottomSheet.postFeedback(getApplicationContext(), Constants.Feedback.VOTE_DOWN, feedback);
			// Any null result from postFeedback, whatever the cause, makes WorkManager run the
			// work again later.
			if (response == null) return Result.retry();
			else return Result.success();
		}
	}
}
