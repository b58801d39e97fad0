/*
 * Collects payment search criteria for one transaction type, optionally preset to a customer
 * passed in as JSON, then sends them to the server and opens the result list. onCreate builds the
 * form and its dropdowns. The search menu item calls doSearch, which runs the request on the
 * network executor and stores any matches on the disk executor. It then posts the response to a
 * LiveData observed on the main thread. The date filter is sent only while its checkbox is ticked,
 * and onDateCheck keeps the date button enabled in step with that checkbox.
 */
package com.bridenor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CompanyDAO;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.DateUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSearchActivity extends BridenorBaseActivity implements View.OnClickListener {

	private EditText editName;
	private EditText editPaymentNo;
	private EditText editAmount;
	private EditText editRefNo;
	private EditText editNote;
	private EditText editInvoiceNo;

	private Spinner spinnerSalesRep;
	private Spinner spinnerCompany;
	private Spinner spinnerPaymentMethod;
	/**
	 * Set only when a customer was passed in; doSearch compares the name field against custName to
	 * choose between searching by that customer's id or by typed name.
	 */
	private JSONObject customerJSON;
	private String custName;
	private String transType;

	private CheckBox checkSelectDate;
	private Button btnSelectDate;
	private Calendar paymentDate;

	@Override public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		showBackButton(true);
		View view = setActivityLayout(R.layout.activity_payment_search);

		editName = view.findViewById(R.id.editName);
		editPaymentNo = view.findViewById(R.id.editPaymentNo);
		editAmount = view.findViewById(R.id.editAmount);
		editRefNo = view.findViewById(R.id.editRefNo);
		editNote = view.findViewById(R.id.editNote);
		editInvoiceNo = view.findViewById(R.id.editInvoiceNo);
		checkSelectDate = view.findViewById(R.id.checkSelectDate);

		Bundle extras = getIntent().getExtras();
		// The launching intent is expected to carry extras holding trans_type and, optionally,
		// jsonCustomer.
		transType = extras.getString("trans_type");

		String transTypeLabel = CommonsDAO.postfixTransType(this, transType, "");
		((TextView) view.findViewById(R.id.tvTitle)).setText(getString(R.string.search_for, transTypeLabel));
		String jsonCustomer = extras.getString("jsonCustomer");
		if (!TextUtils.isEmpty(jsonCustomer)) {
			try {
				// The clear button appears only for a preset customer; clearing empties and
				// re-enables the name field, so doSearch then sends the typed name instead of the
				// customer id.
				ImageButton imgClear = findViewById(R.id.imgClear);
				imgClear.setVisibility(View.VISIBLE);
				imgClear.setOnClickListener(v -> {
					editName.setText("");
					editName.setEnabled(true);
					imgClear.setVisibility(View.GONE);
					editName.requestFocus();
				});
				customerJSON = new JSONObject(jsonCustomer);
				// First and last name are joined with a space and trimmed, so two empty parts give
				// "" and the company name is used instead.
				custName = customerJSON.optString("CUST_First_Name") + " " + customerJSON.optString("CUST_Last_Name");
				custName = custName.trim();
				if (custName.length() == 0) custName = customerJSON.optString("CUST_Company");
				editName.setText(custName);
				editName.setEnabled(false);
				editPaymentNo.requestFocus();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setTitle(CommonsDAO.prefixTransType(this, transType, "Search"));

		btnSelectDate = view.findViewById(R.id.btnSelectPaymentDate);
		btnSelectDate.setOnClickListener(this);
		// Stays disabled until the date checkbox is ticked; see onDateCheck.
		btnSelectDate.setEnabled(false);

		paymentDate = Calendar.getInstance();
		setDateText(btnSelectDate);

		SimpleAdapter adapter;
		// Describes an All choice with value "0" and is handed to each dropdown's list builder.
		HashMap<String, String> defaultMap = new HashMap<>();
		defaultMap.put("label", getString(R.string.STR_ALL));
		defaultMap.put("value", "0");
		String[] from = {"label"};
		int[] to = {R.id.tvValue};
		// Company Dropdown
		if (CompanyDAO.getCount() > 1) {
			List<HashMap<String, String>> companies = CommonsDAO
					.getSpinnerValues("Company", "COMP_Name", "COMP_ID", "COMP_Active=1", "COMP_Name", defaultMap);
			spinnerCompany = view.findViewById(R.id.spinCompany);
			adapter = new SimpleAdapter(this, companies, R.layout.row_spin_simple, from, to);
			spinnerCompany.setAdapter(adapter);
			spinnerCompany.setVisibility(View.VISIBLE);
			view.findViewById(R.id.tvCompanyTitle).setVisibility(View.VISIBLE);
		}
		// Payment Method Dropdown
		defaultMap.put("type", "");
		// defaultMap gains an empty "type" before this point because the payment method row binds
		// "type" to tvImage; the same map is then reused for sales reps.
		spinnerPaymentMethod = view.findViewById(R.id.spinPaymentMethod);
		adapter = new SimpleAdapter(this, PaymentDAO.getPaymentMethods(defaultMap, false), R.layout.row_spin_payment_method, new String[] {"label", "type"}, new int[] {R.id.tvValue, R.id.tvImage});
		spinnerPaymentMethod.setAdapter(adapter);
		// Sales Rep Dropdown
		if (SystemPreference.allowSearchCSR_Pay) {
			List<HashMap<String, String>> salesReps = CommonsDAO.getSpinnerValues("Sales_Rep", "CSR_Name", "CSR_ID", "CSR_Active=1", "CSR_Sort", defaultMap);
			spinnerSalesRep = view.findViewById(R.id.spinSaleRep);
			adapter = new SimpleAdapter(this, salesReps, R.layout.row_spin_simple, from, to);
			spinnerSalesRep.setAdapter(adapter);
			spinnerSalesRep.setVisibility(View.VISIBLE);
			findViewById(R.id.tvSalesRepTitle).setVisibility(View.VISIBLE);
		}
	}

	@Override public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btnSelectPaymentDate:
			showDatePicker((datePicker, year, monthOfYear, dayOfMonth) -> {
				// Only the date fields change; the time of day is kept from when paymentDate was
				// created.
				paymentDate.set(Calendar.YEAR, year);
				paymentDate.set(Calendar.MONTH, monthOfYear);
				paymentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				setDateText(btnSelectDate);
			}, paymentDate);
			break;
		}
	}

	private void setDateText(Button btn) {

		btn.setText(DateUtils.displayDateFormat.format(paymentDate.getTime()));
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 0 is the id that onOptionsItemSelected handles.
		menu.add(0, 0, 0, getString(R.string.STR_SEARCH)).setIcon(R.drawable.baseline_search_white_18).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 0:
			// The progress dialog is hidden by the observer in doSearch once a response arrives.
			showProgress(null, getString(R.string.performing_search), true);
			doSearch();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void doSearch() {
		lockOrientation(true);

		try {
			String custName = editName.getText().toString().trim();
			String company = "";
			if (spinnerCompany != null) {
				company = CommonsDAO.getSpinnerValue(spinnerCompany);
			} else {
				List<HashMap<String, String>> companies = CommonsDAO
						.getSpinnerValues("Company", "COMP_Name", "COMP_ID", "COMP_Active=1", "COMP_Name", null);
				// With no company dropdown, the first company's value is used only when more than
				// one active company exists; with one or none, comp is sent as "".
				if (companies.size() > 1) company = companies.get(0).get("value");
			}

			JSONObject json = new JSONObject().put("trans_t", transType)
					.put("pay_no", editPaymentNo.getText().toString().trim())
					.put("date", checkSelectDate.isChecked() ? DateUtils.apiDateFormat.format(paymentDate.getTime()) : "")
					.put("amt", editAmount.getText().toString().trim())
					.put("method", CommonsDAO.getSpinnerValue(spinnerPaymentMethod))
					.put("ref_no", editRefNo.getText().toString().trim())
					.put("note", editNote.getText().toString().trim())
					.put("inv_no", editInvoiceNo.getText().toString().trim())
					.put("csr", (spinnerSalesRep == null) ? "0" : CommonsDAO.getSpinnerValue(spinnerSalesRep)).put("comp", company);

			// Searches by customer id only while the field still holds the preset name; an edited
			// field, or no preset customer (this.custName null), sends the typed name.
			if (custName.equals(this.custName)) {
				json.put("cust_id", customerJSON.optString("CUST_Customer_ID"));
			} else {
				json.put("name", custName);
			}

			MutableLiveData<Response> result = new MutableLiveData<>();
			// Observing with the activity as owner delivers the response on the main thread; any
			// non-200 or null response shows a server error, and progress is hidden in both cases.
			result.observe(this, response -> {
				if (response != null && response.getCode() == 200) {
					Intent i = new Intent(this, PaymentListActivityNew.class);
					i.putExtra("trans_type", transType);
					i.putExtra("arg_search_mode", true);
					startActivity(i);
				} else {
					CommonUtils.showServerError(this, response);
				}
				hideProgress();
			});
			AppExecutors.getInstance().networkIO().execute(() -> {
				Response searchResponse = StreetInvoiceAPI.searchPayments(json);
				AppExecutors.getInstance().diskIO().execute(() -> {
					// Old search results are cleared and replaced only on success, and postValue
					// runs after saving so the list activity reads the new rows.
					if (searchResponse.getCode() == 200) {
						PaymentDAO.clearSearchedPayments();
						PaymentDAO.saveSearchedPayments(searchResponse.getData().optJSONArray("payh"));
					}
					result.postValue(searchResponse);
				});
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDateCheck(View v) {

		// Keeps the date button enabled exactly when doSearch will include the date.
		btnSelectDate.setEnabled(checkSelectDate.isChecked());
	}

	@Override public boolean onBackButtonClick() {
		// Always reports the back click as handled.
		return true;
	}
}
