/*
 * Lets the user choose payment filter criteria in a modal dialog and stores them in shared
 * preferences under "payment_filter_*" keys. On creation it loads the current criteria from the
 * saved instance state or, failing that, from those preference keys, turning stored "(..)" lists
 * back into JSON arrays. It then fills multi-select spinners from database lookups and labels the
 * date and customer buttons. Spinner callbacks, per-section clear buttons and the date and
 * customer picker results all write to the same in-memory selection fields. Apply writes those
 * fields to preferences and Clear removes every key; both then notify the host's OnFilterListener
 * and dismiss.
 */
package com.bridenor.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bridenor.android.R;
import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.dao.CommonKey;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.ui.report.DatePickerActivity;
import com.bridenor.android.widget.MultiSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog fragment whose host activity is expected to implement OnFilterListener; the inflated
 * layout in view is created in onCreateDialog and every later step looks up widgets through it.
 */
public class PaymentFilterDialog extends DialogFragment implements View.OnClickListener {

	private static final String TAG = "PaymentFilterDialog";

	/**
	 * Request code for the date picker, told apart from CommonKey.ACTION_SELECT_CUSTOMER in
	 * onActivityResult.
	 */
	private static final int REQ_PICK_DATE_RANGE = 10;

	/**
	 * Bundle keys used only between onSaveInstanceState and onActivityCreated; the persisted
	 * filter uses the separate "payment_filter_*" preference keys.
	 */
	private static final String SAVED_SELECTED_CUSTOMER = "saved_customer";
	private static final String SAVED_SELECTED_STATUS = "saved_status";
	private static final String SAVED_SELECTED_COMPANY = "saved_company";
	private static final String SAVED_SELECTED_METHODS = "saved_method";
	private static final String SAVED_SELECTED_SALES_REP = "saved_sales_rep";
	private static final String SAVED_SELECTED_SENT_STATUS = "saved_sent_status";
	private static final String SAVED_SELECTED_CUSTOMER_STATUS = "saved_customer_status";
	private static final String SAVED_SELECTED_AMOUNT_MIN = "saved_amount_min";
	private static final String SAVED_SELECTED_AMOUNT_MAX = "saved_amount_max";
	private static final String SAVED_SELECTED_DATE_SPAN = "saved_date_span";
	private static final String SAVED_SELECTED_START_DATE = "saved_start_date";
	private static final String SAVED_SELECTED_END_DATE = "saved_end_date";

	/**
	 * Stays null when the host does not implement the interface, in which case apply and clear
	 * skip the notification.
	 */
	private OnFilterListener onFilterListener;

	private Date startDate;
	private Date endDate;
	/**
	 * Zero means no relative span; when positive, startDate and endDate are cleared by the picker
	 * result, so a span and an explicit range are not both set after a pick.
	 */
	private int dateSpan;
	/**
	 * Only seed the amount fields on creation; saving reads the EditText contents instead of these
	 * two fields.
	 */
	private String amountMin;
	private String amountMax;
	/**
	 * The doubled quote is a literal apostrophe, so the year shows as two digits after an
	 * apostrophe.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd ''yy", Locale.getDefault());
	/**
	 * Each selection holds a JSON array string such as "[3,9]" while the dialog is open, or
	 * null/empty for no filter; selectedCustomer instead holds a single customer ID.
	 */
	private String selectedStatus;
	private String selectedCompany;
	private String selectedSalesRep;
	private String selectedMethods;
	private String selectedCustomer;
	private String selectedSentStatus;
	private String selectedCustomerStatus;

	private View btnPaymentFilterClearDates;
	private View btnPaymentFilterClearCustomer;
	private View btnPaymentFilterClearStatus;
	private View btnPaymentFilterClearCompany;
	private View btnPaymentFilterClearSalesRep;
	private View btnPaymentFilterClearMethods;
	private View btnPaymentFilterClearSentStatus;
	private View btnPaymentFilterClearCustomerStatus;
	private View btnPaymentFilterClearAmount;

	private EditText editAmountMin;
	private EditText editAmountMax;
	
	/**
	 * Root of the inflated dialog layout.
	 */
	private View view;
	/**
	 * Kept as a field because the customer-status spinner callback reads it when mapping checked
	 * positions to IDs.
	 */
	private List<HashMap<String, String>> customerStatusList;

