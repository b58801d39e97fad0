/*
 * Collects invoice search criteria from a form, sends them to the server on a network thread,
 * stores the matching headers on a disk thread, and opens the invoice list in search mode once the
 * result is posted back. onCreate reads the trans_type and optional jsonCustomer extras, fills and
 * locks the name field for a passed customer, and adds the company and sales-rep spinners only
 * when configured. doSearch reads those widgets and picks between a customer-id search and a name
 * search. The date is sent only while its checkbox is ticked; the date button only edits
 * invoiceDate. A LiveData observer bound to the activity carries the response back to the main
 * thread.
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
import com.bridenor.android.dao.InvoiceDAO;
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

/**
 * Server search of invoices, estimates or credits ("si"); the results are stored in
 * Cached_Invoice_Header and shown by InvoiceListActivityNew in search mode. Twin of
 * PaymentSearchActivity.
 */
public class InvoiceSearchActivity extends BridenorBaseActivity implements View.OnClickListener {

	private EditText editName;
	private EditText editInvoiceNo;
	private EditText editPONumber;
	private EditText editAmount;
	private EditText editNote;

	/**
	 * Both spinners stay null unless onCreate shows them; doSearch then sends "0", the same value
	 * as the "All" entry.
	 */
	private Spinner spinnerSalesRep;
	private Spinner spinnerCompany;
	/**
	 * Set only when the jsonCustomer extra parses; otherwise null, and custName stays null too.
	 */
	private JSONObject customerJSON;
	/**
	 * The name shown locked in editName; doSearch compares the typed name to it to choose a
	 * customer-id search.
	 */
	private String custName;
	private String transType;

	private CheckBox checkSelectDate;
	private Button btnSelectDate;
	/**
	 * Starts as today; it is sent only when checkSelectDate is ticked.
	 */
	private Calendar invoiceDate;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackButton(true);
		View view = setActivityLayout(R.layout.activity_invoice_search);

		editName = view.findViewById(R.id.editName);
		editInvoiceNo = view.findViewById(R.id.editInvoiceNo);
		editPONumber = view.findViewById(R.id.editPONumber);
		editAmount = view.findViewById(R.id.editAmount);
		editNote = view.findViewById(R.id.editNote);
		checkSelectDate = view.findViewById(R.id.checkSelectDate);
		// btnSelectDate is assigned further down in onCreate, but this listener only runs on a
		// click, after onCreate has finished.
		checkSelectDate.setOnClickListener(v -> btnSelectDate.setEnabled(checkSelectDate.isChecked()));

