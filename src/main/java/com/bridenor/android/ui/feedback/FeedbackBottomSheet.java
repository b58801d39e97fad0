/*
 * Decides when to prompt for feedback and collects the vote from a bottom sheet view. Two static
 * checks set the shared shouldAsk flag: evaluateFeedbackPeriod compares the last-shown time stored
 * in shared preferences with a day threshold, and evaluateFeedbackInvoiceCount sets the flag when
 * the invoice count reaches a target while tracking is enabled. Closing the sheet or voting clears
 * the flag, turns invoice tracking off and records a new timestamp. Votes go to the OnVote
 * listener. The static postFeedback sends a vote with optional text as an HTTP request, and
 * background workers call it and retry when it fails.
 */
package com.bridenor.android.ui.feedback;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.bridenor.android.R;
import com.bridenor.android.dao.InvoiceDAO;
import com.bridenor.android.dao.User;
import com.bridenor.android.http.HttpBlockingPostRequest;
import com.bridenor.android.http.HttpPostRequest;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows user to post positive or negative feedback on a bottom sheet polite
 * but interactive manner.
 */
public class FeedbackBottomSheet extends LinearLayout {
	/**
	 * Written from disk-IO executor threads and read on the UI thread; volatile makes each write
	 * visible across them.
	 */
	private static volatile boolean shouldAsk;
	/**
	 * Number of days that must pass since the last recorded time: 4 * 30 = 120.
	 */
	private static final int FEEDBACK_TRIGGER_DAYS = 4 * 30;
	private static final int FEEDBACK_TRIGGER_INVOICE_COUNT = 2;
	private static final String LAST_SHOWN = "feedback_last_shown";
	private static final String TRACK_INVOICE_COUNT = "feedback_track_invoice_count";
	private final Context context;
	private OnVote onVote;

	public FeedbackBottomSheet(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(context, R.layout.bottom_sheet_feedback, this);
		findViewById(R.id.close).setOnClickListener(v -> hide());
		findViewById(R.id.feedback_yes).setOnClickListener(v -> postFeedback(Constants.Feedback.VOTE_UP));
		findViewById(R.id.feedback_no).setOnClickListener(v -> postFeedback(Constants.Feedback.VOTE_DOWN));
	}