	/**
	 * Creates the dialog with an empty argument bundle and shows it under TAG.
	 */
	public static void show(FragmentActivity activity) {
		PaymentFilterDialog pfd = new PaymentFilterDialog();
		Bundle args = new Bundle();
		pfd.setArguments(args);
		pfd.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * A host that is not an OnFilterListener throws ClassCastException here; it is caught and
	 * printed, leaving the listener null.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			onFilterListener = (OnFilterListener) getActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The positive button is labelled clear and runs clearFilter, the negative one is labelled
	 * apply and runs saveFilter; each path dismisses the dialog itself.
	 */
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Not cancellable, so back press or an outside tap do not close it and the dialog ends
		// only through one of the two buttons.
		setCancelable(false);
		// Without an activity there is nothing to inflate into, so the default dialog is returned
		// and view is not set.
		if (getActivity() == null) {
			return super.onCreateDialog(savedInstanceState);
		}
		// Null parent because an AlertDialog supplies its own container via setView.
		view = getActivity().getLayoutInflater().inflate(R.layout.payment_filter, null);
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.action_settings).setPositiveButton(R.string.clear, (dialog, which) -> {
			clearFilter();
		}).setCancelable(false).setNegativeButton(R.string.apply, (dialog, which) -> {
			saveFilter();
		}).setView(view).create();
	}

	/**
	 * Removes every persisted criterion, turns the on flag off, commits, notifies the listener and
	 * dismisses.
	 */
	private void clearFilter() {
		SharedPreferenceUtil.remove("payment_filter_date_span");
		SharedPreferenceUtil.remove("payment_filter_date_start");
		SharedPreferenceUtil.remove("payment_filter_date_end");
		SharedPreferenceUtil.remove("payment_filter_status");
		SharedPreferenceUtil.remove("payment_filter_customer_status");
		SharedPreferenceUtil.remove("payment_filter_company");
		SharedPreferenceUtil.remove("payment_filter_sales_rep");
		SharedPreferenceUtil.remove("payment_filter_method");
		SharedPreferenceUtil.remove("payment_filter_sent_status");
		SharedPreferenceUtil.remove("payment_filter_customer");
		// The on flag is written as false rather than removed so readers see an explicit off
		// state.
		SharedPreferenceUtil.putValue("payment_filter_on", false);
		SharedPreferenceUtil.remove("payment_filter_amount_min");
		SharedPreferenceUtil.remove("payment_filter_amount_max");
		// Nothing set above is committed until save is called.
		SharedPreferenceUtil.save();
		if (onFilterListener != null)
			onFilterListener.onFilter();
		dismiss();
	}

	// Turns a JSON array string "[..]" into the "(..)" list form stored for DB queries
	private String getDBArrayString(String input) {
		// Only the first bracket of each kind is swapped, so "[3,9]" becomes "(3,9)"; null or
		// empty input is returned unchanged.
		if (!TextUtils.isEmpty(input))
			input = input.replaceFirst("\\[", "\\(").replaceFirst("\\]", "\\)");
		return input;
	}

	// Turns a stored "(..)" list back into a JSON array string "[..]"
	private String getJsonArrayString(String input) {
		// Reverses getDBArrayString: "(3,9)" becomes "[3,9]"; a value without parentheses, such as
		// a plain customer ID, passes through unchanged.
		if (!TextUtils.isEmpty(input))
			input = input.replaceFirst("\\(", "\\[").replaceFirst("\\)", "\\]");
		return input;
	}

	/**
	 * Builds the spinner's checked flags from a stored JSON ID array by comparing each array entry
	 * as a string with each row's "value". Returns null for null, empty, "[]" or unparsable input,
	 * which the spinner receives as its initial selection. Example: rows with values "3","5","9"
	 * and "[5,9]" give {false,true,true}.
	 */
	private boolean[] getSelectedArray(String selectedString, List<HashMap<String, String>> list) {
		boolean[] values = null;
		// The length check skips "[]", whose length is 2, so an empty array yields null rather
		// than an all-false array.
		if (!TextUtils.isEmpty(selectedString) && selectedString.length() > 2)
			try {
				JSONArray array = new JSONArray(selectedString);
				values = new boolean[list.size()];
				// The search resumes at the last matched index, so stored IDs are found only when
				// they appear in the same order as the rows.
				int jsIndex = 0;
				for (int i = 0; i < list.size(); i++) {
					String id = list.get(i).get("value");
					for (int j = jsIndex; j < array.length(); j++) {
						if (array.optString(j).equals(id)) {
							values[i] = true;
							jsIndex = j;
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return values;
	}

	/**
	 * Converts checked flags back to a JSON array of the checked rows' values parsed as longs, so
	 * values "3","5","9" with {true,false,true} give "[3,9]". A value that does not parse as a
	 * long is printed and skipped. Returns null when nothing is checked, so saveFilter then
	 * removes the preference key.
	 */
	private String getSelectedString(boolean[] array, List<HashMap<String, String>> list) {
		JSONArray jsArray = new JSONArray();
		for (int i = 0; i < array.length; i++) {
			if (array[i])
				try {
					jsArray.put(Long.parseLong(list.get(i).get("value")));
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		if (jsArray.length() > 0)
			return jsArray.toString();
		return null;
	}

	/**
	 * Labels the date button from the current date fields.
	 */
	private void initDates() {
		updateDateButton();
	}

	/**
	 * Runs after onCreateDialog has inflated view, so restores state first and then binds every
	 * widget in the layout to it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After a configuration change the bundle wins over preferences, so edits not yet applied
		// survive; keys absent from the bundle leave their fields null or zero.
		if (savedInstanceState != null) {

			if (savedInstanceState.containsKey(SAVED_SELECTED_STATUS))
				selectedStatus = savedInstanceState.getString(SAVED_SELECTED_STATUS);
			if (savedInstanceState.containsKey(SAVED_SELECTED_CUSTOMER_STATUS))
				selectedCustomerStatus = savedInstanceState.getString(SAVED_SELECTED_CUSTOMER_STATUS);
			if (savedInstanceState.containsKey(SAVED_SELECTED_SENT_STATUS))
				selectedSentStatus = savedInstanceState.getString(SAVED_SELECTED_SENT_STATUS);
			if (savedInstanceState.containsKey(SAVED_SELECTED_COMPANY))
				selectedCompany = savedInstanceState.getString(SAVED_SELECTED_COMPANY);
			if (savedInstanceState.containsKey(SAVED_SELECTED_SALES_REP))
				selectedSalesRep = savedInstanceState.getString(SAVED_SELECTED_SALES_REP);
			if (savedInstanceState.containsKey(SAVED_SELECTED_METHODS))
				selectedMethods = savedInstanceState.getString(SAVED_SELECTED_METHODS);
			if (savedInstanceState.containsKey(SAVED_SELECTED_CUSTOMER))
				selectedCustomer = savedInstanceState.getString(SAVED_SELECTED_CUSTOMER);
			if (savedInstanceState.containsKey(SAVED_SELECTED_AMOUNT_MIN))
				amountMin = savedInstanceState.getString(SAVED_SELECTED_AMOUNT_MIN);
			if (savedInstanceState.containsKey(SAVED_SELECTED_AMOUNT_MAX))
				amountMax = savedInstanceState.getString(SAVED_SELECTED_AMOUNT_MAX);
			// A stored span takes precedence; explicit dates are read only when no span was saved.
			if (savedInstanceState.containsKey(SAVED_SELECTED_DATE_SPAN))
				dateSpan = savedInstanceState.getInt(SAVED_SELECTED_DATE_SPAN, 0);
			else if (savedInstanceState.containsKey(SAVED_SELECTED_START_DATE)) {
				startDate = new Date(savedInstanceState.getLong(SAVED_SELECTED_START_DATE, System.currentTimeMillis()));
				endDate = new Date(savedInstanceState.getLong(SAVED_SELECTED_END_DATE, System.currentTimeMillis()));
			}
		} else {
			// List values are stored in "(..)" form and converted back to JSON here so
			// getSelectedArray can parse them.
			selectedStatus = getJsonArrayString(SharedPreferenceUtil.getString("payment_filter_status", null));
			selectedCustomerStatus = getJsonArrayString(SharedPreferenceUtil.getString("payment_filter_customer_status", null));
			selectedSentStatus = getJsonArrayString(SharedPreferenceUtil.getString("payment_filter_sent_status", null));
			selectedCompany = getJsonArrayString(SharedPreferenceUtil.getString("payment_filter_company", null));
			selectedSalesRep = getJsonArrayString(SharedPreferenceUtil.getString("payment_filter_sales_rep", null));
			selectedMethods = getJsonArrayString(SharedPreferenceUtil.getString("payment_filter_method", null));
			selectedCustomer = getJsonArrayString(SharedPreferenceUtil.getString("payment_filter_customer", null));
			dateSpan = SharedPreferenceUtil.getInt("payment_filter_date_span", 0);
			amountMin = SharedPreferenceUtil.getString("payment_filter_amount_min", null);
			amountMax = SharedPreferenceUtil.getString("payment_filter_amount_max", null);
			// Explicit dates are loaded only when no span is stored; each date is read only if its
			// key exists, so startDate or endDate may stay null.
			if (dateSpan == 0) {
				if (SharedPreferenceUtil.contains("payment_filter_date_start"))
					startDate = new Date(SharedPreferenceUtil.getLong("payment_filter_date_start", System.currentTimeMillis()));
				if (SharedPreferenceUtil.contains("payment_filter_date_end"))
					endDate = new Date(SharedPreferenceUtil.getLong("payment_filter_date_end", System.currentTimeMillis()));
			}
		}

		btnPaymentFilterClearCompany = view.findViewById(R.id.btnPaymentFilterClearCompany);
		btnPaymentFilterClearCompany.setOnClickListener(this);
		// setMethods later sets the visibility of this same layout from whether any payment method
		// rows exist.
		if (SystemPreference.enableMulitpleCompany) {
			view.findViewById(R.id.layoutPaymentMethods).setVisibility(View.GONE);
		}

		btnPaymentFilterClearMethods = view.findViewById(R.id.btnPaymentFilterClearMethods);
		btnPaymentFilterClearMethods.setOnClickListener(this);
		btnPaymentFilterClearCustomer = view.findViewById(R.id.btnPaymentFilterClearCustomer);
		btnPaymentFilterClearCustomer.setOnClickListener(this);
		btnPaymentFilterClearCustomerStatus = view.findViewById(R.id.btnPaymentFilterClearCustomerStatus);
		btnPaymentFilterClearCustomerStatus.setOnClickListener(this);
		btnPaymentFilterClearStatus = view.findViewById(R.id.btnPaymentFilterClearStatus);
		btnPaymentFilterClearStatus.setOnClickListener(this);
		// Hidden first, then shouldShowClearButton below sets its final visibility from the loaded
		// status.
		btnPaymentFilterClearStatus.setVisibility(View.GONE);
		btnPaymentFilterClearSentStatus = view.findViewById(R.id.btnPaymentFilterClearSendStatus);
		btnPaymentFilterClearSentStatus.setOnClickListener(this);
		btnPaymentFilterClearSalesRep = view.findViewById(R.id.btnPaymentFilterClearSalesRep);
		btnPaymentFilterClearSalesRep.setOnClickListener(this);
		btnPaymentFilterClearDates = view.findViewById(R.id.btnPaymentFilterClearDates);
		btnPaymentFilterClearDates.setOnClickListener(this);
		btnPaymentFilterClearAmount = view.findViewById(R.id.btnPaymentFilterClearAmount);
		btnPaymentFilterClearAmount.setOnClickListener(this);

		// Each clear button starts visible only when its criterion has a value.
		shouldShowClearButton(btnPaymentFilterClearCompany, selectedCompany);
		shouldShowClearButton(btnPaymentFilterClearCustomer, selectedCustomer);
		shouldShowClearButton(btnPaymentFilterClearCustomerStatus, selectedCustomerStatus);
		shouldShowClearButton(btnPaymentFilterClearStatus, selectedStatus);
		shouldShowClearButton(btnPaymentFilterClearSentStatus, selectedSentStatus);
		shouldShowClearButton(btnPaymentFilterClearSalesRep, selectedSalesRep);
		shouldShowClearButton(btnPaymentFilterClearMethods, selectedMethods);
		// The amount clear button covers both fields and shows if either bound has a value.
		if (TextUtils.isEmpty(amountMin) && TextUtils.isEmpty(amountMax))
			btnPaymentFilterClearAmount.setVisibility(View.GONE);
		else
			btnPaymentFilterClearAmount.setVisibility(View.VISIBLE);

		// updateDateButton sets the date clear button as well; the check below then sets it again,
		// showing it for any non-zero span or when both dates are present.
		initDates();
		if ((startDate != null && endDate != null) || dateSpan != 0)
			btnPaymentFilterClearDates.setVisibility(View.VISIBLE);
		else
			btnPaymentFilterClearDates.setVisibility(View.GONE);

		// Spinners are filled after the selections are loaded because each one pre-checks its rows
		// from the matching selection field.
		setStatus(view);
		// Customer status rows are those with link code 'CUST'; the list is stored in the field
		// before the spinner is built so its callback can use it.
		customerStatusList = CommonsDAO.getSpinnerValues("Status", "STAT_Description", "STAT_Status_ID", "STAT_Link_Code='CUST'", "STAT_Sort", null);
		setCustomerStatus(view, R.id.multiSpinnerCustomerStatus, R.id.layoutPaymentCustomerStatus, customerStatusList, SAVED_SELECTED_CUSTOMER_STATUS);
		setCompany(view);
		setMethods(view);
		setSalesRep(view);
		setSentStatus(view);
		setCustomer(view);

		// Amount fields are seeded from the loaded strings; from here on their text is what saving
		// reads.
		editAmountMin = view.findViewById(R.id.editPaymentAmountMin);
		editAmountMin.setText(amountMin);
		editAmountMax = view.findViewById(R.id.editPaymentAmountMax);
		editAmountMax.setText(amountMax);

		// Opens the date picker preloaded with either the current span or the current explicit
		// dates, never both; the result comes back in onActivityResult.
		view.findViewById(R.id.btnPaymentFilterDates).setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), DatePickerActivity.class);
			if (dateSpan > 0) {
				intent.putExtra("arg_date_span", dateSpan);
			} else {
				if (startDate != null)
					intent.putExtra("arg_start_date", startDate.getTime());
				if (endDate != null)
					intent.putExtra("arg_end_date", endDate.getTime());
			}
			// Always sent, alongside whichever date values are passed.
			intent.putExtra("arg_quick_date", true);
			startActivityForResult(intent, REQ_PICK_DATE_RANGE);

		});

		// Opens the customer list in select mode; the chosen customer returns as JSON in
		// onActivityResult.
		view.findViewById(R.id.btnPaymentFilterCustomer).setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), CustomerListActivity.class);
			intent.putExtra("is_select_mode", true);
			startActivityForResult(intent, CommonKey.ACTION_SELECT_CUSTOMER);
		});
	}

	/**
	 * Only RESULT_OK results change state; a cancelled picker leaves the current dates or customer
	 * untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_PICK_DATE_RANGE) {
			if (resultCode == Activity.RESULT_OK) {
				// A span result clears the explicit dates; otherwise the span is zeroed and each
				// missing date extra defaults to the current time.
				if (data.hasExtra("arg_date_span")) {
					dateSpan = data.getIntExtra("arg_date_span", 1);
					startDate = null;
					endDate = null;
				} else {
					dateSpan = 0;
					startDate = new Date(data.getLongExtra("arg_start_date", System.currentTimeMillis()));
					endDate = new Date(data.getLongExtra("arg_end_date", System.currentTimeMillis()));
				}
				updateDateButton();
			}
		} else if (requestCode == CommonKey.ACTION_SELECT_CUSTOMER) {
			if (getActivity() != null && resultCode == Activity.RESULT_OK) {
				// The extra holds the customer as a JSON string; a parse failure is printed and
				// leaves the previous selection.
				String strJSONCustomer = data.getExtras().getString("jsonCustomer");
				try {
					JSONObject customer = new JSONObject(strJSONCustomer);
					// optString yields an empty string when the ID key is missing, which
					// saveFilter treats as no customer filter.
					selectedCustomer = customer.optString("CUST_Customer_ID");
					updateCustomerButton(selectedCustomer, customer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each clear button empties its widget, resets the matching field and hides itself; nothing is
	 * persisted until apply.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnPaymentFilterClearCompany:
				MultiSpinner multiSpinner = view.findViewById(R.id.multiSpinnerPaymentMultiCompany);
				multiSpinner.clear();
				btnPaymentFilterClearCompany.setVisibility(View.GONE);
				selectedCompany = null;
				break;
			case R.id.btnPaymentFilterClearMethods:
				MultiSpinner multiSpinner1 = view.findViewById(R.id.multiSpinnerPaymentMethods);
				multiSpinner1.clear();
				btnPaymentFilterClearMethods.setVisibility(View.GONE);
				selectedMethods = null;
				break;
			case R.id.btnPaymentFilterClearCustomer:
				Button btnPaymentFilterCustomer = view.findViewById(R.id.btnPaymentFilterCustomer);
				btnPaymentFilterCustomer.setText(R.string.all_selected);
				// Set to an empty string rather than null; both count as empty for saving and
				// saved-state checks.
				selectedCustomer = "";
				btnPaymentFilterClearCustomer.setVisibility(View.GONE);
				break;
			case R.id.btnPaymentFilterClearCustomerStatus:
				MultiSpinner multiSpinner6 = view.findViewById(R.id.multiSpinnerCustomerStatus);
				multiSpinner6.clear();
				selectedCustomerStatus = null;
				btnPaymentFilterClearCustomerStatus.setVisibility(View.GONE);
				break;
			case R.id.btnPaymentFilterClearSalesRep:
				MultiSpinner multiSpinner3 = view.findViewById(R.id.multiSpinnerPaymentSalesReps);
				multiSpinner3.clear();
				btnPaymentFilterClearSalesRep.setVisibility(View.GONE);
				selectedSalesRep = null;
				break;
			// Resets span and both dates together so saveFilter removes all three date keys.
			case R.id.btnPaymentFilterClearDates:
				Button btnPaymentFilterDates = view.findViewById(R.id.btnPaymentFilterDates);
				btnPaymentFilterDates.setText(R.string.all_selected);
				btnPaymentFilterClearDates.setVisibility(View.GONE);
				startDate = null;
				endDate = null;
				dateSpan = 0;
				break;
			// Only the text is cleared; saving reads these EditTexts, so the amountMin and
			// amountMax fields need no reset.
			case R.id.btnPaymentFilterClearAmount:
				editAmountMin.setText("");
				editAmountMax.setText("");
				btnPaymentFilterClearAmount.setVisibility(View.GONE);
				break;
			case R.id.btnPaymentFilterClearSendStatus:
				MultiSpinner multiSpinner4 = view.findViewById(R.id.multiSpinnerPaymentSentStatus);
				multiSpinner4.clear();
				selectedSentStatus = null;
				btnPaymentFilterClearSentStatus.setVisibility(View.GONE);
				break;
			case R.id.btnPaymentFilterClearStatus:
				MultiSpinner multiSpinner5 = view.findViewById(R.id.multiSpinnerPaymentStatus);
				multiSpinner5.clear();
				selectedStatus = null;
				btnPaymentFilterClearStatus.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Stores only non-empty selections so onActivityCreated leaves absent ones unset.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A span and explicit dates can both be written here, but restoring reads the dates only
		// when no span key is present.
		if (dateSpan > 0)
			outState.putInt(SAVED_SELECTED_DATE_SPAN, dateSpan);
		if (startDate != null)
			outState.putLong(SAVED_SELECTED_START_DATE, startDate.getTime());
		if (endDate != null)
			outState.putLong(SAVED_SELECTED_END_DATE, endDate.getTime());
		if (selectedStatus != null && selectedStatus.length() > 0)
			outState.putString(SAVED_SELECTED_STATUS, selectedStatus);
		if (selectedCompany != null && selectedCompany.length() > 0)
			outState.putString(SAVED_SELECTED_COMPANY, selectedCompany);
		if (selectedSalesRep != null && selectedSalesRep.length() > 0)
			outState.putString(SAVED_SELECTED_SALES_REP, selectedSalesRep);
		if (selectedMethods != null && selectedMethods.length() > 0)
			outState.putString(SAVED_SELECTED_METHODS, selectedMethods);
		if (selectedSentStatus != null && selectedSentStatus.length() > 0)
			outState.putString(SAVED_SELECTED_SENT_STATUS, selectedSentStatus);

		// The amounts are always written, trimmed and possibly empty, taken from the EditTexts so
		// typed but unapplied values survive.
		outState.putString(SAVED_SELECTED_AMOUNT_MIN, editAmountMin.getText().toString().trim());
		outState.putString(SAVED_SELECTED_AMOUNT_MAX, editAmountMax.getText().toString().trim());

		if (selectedCustomerStatus != null && selectedCustomerStatus.length() > 0)
			outState.putString(SAVED_SELECTED_CUSTOMER_STATUS, selectedCustomerStatus);
		if (!TextUtils.isEmpty(selectedCustomer))
			outState.putString(SAVED_SELECTED_CUSTOMER, selectedCustomer);
	}

	/**
	 * Writes each criterion or removes its key so no stale value from an earlier apply remains,
	 * and sets the on flag when any criterion is present. Example: span 2 and status "[4]" store
	 * date_span 2, remove both date keys, store status "(4)" and set payment_filter_on true.
	 */
	private void saveFilter() {
		boolean isFilterOn = false;

		// A positive span removes the explicit date keys; explicit dates are stored only when both
		// are set.
		if (dateSpan > 0) {
			SharedPreferenceUtil.putValue("payment_filter_date_span", dateSpan);
			SharedPreferenceUtil.remove("payment_filter_date_start");
			SharedPreferenceUtil.remove("payment_filter_date_end");
			isFilterOn = true;
		} else {
			SharedPreferenceUtil.remove("payment_filter_date_span");
			if (startDate != null && endDate != null) {
				isFilterOn = true;
				SharedPreferenceUtil.putValue("payment_filter_date_start", startDate.getTime());
				SharedPreferenceUtil.putValue("payment_filter_date_end", endDate.getTime());
			} else {
				SharedPreferenceUtil.remove("payment_filter_date_start");
				SharedPreferenceUtil.remove("payment_filter_date_end");
			}
		}

		// List selections are stored in "(..)" form via getDBArrayString.
		if (!TextUtils.isEmpty(selectedStatus)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_status", getDBArrayString(selectedStatus));
		} else {
			SharedPreferenceUtil.remove("payment_filter_status");
		}

		if (!TextUtils.isEmpty(selectedCustomerStatus)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_customer_status", getDBArrayString(selectedCustomerStatus));
		} else {
			SharedPreferenceUtil.remove("payment_filter_customer_status");
		}

		if (!TextUtils.isEmpty(selectedCompany)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_company", getDBArrayString(selectedCompany));
		} else {
			SharedPreferenceUtil.remove("payment_filter_company");
		}

		if (!TextUtils.isEmpty(selectedSalesRep)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_sales_rep", getDBArrayString(selectedSalesRep));
		} else {
			SharedPreferenceUtil.remove("payment_filter_sales_rep");
		}

		if (!TextUtils.isEmpty(selectedMethods)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_method", getDBArrayString(selectedMethods));
		} else {
			SharedPreferenceUtil.remove("payment_filter_method");
		}

		if (!TextUtils.isEmpty(selectedSentStatus)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_sent_status", getDBArrayString(selectedSentStatus));
		} else {
			SharedPreferenceUtil.remove("payment_filter_sent_status");
		}

		// The customer is stored as its raw ID with no list conversion.
		if (!TextUtils.isEmpty(selectedCustomer)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_customer", selectedCustomer);
		} else {
			SharedPreferenceUtil.remove("payment_filter_customer");
		}

		// Amounts are saved as the trimmed text typed; no numeric check is done here.
		String tempAmount = editAmountMin.getText().toString().trim();
		if (!TextUtils.isEmpty(tempAmount)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_amount_min", tempAmount);
		} else {
			SharedPreferenceUtil.remove("payment_filter_amount_min");
		}
		tempAmount = editAmountMax.getText().toString().trim();
		if (!TextUtils.isEmpty(tempAmount)) {
			isFilterOn = true;
			SharedPreferenceUtil.putValue("payment_filter_amount_max", tempAmount);
		} else {
			SharedPreferenceUtil.remove("payment_filter_amount_max");
		}

		// The on flag is written even when false so readers can test one key.
		SharedPreferenceUtil.putValue("payment_filter_on", isFilterOn);
		SharedPreferenceUtil.save();
		// The listener runs after the commit so it reads the updated preferences.
		if (onFilterListener != null)
			onFilterListener.onFilter();
		dismiss();
	}

	/**
	 * Fills the company spinner from active companies ordered by name and pre-checks the stored
	 * selection.
	 */
	private void setCompany(View view) {
		final MultiSpinner spinner = view.findViewById(R.id.multiSpinnerPaymentMultiCompany);
		spinner.setTitle(R.string.payment_filter_company);
		// Each row is a map whose "label" key is shown and whose "value" key is the ID stored in
		// the selection.
		List<HashMap<String, String>> companyList = CommonsDAO.getSpinnerValues("Company", "COMP_Name", "COMP_ID", "COMP_Active=1", "COMP_Name", null);
		if (companyList.size() > 0) {
			boolean[] values = getSelectedArray(selectedCompany, companyList);

			view.findViewById(R.id.layoutPaymentMultiCompany).setVisibility(View.VISIBLE);
			List<String> strings = new ArrayList<>(companyList.size());
			for (int i = 0; i < companyList.size(); i++)
				strings.add(companyList.get(i).get("label"));

			// Every change rebuilds selectedCompany from the checked flags and refreshes its clear
			// button.
			spinner.setItems(strings, getString(R.string.all_selected), selected -> {
				selectedCompany = getSelectedString(selected, companyList);
				shouldShowClearButton(btnPaymentFilterClearCompany, selectedCompany);
			}, values);
		} else {
			// With no rows the section is hidden and the selection dropped, so saveFilter removes
			// the company key.
			view.findViewById(R.id.layoutPaymentMultiCompany).setVisibility(View.GONE);
			spinner.setAdapter(null);
			selectedCompany = null;
		}
	}

	/**
	 * Same pattern as setCompany for payment methods ordered by their sort column, with no active
	 * filter.
	 */
	private void setMethods(View view) {
		final MultiSpinner spinner = view.findViewById(R.id.multiSpinnerPaymentMethods);
		spinner.setTitle(R.string.payment_method);

		final List<HashMap<String, String>> methodList = CommonsDAO.getSpinnerValues("Payment_Methods", "PMET_Method_Name", "PMET_Method_ID", null, "PMET_Sort", null);
		if (methodList.size() > 0) {
			boolean[] values = getSelectedArray(selectedMethods, methodList);

			view.findViewById(R.id.layoutPaymentMethods).setVisibility(View.VISIBLE);
			List<String> strings = new ArrayList<>(methodList.size());
			for (int i = 0; i < methodList.size(); i++)
				strings.add(methodList.get(i).get("label"));

			spinner.setItems(strings, getString(R.string.all_selected), selected -> {
				selectedMethods = getSelectedString(selected, methodList);
				shouldShowClearButton(btnPaymentFilterClearMethods, selectedMethods);
			}, values);
		} else {
			view.findViewById(R.id.layoutPaymentMethods).setVisibility(View.GONE);
			spinner.setAdapter(null);
			selectedMethods = null;
		}
	}

	/**
	 * Same pattern as setCompany for active sales reps.
	 */
	private void setSalesRep(View view) {
		final MultiSpinner spinner = view.findViewById(R.id.multiSpinnerPaymentSalesReps);
		spinner.setTitle(R.string.sales_rep);
		List<HashMap<String, String>> salesRepList = CommonsDAO.getSpinnerValues("Sales_Rep", "CSR_Name", "CSR_ID", "CSR_Active=1", "CSR_Sort", null);
		if (salesRepList.size() > 0) {
			boolean[] values = getSelectedArray(selectedSalesRep, salesRepList);
			view.findViewById(R.id.layoutPaymentSalesReps).setVisibility(View.VISIBLE);
			List<String> strings = new ArrayList<>(salesRepList.size());
			for (int i = 0; i < salesRepList.size(); i++)
				strings.add(salesRepList.get(i).get("label"));

			spinner.setItems(strings, getString(R.string.all_selected), selected -> {
				selectedSalesRep = getSelectedString(selected, salesRepList);
				shouldShowClearButton(btnPaymentFilterClearSalesRep, selectedSalesRep);
			}, values);
		} else {
			view.findViewById(R.id.layoutPaymentSalesReps).setVisibility(View.GONE);
			spinner.setAdapter(null);
			selectedSalesRep = null;
		}
	}

	/**
	 * Shows the clear button only for a non-null, non-empty value.
	 */
	private void shouldShowClearButton(View btnClear, String value) {
		if (TextUtils.isEmpty(value))
			btnClear.setVisibility(View.GONE);
		else
			btnClear.setVisibility(View.VISIBLE);
	}

	/**
	 * Labels the customer button from the selected ID by looking up its details, or shows the
	 * all-selected text when no customer is chosen.
	 */
	private void setCustomer(View view) {
		String strCustomerID = selectedCustomer;
		shouldShowClearButton(btnPaymentFilterClearCustomer, strCustomerID);
		if (!TextUtils.isEmpty(strCustomerID)) {
			// If the lookup returns null, updateCustomerButton changes nothing, though the clear
			// button was already shown above.
			updateCustomerButton(strCustomerID, CustomerDAO.getCustomerDetail(strCustomerID, true));
		} else {
			Button btnJobSiteCustomer = view.findViewById(R.id.btnPaymentFilterCustomer);
			btnJobSiteCustomer.setText(R.string.all_selected);
		}
	}

	/**
	 * Builds the customer status spinner from the given list; the callback maps checked flags
	 * through the customerStatusList field, which is the list passed in from onActivityCreated.
	 */
	private void setCustomerStatus(final View view, int multiSpinnerId, int spinnetLayoutId, final List<HashMap<String, String>> list, final String savedStateKey) {
		final MultiSpinner spinner = view.findViewById(multiSpinnerId);
		spinner.setTitle(R.string.customer_status);
		// An empty list hides the section and drops the selection so the key is removed on apply.
		if (list.size() > 0) {
			boolean[] values = getSelectedArray(selectedCustomerStatus, list);
			view.findViewById(spinnetLayoutId).setVisibility(View.VISIBLE);
			List<String> strings = new ArrayList<>(list.size());
			for (int i = 0; i < list.size(); i++)
				strings.add(list.get(i).get("label"));

			spinner.setItems(strings, getString(R.string.all_selected), selected -> {
				selectedCustomerStatus = getSelectedString(selected, customerStatusList);
				shouldShowClearButton(btnPaymentFilterClearCustomerStatus, selectedCustomerStatus);
			}, values);
		} else {
			view.findViewById(spinnetLayoutId).setVisibility(View.GONE);
			spinner.setAdapter(null);
			selectedCustomerStatus = null;
		}
	}

	/**
	 * Sent status uses three fixed codes, S, N and E, paired in order with the first three labels
	 * of the string array, so that array needs at least three entries.
	 */
	private void setSentStatus(View view) {
		final MultiSpinner spinner = view.findViewById(R.id.multiSpinnerPaymentSentStatus);
		spinner.setTitle(R.string.send_status);

		String[] ss = getResources().getStringArray(R.array.quotation_status_entries);

		final String[] labels = new String[] { ss[0], ss[1], ss[2] };
		final String[] values = new String[] { "S", "N", "E" };
		final boolean[] selectedValues = new boolean[3];

		// The stored value is converted back to JSON and each code found checks its position;
		// "[\"S\",\"E\"]" gives {true,false,true}, and a parse error leaves all unchecked.
		String current = selectedSentStatus;
		if (!TextUtils.isEmpty(current))
			try {
				current = getJsonArrayString(current);
				JSONArray jsonArray = new JSONArray(current);

				for (int i = 0; i < jsonArray.length(); i++) {
					String label = jsonArray.optString(i);
					for (int j = 0; j < values.length; j++) {
						if (label.equals(values[j])) {
							selectedValues[j] = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		List<String> strings = new ArrayList<>(3);
		Collections.addAll(strings, labels);
		// The callback keeps the codes as strings, unlike the numeric IDs of the other spinners,
		// and stores null when none is checked.
		spinner.setItems(strings, getString(R.string.all_selected), selected -> {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < selected.length; i++)
				if (selected[i])
					jsonArray.put(values[i]);

			if (jsonArray.length() > 0)
				selectedSentStatus = jsonArray.toString();
			else
				selectedSentStatus = null;
			shouldShowClearButton(btnPaymentFilterClearSentStatus, selectedSentStatus);
		}, selectedValues);
	}

	/**
	 * Same pattern as setCompany for payment statuses, the status rows with link code 'PAYH'.
	 */
	private void setStatus(View view) {
		final MultiSpinner spinner = view.findViewById(R.id.multiSpinnerPaymentStatus);
		spinner.setTitle(R.string.status);
		List<HashMap<String, String>> list = CommonsDAO.getSpinnerValues("Status", "STAT_Description", "STAT_Status_ID", "STAT_Link_Code='PAYH'", "STAT_Sort", null);
		if (list.size() > 0) {
			boolean[] values = getSelectedArray(selectedStatus, list);
			view.findViewById(R.id.layoutPaymentStatus).setVisibility(View.VISIBLE);
			List<String> strings = new ArrayList<>(list.size());
			for (int i = 0; i < list.size(); i++)
				strings.add(list.get(i).get("label"));

			spinner.setItems(strings, getString(R.string.all_selected), selected -> {
				selectedStatus = getSelectedString(selected, list);
				shouldShowClearButton(btnPaymentFilterClearStatus, selectedStatus);
			}, values);
		} else {
			view.findViewById(R.id.layoutPaymentStatus).setVisibility(View.GONE);
			spinner.setAdapter(null);
			selectedStatus = null;
		}
	}

	/**
	 * Shows the clear button and labels the customer button; a null customer leaves both
	 * unchanged.
	 */
	private void updateCustomerButton(String customerId, JSONObject customer) {
		if (customer != null) {
			btnPaymentFilterClearCustomer.setVisibility(View.VISIBLE);
			Button btnPaymentFilterCustomer = view.findViewById(R.id.btnPaymentFilterCustomer);
			// With both name parts empty the joined string is a single space, which trims to empty
			// and falls back to the company name.
			String name = customer.optString("CUST_First_Name") + " " + customer.optString("CUST_Last_Name");
			if (name.trim().length() == 0)
				name = customer.optString("CUST_Company");
			btnPaymentFilterCustomer.setText(name);
		}
	}

	/**
	 * Labels the date button and sets the date clear button's visibility from the span or both
	 * dates, in that order of preference.
	 */
	private void updateDateButton() {
		Button btnPaymentFilterDates = view.findViewById(R.id.btnPaymentFilterDates);
		if (dateSpan > 0) {
			String[] labels = getResources().getStringArray(R.array.job_date_spans);
			btnPaymentFilterClearDates.setVisibility(View.VISIBLE);
			// Spans are one-based, so span 1 shows the first label; a span past the array's length
			// would throw.
			btnPaymentFilterDates.setText(labels[dateSpan - 1]);
		} else if (startDate != null && endDate != null) {
			btnPaymentFilterClearDates.setVisibility(View.VISIBLE);
			// Both dates are required; a single date falls through to the all-selected text.
			btnPaymentFilterDates.setText(dateFormat.format(startDate) + " - " + dateFormat.format(endDate));
		} else {
			btnPaymentFilterDates.setText(R.string.all_selected);
			btnPaymentFilterClearDates.setVisibility(View.GONE);
		}
	}
}
