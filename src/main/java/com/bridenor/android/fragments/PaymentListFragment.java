/*
 * Shows a list of payments (or refunds and other payment types, chosen by the "arg_trans_type"
 * argument) that a loader reads from the local database, in either a compact or an expanded row
 * layout picked from a saved preference. onActivityCreated builds the adapter and view binder,
 * adds the empty view and starts the loader; onLoadFinished then caches column indices, reports
 * the row count and total to the hosting PaymentListActivityNew, and hands the cursor to the
 * adapter. The binders read those cached indices, so they are valid only after a load has
 * finished. A pull-to-refresh sync and a local broadcast can both restart the loader with fresh
 * data or new arguments.
 */
package com.bridenor.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridenor.android.R;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.activities.PaymentListActivityNew;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.sync.QueueDispatcher;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.util.NumberUtil;
import com.bridenor.android.widget.EmptyTransactionSearchModeView;
import com.bridenor.android.widget.EmptyTransactionView;
import com.bridenor.android.widget.PressedEffectStateListDrawable;
import com.parse.ParseInstallation;

public class PaymentListFragment extends SwipeListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Loader ID used by both initLoader and restartLoader, so a restart replaces the same loader
	 * rather than adding another.
	 */
	private static final int LOADER_ID = 2;

	/**
	 * Action for local broadcasts that make a visible instance reload; the broadcast extras are
	 * merged into the query arguments.
	 */
	public static final String PAYMENT_FRAGMENT_FILTER = "com.bridenor.android.fragments.PaymentListFragment";

	Handler handler = new Handler();

	private SimpleCursorAdapter cursorAdapter;
	/**
	 * Only one binder is built and used, depending on the compact-view preference read in
	 * onActivityCreated.
	 */
	private SimpleCursorAdapter.ViewBinder compactViewBinder, expandedViewBinder;

	private String transType;
	private int tabPosition = 0;
	private boolean unappliedAsSummary;
	/**
	 * Status text shown on rows that are neither void nor open; it is static, so every instance
	 * shares the last value set.
	 */
	protected static String paidOrAppliedTag;

	/**
	 * Column indices are cached from each loaded cursor in onLoadFinished and read by the binders
	 * and click handlers.
	 */
	private int columnTransactionNo;
	private int columnCustomerId;
	private int columnAmount;
	private int columnUnApplied;
	private int columnCustomerName;
	private int columnVoid;
	private int columnOpen;

	private Drawable drawableSent;

	private Drawable drawableError;

	private String poLabel;

	private String paymentLabel;

	protected ActionMode mMode;


	public static Fragment newInsatnce(Bundle args) {

		PaymentListFragment fragment = new PaymentListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Binds the four compact-row columns; returning true tells SimpleCursorAdapter the view was
	 * handled, and false lets it fall back to its default binding.
	 */
	private void initCompactViewBinder() {

		compactViewBinder = (view, cursor, columnIndex) -> {

			switch (view.getId()) {

				case R.id.id_list_inv_no:

					String invNo = cursor.getString(columnIndex);
					TextView tv = (TextView)view;
					// A payment number starting with 'N' marks a row not yet synced; it shows as
					// "Queued". An empty or missing number is shown as it is.
					if(!TextUtils.isEmpty(invNo) && invNo.charAt(0) == 'N') {

						tv.setText("Queued");
						tv.setTextColor(Color.GRAY);
					}
					else {

						tv.setTextColor(Color.BLACK);
						tv.setText(invNo);
					}
					// Column 0 is assumed to hold the row ID; it is stored as the view's tag
					// whatever the number shows.
					tv.setTag(cursor.getInt(0));
					return true;

				case R.id.id_list_inv_total:
					((TextView)view).setText(NumberUtil.currencyFormat.format(cursor.getDouble(columnIndex)));
					return true;

				case R.id.id_list_cust_name:
					String name = cursor.getString(columnIndex);
					if (!TextUtils.isEmpty(name)) {

						// Text from '~' on is drawn gray at 75% size, for example "Ann~Acme" shows
						// "~Acme" smaller; a '~' at index 0 is not styled, because idx must be
						// above 0.
						int idx = name.indexOf('~');
						if (idx > 0) {

							SpannableString str = new SpannableString(name);
							str.setSpan(new ForegroundColorSpan(Color.GRAY), idx, name.length(), 0);
							str.setSpan(new RelativeSizeSpan(0.75f), idx, name.length(), 0);
							((TextView) view).setText(str);
							return true;
						}
						((TextView) view).setText(name);
						return true;
					}
					((TextView)view).setText("");
					return true;

				case R.id.id_list_inv_date:
					((TextView)view).setText(DateUtils.getDisplayDateForDB(cursor.getString(columnIndex)));
					return true;

			}
			return false;
		};
	}

	/**
	 * Binds the expanded row; several cases read other columns through cached indices, so this
	 * binder needs onLoadFinished to have run first.
	 */
	private void initExpandedViewBinder() {

		expandedViewBinder = (view, cursor, columnIndex) -> {

			switch (view.getId()) {

				case R.id.id_list_payment_cust_name:

					String name = cursor.getString(columnIndex);
					if (!TextUtils.isEmpty(name)) {

						((TextView)view).setText(name);
						return true;
					}
					((TextView)view).setText("");
					return true;

				case R.id.id_list_payment_date:
					((TextView)view).setText(DateUtils.getDisplayDateForDB(cursor.getString(columnIndex)));
					return true;

				case R.id.id_list_inv_status:

					// Status codes: "S" shows the sent icon, "E" the error icon, "N" or empty
					// hides the view; any other non-empty code leaves the view visible with its
					// current image.
					String status = cursor.getString(columnIndex);
					if (!TextUtils.isEmpty(status)) {

						view.setVisibility(View.VISIBLE);
						switch(status) {

							case "S": ((ImageView)view).setImageDrawable(drawableSent);
								break;

							case "E": ((ImageView)view).setImageDrawable(drawableError);
								break;

							case "N":
								view.setVisibility(View.GONE);
								break;
						}
					}
					else {

						view.setVisibility(View.GONE);
					}
					return true;

				case R.id.id_list_inv_po_no:

					// According to the from/to arrays in onActivityCreated, the column bound to
					// this view is PaymentMethod, shown through the PO label format string.
					String po = cursor.getString(columnIndex);
					if(TextUtils.isEmpty(po))
						view.setVisibility(View.GONE);
					else {

						((TextView)view).setText(getString(R.string.invo_list_po_label, po));
						view.setVisibility(View.VISIBLE);
					}
					return true;

				case R.id.id_list_inv_ref_no:

					String ref = cursor.getString(columnIndex);
					TextView tvRef = (TextView)view;
					if(!TextUtils.isEmpty(ref)) {

						if(ref.charAt(0) == 'N') {

							tvRef.setText("Queued");
						}
						else {

							// paymentLabel is the type name plus " # ", so the text reads like
							// "<type name> # 1042".
							tvRef.setText(paymentLabel + ref);
						}
						tvRef.setTag(cursor.getInt(0));
					}
					else {

						tvRef.setText("");
					}
					return true;

				case R.id.id_list_inv_balance:

					// Bound to PAYH_Total_Refund; shown only when above zero.
					double balance = cursor.getDouble(columnIndex);
					if(balance > 0) {
						((TextView)view).setText(NumberUtil.currencyFormat.format(balance));
						view.setVisibility(View.VISIBLE);
					}
					else
						view.setVisibility(View.GONE);

					return true;

				case R.id.id_list_inv_un_applied:

					double unApplied = cursor.getDouble(columnUnApplied);
					// Shown only when part of the payment is unapplied: with an amount of 100, an
					// unapplied value of 40 is shown, while 100 or 0 hides the view.
					if(unApplied > 0 && unApplied != cursor.getDouble(columnAmount)) {
						((TextView)view).setText(getString(R.string.text_payment_unapplied, NumberUtil.currencyFormat.format(unApplied)));
						view.setVisibility(View.VISIBLE);
					}
					else
						view.setVisibility(View.GONE);

					return true;

				case R.id.id_list_payment_total:

					TextView tvTotal = (TextView)view;
					tvTotal.setText(NumberUtil.currencyFormat.format(cursor.getDouble(columnIndex)));
					if(CommonsDAO.toBoolean(cursor.getString(columnVoid)))
						tvTotal.setPaintFlags(tvTotal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					else
						tvTotal.setPaintFlags(tvTotal.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					return true;

				case R.id.id_list_inv_type:

					boolean isVoid = CommonsDAO.toBoolean(cursor.getString(columnIndex));
					TextView tvStatus = (TextView)view;
					if(isVoid) {

						view.setBackgroundResource(R.drawable.status_shape_tab_payment_void);
						tvStatus.setText(R.string.text_payment_status_voided);
					}

					else {

						// "Open" rows get the red balance badge; the rest get the green badge with
						// paidOrAppliedTag.
						if (CommonsDAO.toBoolean(cursor.getString(columnOpen))) {

							view.setBackgroundResource(R.drawable.status_shape_red);
							tvStatus.setText(R.string.invo_list_status_balance);
						} else {

							view.setBackgroundResource(R.drawable.status_shape_green);
							tvStatus.setText(paidOrAppliedTag);
						}
					}
					return true;
			}
			return false;
		};
	}

	/**
	 * initLoader reuses a running loader and its last result; restartLoader discards it and
	 * queries again with the given args.
	 */
	private void load(boolean restart, Bundle args) {

		if(restart)
			getLoaderManager().restartLoader(LOADER_ID, args, this);
		else
			getLoaderManager().initLoader(LOADER_ID, args, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		final Bundle args = this.getArguments();
		transType = args.getString("arg_trans_type");
		tabPosition = args.getInt("arg_tab_position");
		unappliedAsSummary = args.getBoolean("arg_unapplied_as_summary", false);
		int paymentTypeIndex = args.getInt("arg_tab_title", 0);
		boolean isQueryMode = false;
		// Search mode or an explicit query swaps in an empty view meant for search results.
		if(args.containsKey("arg_query") || args.getBoolean("arg_search_mode", false)) {

			isQueryMode = true;
		}
		if(SharedPreferenceUtil.getBoolean("payment_list_compact_view", false)) {

			//set up adapter
			String[] from = new String[] {"PAYH_Payment_No", "CustomerName", "Date", "PAYH_Amount"};
			int[] to = new int[] {R.id.id_list_inv_no, R.id.id_list_cust_name, R.id.id_list_inv_date, R.id.id_list_inv_total};

			cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_search_row_compact, null, from, to, 0);
			initCompactViewBinder();
			cursorAdapter.setViewBinder(compactViewBinder);
		}
		else {

			//set up adapter
			String[] from = new String[] {"PAYH_Payment_No", "CustomerName", "Date", "PAYH_Amount", "PaymentMethod", "PAYH_Email_Stat", "PAYH_Void", "Unapplied", "PAYH_Total_Refund"};
			int[] to = new int[] {R.id.id_list_inv_ref_no, R.id.id_list_payment_cust_name, R.id.id_list_payment_date,
					R.id.id_list_payment_total, R.id.id_list_inv_po_no, R.id.id_list_inv_status, R.id.id_list_inv_type,
					R.id.id_list_inv_un_applied, R.id.id_list_inv_balance};

			cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_invoice_payment_row_expanded, null, from, to, 0);
			initExpandedViewBinder();
			cursorAdapter.setViewBinder(expandedViewBinder);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		if(isQueryMode ) {

			EmptyTransactionSearchModeView vwEmpty = new EmptyTransactionSearchModeView(
					getActivity(), transType, paymentTypeIndex, args.getBoolean("arg_search_mode", false));
			((ViewGroup)(getListView().getParent())).addView(vwEmpty);
			getListView().setEmptyView(vwEmpty);
		}
		else {

			EmptyTransactionView vwEmpty = new EmptyTransactionView(getActivity(), transType, paymentTypeIndex);
			((ViewGroup) (getListView().getParent())).addView(vwEmpty);
			getListView().setEmptyView(vwEmpty);
		}

		ImageView imgEmpty = getListView().getEmptyView().findViewById(R.id.id_btn_add);
		int resId = transType.equals("R") ? R.drawable.bg_btn_add_refund : R.drawable.bg_btn_add_payment;
		imgEmpty.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(resId),
				getResources().getColor(R.color.default_btn_color_pressed)));
		imgEmpty.setOnClickListener(v -> ((PaymentListActivityNew)getActivity()).newPayment());

		getListView().setAdapter(cursorAdapter);
		// Starts the first query after the adapter is attached; results arrive in onLoadFinished.
		load(false, getArguments());

		drawableSent = getResources().getDrawable(R.drawable.ic_action_send_offline);
		drawableError = getResources().getDrawable(R.drawable.ic_invoice_error);

		poLabel = SystemPreference.po_label;
		if(TextUtils.isEmpty(poLabel))
			poLabel = getString(R.string.label_po);
		poLabel = poLabel + " # ";

		paymentLabel = CommonsDAO.getValueByType(getContext(), transType) + " # ";
		if(transType.equals("C"))
			paidOrAppliedTag = getString(R.string.text_payment_applied);
		else
			paidOrAppliedTag = getString(R.string.text_payment_applied);

		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);

		// With a Parse installation that has a non-empty ID and a brand not containing
		// "blackberry", pull-to-refresh is turned off; otherwise it triggers resyncWithServer.
		if( ParseInstallation.getCurrentInstallation() != null
				&& !TextUtils.isEmpty(ParseInstallation.getCurrentInstallation().getInstallationId())
				&& ( Build.BRAND == null || !Build.BRAND.toLowerCase().contains("blackberry") ) ) {

			setSwipeRefreshEnabled(false);
		} else {

			setOnRefreshListener(this::resyncWithServer);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return PaymentDAO.getRecentPayments(getActivity(), args);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if(mMode != null) {
			mMode.finish();
			mMode = null;
		}
		Cursor c = cursorAdapter.getCursor();
		// List positions include header views, so the header count is subtracted to get the cursor
		// row.
		c.moveToPosition(position - getListView().getHeaderViewsCount());
		String tranNo = c.getString(columnTransactionNo);
		String custName = c.getString(columnCustomerName);
		// Rows with no number or the placeholder "NEW" have no server record to show, so a sync is
		// triggered instead of opening details.
		if(!TextUtils.isEmpty(tranNo) && !tranNo.equals("NEW"))
			((PaymentListActivityNew)getActivity()).doDetail(id, position, tranNo, custName);
		else {

			((BridenorBaseActivity)getActivity()).showMessage(getString(R.string.data_not_available_offline));
			QueueDispatcher.syncNow(getContext());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Same header offset as onItemClick; the inner position is also passed on to the activity.
		int innerPosition = position - getListView().getHeaderViewsCount();
		Cursor c = cursorAdapter.getCursor();
		c.moveToPosition(innerPosition);
		String tranNo = c.getString(columnTransactionNo);
		String customerId = c.getString(columnCustomerId);
		String customerName = c.getString(columnCustomerName);

		((PaymentListActivityNew)getActivity()).invoiceOptionMenu(customerId, customerName, String.valueOf(id), "#" + tranNo, innerPosition);

		return true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so it no longer reads one the loader is about to release.
		cursorAdapter.changeCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		PaymentListActivityNew listActivity = (PaymentListActivityNew)getActivity();
		// After the fragment is detached there is no activity to update, and the adapter is left
		// unchanged.
		if(listActivity == null)
			return;

		if(cursor != null) {

			// Indices are refreshed before changeCursor so the binders read valid columns when the
			// rows are bound.
			columnTransactionNo = cursor.getColumnIndex("PAYH_Payment_No");
			columnCustomerId = cursor.getColumnIndex("PAYH_Customer_ID");
			columnAmount = cursor.getColumnIndex("PAYH_Amount");
			columnUnApplied = cursor.getColumnIndex("Unapplied");
			columnCustomerName = cursor.getColumnIndex("CustomerName");
			columnVoid = cursor.getColumnIndex("PAYH_Void");
			columnOpen = cursor.getColumnIndex("Open");
			listActivity.updateSummaryCount(tabPosition, cursor.getCount());
			double total = 0;
			// Void rows never count toward the summary. In unapplied mode, rows (void, unapplied
			// 100), (50, unapplied 20) and (30, unapplied 0) total 20; in amount mode, void 100,
			// 50 and 30 total 80.
			if(cursor.moveToFirst()) {

				if(unappliedAsSummary) {

					do {

						double unapplied = cursor.getDouble(columnUnApplied);
						if(unapplied == 0 || CommonsDAO.toBoolean(cursor.getString(columnVoid)))
							continue;
						total += unapplied;
					} while (cursor.moveToNext());
				}
				else {

					do {

						if(CommonsDAO.toBoolean(cursor.getString(columnVoid)))
							continue;
						total += cursor.getDouble(columnAmount);
					} while (cursor.moveToNext());
				}
			}
			listActivity.updateSummaryTotal(tabPosition, total);
		}
		else {

			listActivity.updateSummaryCount(tabPosition, 0);
			listActivity.updateSummaryTotal(tabPosition, 0);
		}

		cursorAdapter.changeCursor(cursor);
		setListShownNoAnimation(true);
	}

	/**
	 * Fetches payments changed since the last stored sync time on the network thread, saves them
	 * on the disk thread, then posts the response to an observer tied to this fragment's
	 * lifecycle, which stops the spinner and reloads on success.
	 */
	private void resyncWithServer() {

		MutableLiveData<com.bridenor.android.dao.Response> mldResponse = new MutableLiveData<>();
		mldResponse.observe(this, response -> {

			getSwipeRefreshLayout().setRefreshing(false);
			// A null response or any code other than 200 shows an error and skips the reload.
			if (response == null || response.getCode() != 200) {

				handleServerError(getContext(), response);
				return;
			}
			load(true, getArguments());
		});

		AppExecutors.getInstance().networkIO().execute(() -> {

			com.bridenor.android.dao.Response response = StreetInvoiceAPI.syncPaymentsLatest(SyncDAO.getLastTimeStamp(Constants.DB.SyntData.RecordType.PAYMENT));
			AppExecutors.getInstance().diskIO().execute(() -> {

				// Only a 200 response is saved; the response is posted either way so the refresh
				// spinner always stops.
				if (response.getCode() == 200) {

					PaymentDAO.savePayments(response.getData());
				}
				mldResponse.postValue(response);
			});
		});
	}

	private void handleServerError(Context context, com.bridenor.android.dao.Response response) {

		// The context can be null once the fragment is detached; then nothing is shown.
		if(context != null) {

			// Uses the server's error text when present, otherwise the generic server error
			// string.
			CommonUtils.showToast(context, response != null
					? TextUtils.isEmpty(response.getError()) ? getString(R.string.error_server_error) : response.getError()
					: getString(R.string.error_server_error));
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final Bundle args = getArguments();
			// Extras are merged into the fragment's own argument bundle, so later loads, such as
			// after a resync, keep the new filter.
			args.putAll(intent.getExtras());
			load(true, args);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so broadcasts sent while the fragment is
		// not resumed do not trigger a reload.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.registerReceiver(receiver, new IntentFilter(PAYMENT_FRAGMENT_FILTER));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
	}
}