	/**
	 * Builds the request URL from a string resource path plus query parameters and waits for the
	 * response. It is called from workers, which run off the main thread. Returns null when the
	 * request fails, the body is empty or the body is not valid JSON; otherwise it returns the
	 * parsed object.
	 */
	public static JSONObject postFeedback(@NonNull Context ctx, int key, String detail) {
		StringBuilder param = new StringBuilder();
		// A shared request URL containing "dev/" selects the dev feedback path instead of the
		// normal one.
		if (HttpPostRequest.url != null && HttpPostRequest.url.contains("dev/")) {
			param.append(ctx.getString(R.string.dev_feedback_path));
		} else {
			param.append(ctx.getString(R.string.feedback_path));
		}
		param.append("?uid=")
				.append(User.getInstance().getDbVer())
				.append("&surveyid=10&q=58&a=")
				.append(key);
		// Text is URL-encoded as UTF-8; null or empty text leaves out the detail parameter
		// entirely.
		if (!TextUtils.isEmpty(detail)) {
			try {
				param.append("&detail=")
						.append(URLEncoder.encode(detail, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		String json = null;
		try {
			json = HttpBlockingPostRequest.getResponseFromHttpUrl(new URL(param.toString()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		JSONObject response = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				response = new JSONObject(json);
				// The vote key that was sent is added to the parsed response.
				response.put("feedbackKey", key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/** Whether the feedback prompt should be shown */
	public static boolean shouldAskForFeedback() {
		return shouldAsk;
	}

	public static void evaluateFeedbackPeriod() {
		shouldAsk = false;
		// A stored time of 0 means no timestamp exists yet. The first call records the current
		// time and leaves shouldAsk false, so the prompt waits a full period.
		long time = SharedPreferenceUtil.getLong(LAST_SHOWN, 0l);
		if (time > 0L) {
			long diff = System.currentTimeMillis() - time;
			// TimeUnit conversion truncates. For example, 120 days and 23 hours gives 120, which
			// is not above 120, so the prompt first appears once 121 whole days have passed.
			long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
			if (days > FEEDBACK_TRIGGER_DAYS) shouldAsk = true;
		} else logTimestamp();
	}

	private static void logTimestamp() {
		AppExecutors.getInstance().diskIO().execute(() -> {
			SharedPreferenceUtil.putValue(LAST_SHOWN, System.currentTimeMillis());
			SharedPreferenceUtil.save();
		});
	}

	public static void evaluateFeedbackInvoiceCount() {
		// Runs only while tracking is on. The count is read on the disk-IO executor, so shouldAsk
		// can change after this method has returned.
		if (SharedPreferenceUtil.getBoolean(TRACK_INVOICE_COUNT, false)) {
			AppExecutors.getInstance().diskIO().execute(() -> {
				final int count = InvoiceDAO.getInvoiceCount();
				// With a target of 2, a third invoice turns tracking off without prompting, while
				// exactly 2 invoices set the flag.
				if (count > FEEDBACK_TRIGGER_INVOICE_COUNT) {
					enableFeedbackInvoiceCount(false);
				} else if (count == FEEDBACK_TRIGGER_INVOICE_COUNT) {
					shouldAsk = true;
				}
			});
		}
	}

	public static void enableFeedbackInvoiceCount(boolean doEnable) {
		AppExecutors.getInstance().diskIO().execute(() -> {
			// Enabling never overrides a stored value. When doEnable is true, the stored flag is
			// read with true as the default, so it becomes true only when no value exists, and a
			// false value written earlier stays false. Disabling always writes false.
			SharedPreferenceUtil.putValue(TRACK_INVOICE_COUNT,
										  doEnable ? SharedPreferenceUtil.getBoolean(TRACK_INVOICE_COUNT, doEnable)
												   : doEnable);
			SharedPreferenceUtil.save();
		});
	}

	public void show(OnVote listener) {
		onVote = listener;
		setVisibility(VISIBLE);
		startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom));
	}

	private void hide() {
		setVisibility(GONE);
		startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom));
		// Closing the sheet, whether by the close button or by a vote, resets the prompt state and
		// restarts the time period.
		shouldAsk = false;
		enableFeedbackInvoiceCount(false);
		logTimestamp();
	}

	private void postFeedback(int feedbackKey) {
		if (onVote != null) {
			onVote.onVote(feedbackKey);
		}
		hide();
	}

	/** Queues a positive vote to be sent once a network connection is available */
	public void postVoteUp() {
		Context ctx = getContext();
		// WorkManager holds the request until the device is connected and then runs
		// VoteUpFeedbackWorker.
		if (ctx != null) {
			Constraints constraints = new Constraints.Builder()
					.setRequiredNetworkType(NetworkType.CONNECTED).build();
			OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(VoteUpFeedbackWorker.class)
					.setConstraints(constraints)
					.build();
			WorkManager.getInstance(ctx).enqueue(workRequest);
		}
	}

	public void askForStoreRating(Activity activity, FragmentManager manager) {
		ReviewManager reviewManager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			// When the in-app review flow cannot be requested, the fallback dialog sends the user
			// to the store listing instead.
			if (task.isSuccessful()) {
				ReviewInfo reviewInfo = task.getResult();
				reviewManager.launchReviewFlow(activity, reviewInfo);
			} else new AskForStoreRatingFragment().show(manager, "store_rating");
		});
	}

	public void askForDetailFeedback(FragmentManager manager) {
		FeedbackDetailFragment fragment = new FeedbackDetailFragment();
		fragment.show(manager, "USER_FEEDBACK");
	}

	public enum Status { SHOW, HIDE }

	public interface OnVote {
		void onVote(int key);
	}

	public static class VoteUpFeedbackWorker extends Worker {
		public VoteUpFeedbackWorker(@NonNull Context context, @NonNull WorkerParameters params) {
			super(context, params);
		}

		@NonNull
		@Override
		public Result doWork() {
			JSONObject response = FeedbackBottomSheet.postFeedback(getApplicationContext(), Constants.Feedback.VOTE_UP,
																   null);
			// A null response covers network, empty-body and JSON errors alike; retry asks
			// WorkManager to run the work again later.
			if (response == null) return Result.retry();
			else return Result.success();
		}
	}
}