		Bundle extras = getIntent().getExtras();
		transType = extras.getString("trans_type");
		((TextView) view.findViewById(R.id.tvTitle)).setText(getString(R.string.search_for,
				CommonsDAO.postfixTransType(this, transType, "")));
		String jsonCustomer = extras.getString("jsonCustomer");
		if (!TextUtils.isEmpty(jsonCustomer)) {
			try {
				ImageButton imgClear = view.findViewById(R.id.imgClear);
				imgClear.setVisibility(View.VISIBLE);
				// Clearing unlocks the field, so any name typed afterwards no longer equals
				// custName and doSearch searches by name.
				imgClear.setOnClickListener(v -> {
					editName.setText("");
					editName.setEnabled(true);
					imgClear.setVisibility(View.GONE);
					editName.requestFocus();
				});
				customerJSON = new JSONObject(jsonCustomer);
				// First and last names joined and trimmed; e.g. "" and "Smith" give "Smith", and
				// when both are empty the company name is used instead.
				custName = (customerJSON.optString("CUST_First_Name") + " " + customerJSON.optString("CUST_Last_Name")).trim();
				if (custName.length() == 0) custName = customerJSON.optString("CUST_Company");
				editName.setText(custName);
				editName.setEnabled(false);
				editInvoiceNo.requestFocus();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setTitle(CommonsDAO.prefixTransType(this, transType, "Search"));

		btnSelectDate = view.findViewById(R.id.btnSelectDate);
		btnSelectDate.setOnClickListener(this);
		// Stays disabled until the checkbox enables it, so the date is only editable while it will
		// be sent.
		btnSelectDate.setEnabled(false);
		invoiceDate = Calendar.getInstance();
		btnSelectDate.setText(DateUtils.displayDateFormat.format(invoiceDate.getTime()));

		// Shared "All" entry with value "0", matching what doSearch sends for a hidden spinner.
		HashMap<String, String> defaultMap = new HashMap<>();
		defaultMap.put("label", getString(R.string.STR_ALL));
		defaultMap.put("value", "0");
		String[] from = {"label"};
		int[] to = {R.id.tvValue};
		// The company spinner is only offered when there is more than one company.
		if (CompanyDAO.getCount() > 1) {
			List<HashMap<String, String>> companies = CommonsDAO
					.getSpinnerValues("Company", "COMP_Name", "COMP_ID", "COMP_Active=1", "COMP_Name", defaultMap);
			spinnerCompany = view.findViewById(R.id.spinCompany);
			spinnerCompany.setAdapter(new SimpleAdapter(this, companies, R.layout.row_spin_simple, from, to));
			spinnerCompany.setVisibility(View.VISIBLE);
			view.findViewById(R.id.tvCompanyTitle).setVisibility(View.VISIBLE);
		}
		if (SystemPreference.allowSearchCSR_Inv) {
			List<HashMap<String, String>> salesReps = CommonsDAO.getSpinnerValues("Sales_Rep", "CSR_Name", "CSR_ID", "CSR_Active=1", "CSR_Sort", defaultMap);
			spinnerSalesRep = view.findViewById(R.id.spinSaleRep);
			spinnerSalesRep.setAdapter(new SimpleAdapter(this, salesReps, R.layout.row_spin_simple, from, to));
			spinnerSalesRep.setVisibility(View.VISIBLE);
			view.findViewById(R.id.tvSalesRepTitle).setVisibility(View.VISIBLE);
		}
	}

	@Override public void onClick(View view) {
		if (view.getId() == R.id.btnSelectDate) {
			showDatePicker((datePicker, year, monthOfYear, dayOfMonth) -> {
				invoiceDate.set(year, monthOfYear, dayOfMonth);
				btnSelectDate.setText(DateUtils.displayDateFormat.format(invoiceDate.getTime()));
			}, invoiceDate);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.STR_SEARCH)).setIcon(R.drawable.baseline_search_white_18).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			// The progress shown here is hidden by doSearch's observer on completion, or by its
			// catch block.
			showProgress(null, getString(R.string.performing_search), true);
			doSearch();
		}
		return super.onOptionsItemSelected(item);
	}

	public void doSearch() {
		// Keeps the activity from being recreated by rotation while the request runs, since the
		// observer is bound to this instance and to a local LiveData.
		lockOrientation(true);
		try {
			String name = editName.getText().toString().trim();
			JSONObject json = new JSONObject().put("trans_t", transType)
					.put("inv_no", editInvoiceNo.getText().toString().trim())
					.put("po_no", editPONumber.getText().toString().trim())
					.put("date", checkSelectDate.isChecked() ? DateUtils.apiDateFormat.format(invoiceDate.getTime()) : "")
					.put("amt", editAmount.getText().toString().trim())
					.put("note", editNote.getText().toString().trim())
					.put("csr", spinnerSalesRep == null ? "0" : CommonsDAO.getSpinnerValue(spinnerSalesRep))
					.put("comp", spinnerCompany == null ? "0" : CommonsDAO.getSpinnerValue(spinnerCompany));
			// The locked, prefilled name searches by customer id; typed text searches by name.
			if (name.equals(this.custName)) {
				json.put("cust_id", customerJSON.optString("CUST_Customer_ID"));
			} else {
				// With no customer passed, custName is null, so the equals check above is false
				// and the typed name is always used.
				json.put("name", name);
			}

			// Observed with this activity as lifecycle owner, so the callback runs on the main
			// thread; the disk thread delivers with postValue.
			MutableLiveData<Response> result = new MutableLiveData<>();
			result.observe(this, response -> {
				hideProgress();
				if (response != null && response.getCode() == 200) {
					Intent i = new Intent(this, InvoiceListActivityNew.class);
					i.putExtra("trans_type", transType);
					i.putExtra("arg_search_mode", true);
					startActivity(i);
				} else {
					CommonUtils.showServerError(this, response);
				}
			});
			// Network call first, then the database write on the disk executor, so the list finds
			// the stored rows when it opens.
			AppExecutors.getInstance().networkIO().execute(() -> {
				Response searchResponse = StreetInvoiceAPI.searchInvoices(json);
				AppExecutors.getInstance().diskIO().execute(() -> {
					if (searchResponse.getCode() == 200) {
						// The old cached search results are cleared first, so the table holds only
						// this search; on a non-200 reply the previous cache is left as it was.
						InvoiceDAO.clearSearchedInvoices();
						InvoiceDAO.saveSearchedInvoices(searchResponse.getData().optJSONArray("inv_h"));
					}
					// Posted for success and failure alike, so the progress is hidden and an error
					// is shown when needed.
					result.postValue(searchResponse);
				});
			});
		} catch (Exception e) {
			// A JSONException while building the request ends here; no request is sent and the
			// progress is hidden.
			e.printStackTrace();
			hideProgress();
		}
	}

	@Override public boolean onBackButtonClick() {
		return true;
	}
}
