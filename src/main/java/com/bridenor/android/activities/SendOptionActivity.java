/*
 * Lets the user choose how a customer receives a transaction or a statement: by email, fax or
 * mail. onCreate reads the intent extras and fills the checkboxes, the fax field and an email
 * spinner from the customer JSON. The STATEMENT flag switches the screen between statement mode,
 * which adds a date button, and transaction mode, whose title comes from the type code. doSave
 * writes the choices back into customerJson and may save and queue a customer update. It then
 * either returns the JSON to the caller or calls sendStatement, which queues the statement or runs
 * PrintStatementTask. That task's base64 PDF is written to a file by ConvertBase64ToFile and
 * opened in onDownload.
 */
package com.bridenor.android.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.PrintFormatsDAO;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.fragments.SelectPrintFormatFragment;
import com.bridenor.android.http.ConvertBase64ToFile;
import com.bridenor.android.http.HttpBlockingPostRequest;
import com.bridenor.android.sync.QueueDispatcher;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the date button and receives the written PDF file through the
 * ConvertBase64ToFile callback.
 */
public class SendOptionActivity extends BridenorBaseActivity implements View.OnClickListener, ConvertBase64ToFile.Callback {
	public static final String ARG_TRANS_TYPE = "arg_trans_type";
	public static final String STATEMENT = "statement";
	/**
	 * These menu item IDs are also passed as the action to doSave and sendStatement, where they
	 * separate a plain send from print or print preview.
	 */
	private static final int ID_ACTION_SAVE = 10;
	private static final int ID_ACTION_PRINT_PREVIEW = 19;
	private static final int ID_ACTION_PRINT = 18;

	/**
	 * Working copy parsed from the "jsonCustomer" extra; doSave writes the user's choices into it,
	 * and the result is returned to the caller or read by sendStatement. It stays null if parsing
	 * throws.
	 */
	private JSONObject customerJson;
	private CheckBox cbFax, cbMail, cbEmail;
	private CheckBox cbSavePreference;
	private EditText editOtherEmail, editFax;
	private Spinner spinnerEmail;
	/**
	 * Set once in onCreate; it chooses the title, the date row, the menu items, and whether doSave
	 * sends a statement or returns a result.
	 */
	private boolean isStatement;
	private Button buttonDate;
	/**
	 * Only set in transaction mode; doSave replaces null with "" before using it in the dialog
	 * strings.
	 */
	private String transType;
	/**
	 * Only created in statement mode; the date picker listener updates it in place.
	 */
	private Calendar date;
	/**
	 * Set from the first "STM" print format just before a print or preview save.
	 */
	private String printFormatID;
	private String pdfFilePath;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackButton(true);
		View activityLayout = setActivityLayout(R.layout.activity_send_option);
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras; getExtras returning null would make this call throw.
		isStatement = extras.getBoolean(STATEMENT, false);
		if (isStatement) {
			setTitle(R.string.statement);
			buttonDate = findViewById(R.id.button_date);
			date = Calendar.getInstance();
			buttonDate.setText(DateUtils.displayDateFormat.format(date.getTime()));
			buttonDate.setOnClickListener(this);
		} else {
			String typeCode = extras.getString(ARG_TRANS_TYPE);
			// Codes "P" and "R" both get the payment title; any other code is resolved through
			// CommonsDAO.
			if ("P".equals(typeCode) || "R".equals(typeCode)) {
				transType = getString(R.string.payment);
			} else {
				transType = CommonsDAO.getValueByType(this, typeCode);
			}
			setTitle(getString(R.string.str_sendno, transType));
			findViewById(R.id.layoutStatementDate).setVisibility(View.GONE);
		}

		String strJsonCustomer = extras.getString("jsonCustomer");

		try {
			// A missing extra gives an empty object, so every opt* read below yields an empty
			// string instead of throwing.
			if (strJsonCustomer == null) customerJson = new JSONObject();
			else customerJson = new JSONObject(strJsonCustomer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		spinnerEmail = activityLayout.findViewById(R.id.spinnerEmail);
		editOtherEmail = activityLayout.findViewById(R.id.edit_other_email);
		cbFax = activityLayout.findViewById(R.id.cbFax);
		cbMail = activityLayout.findViewById(R.id.cbMail);
		cbEmail = activityLayout.findViewById(R.id.cbEmail);
		editFax = activityLayout.findViewById(R.id.edit_fax);
		EditText editMail = activityLayout.findViewById(R.id.edit_mail);
		cbSavePreference = activityLayout.findViewById(R.id.cbSavePreference);
		cbFax.setChecked(CommonsDAO.toBoolean(customerJson.optString("CUST_Send_Fax")));
		cbMail.setChecked(CommonsDAO.toBoolean(customerJson.optString("CUST_Send_Mail")));
		cbEmail.setChecked(CommonsDAO.toBoolean(customerJson.optString("CUST_Send_Email")));
		editFax.setText(customerJson.optString("CUST_Send_Fax_No"));

		String email1 = customerJson.optString("CUST_Email1");
		String email2 = customerJson.optString("CUST_Email2");

		// Holds up to two customer addresses plus the OTHER_EMAIL entry, hence a capacity of 3.
		List<String> emailAddressList = new ArrayList<>(3);

		if (email1.length() > 0) emailAddressList.add(email1);
		if (email2.length() > 0) emailAddressList.add(email2);

		// The loop stops at the index of the stored send address; with no match it ends at the
		// list size, which becomes the index of OTHER_EMAIL once that is appended. Example: Email1
		// "a@x", Email2 "b@x", stored "c@x" gives selection 2, the "other" entry.
		int selection = 0;
		for (; selection < emailAddressList.size(); selection++) {
			if (emailAddressList.get(selection).equals(customerJson.optString("CUST_Send_Email_Address"))) {
				break;
			}
		}
		// With no stored send address, the first of the customer's own is chosen, as CustomerAddEditActivity does.
		if (customerJson.optString("CUST_Send_Email_Address").isEmpty()) selection = 0;
		emailAddressList.add(CustomerAddEditActivity.OTHER_EMAIL);

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, emailAddressList);

		spinnerEmail.setAdapter(arrayAdapter);
		spinnerEmail.setSelection(selection);

		// Selecting the last entry means the stored address is not one of the customer's own, so
		// it is shown in the free-text field.
		if (selection == emailAddressList.size() - 1) {
			editOtherEmail.setText(customerJson.optString("CUST_Send_Email_Address"));
		}

		editOtherEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		spinnerEmail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The last entry is OTHER_EMAIL, which needs the free-text field; any other choice
				// hides it.
				if (emailAddressList.size() - 1 == i) {
					editOtherEmail.setVisibility(View.VISIBLE);
					editOtherEmail.requestFocus();
				} else {
					editOtherEmail.setVisibility(View.GONE);
				}
				// Picking any address also ticks the email checkbox.
				if (!cbEmail.isChecked()) cbEmail.setChecked(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	@Override
	public void onClick(View view) {
		// Only the date button registers this listener, and it exists only in statement mode.
		switch (view.getId()) {
			case R.id.button_date:
				showDatePicker(statementDateListener, date);
				break;
		}
	}

	/**
	 * The chosen day is written into the shared date, so a later sendStatement uses it;
	 * monthOfYear is zero-based, as Calendar.MONTH expects.
	 */
	DatePickerDialog.OnDateSetListener statementDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			date.set(Calendar.YEAR, year);
			date.set(Calendar.MONTH, monthOfYear);
			date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			buttonDate.setText(DateUtils.displayDateFormat.format(date.getTime()));
		}
	};

	/**
	 * Fax needs a non-blank number when ticked. A typed "other" email must be non-blank, and each
	 * comma-separated entry is checked with StringUtil.validateEmail, with empty entries skipped.
	 * Every failing field gets an error, and the method returns false if any failed.
	 */
	public boolean validateData() {

		boolean isValidated = true;

		if (cbFax.isChecked() && editFax.getText().toString().trim().length() == 0) {
			editFax.setError(getString(R.string.mandatory));
			editFax.requestFocus();
			isValidated = false;
		}

		if (cbEmail.isChecked() && spinnerEmail.getSelectedItem().toString().equals(CustomerAddEditActivity.OTHER_EMAIL)) {

			String emailString = editOtherEmail.getText().toString().trim();

			if (emailString.length() == 0) {
				editOtherEmail.setError(getString(R.string.mandatory));
				editOtherEmail.requestFocus();
				isValidated = false;
			} else {
				String[] emails = emailString.split(",");

				for (String an : emails) {
					if (!TextUtils.isEmpty(an)) {
						an = an.trim();
						if (an.length() > 0 && !StringUtil.validateEmail(an)) {
							editOtherEmail.setError(getString(R.string.invalid_email));
							editOtherEmail.requestFocus();
							isValidated = false;
						}
					}
				}
			}
		}

		return isValidated;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The send item always shows; statement mode gets a send icon plus an overflow submenu
		// holding print preview and print.
		MenuItem saveMenu = menu.add(0, ID_ACTION_SAVE, 0, getString(isStatement ? R.string.send_statement : R.string.send));
		MenuItemCompat.setShowAsAction(saveMenu.setIcon(isStatement ? R.drawable.ic_send_white_24px : R.drawable.tick), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

		if (isStatement) {

			SubMenu subMenu = menu.addSubMenu(0, 0, 0, "").setIcon(R.drawable.ic_more_vert_white_24dp);

			MenuItemCompat.setShowAsAction(subMenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

			subMenu.add(0, ID_ACTION_PRINT_PREVIEW, 0, getString(R.string.print_preview)).setIcon(R.drawable.ic_print_blue_24dp);
			subMenu.add(0, ID_ACTION_PRINT, 0, getString(R.string.print_statement)).setIcon(R.drawable.ic_print_black_24dp);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case ID_ACTION_SAVE:
				doSave(ID_ACTION_SAVE);
				break;
			case ID_ACTION_PRINT:
			case ID_ACTION_PRINT_PREVIEW:

				// When the plan flag is off, an upgrade screen is shown with a message matching
				// the chosen item instead of printing.
				if (!SystemPreference.enablePrint) {
					int message = 0;
					if (item.getItemId() == ID_ACTION_PRINT) message = R.string.your_plan_does_not_support_print_statement;
					else if (item.getItemId() == ID_ACTION_PRINT_PREVIEW) message = R.string.your_plan_does_not_support_print_preview_statement;

					CommonsDAO.showUpgradeScreen(this, message);
				} else {
					// A PDF path that is already set is reopened while isDirty() is false;
					// otherwise a new PDF is requested.
					if (!TextUtils.isEmpty(pdfFilePath) && !isDirty()) {
						openPDFToPreview(pdfFilePath, getString(R.string.statement));
					} else {
						List<HashMap<String, String>> statementFormats = PrintFormatsDAO.getPrintForamts("STM");
						//Use the first statement format if any is available, otherwise ask to select
						if (statementFormats.size() >= 1) {
							printFormatID = statementFormats.get(0).get("_id");
							doSave(item.getItemId());
						} else {
							askToSelectPrintFormat(item.getItemId());
						}
					}
				}
				break;
		}
		// The super result is returned even for handled items, so the base class also sees them.
		return super.onOptionsItemSelected(item);
	}

	private void askToSelectPrintFormat(int action) {
		SelectPrintFormatFragment.newInstance("INVH", action).show(getSupportFragmentManager(), SelectPrintFormatFragment.TAG);
	}

	/**
	 * Only a plain save checks that a send mode is ticked and runs validateData; print and preview
	 * skip both. In transaction mode with no mode ticked, a dialog is shown and nothing is
	 * changed.
	 */
	public void doSave(int action) {

		if (action == ID_ACTION_SAVE) {
			if (!isStatement && (!cbEmail.isChecked() && !cbMail.isChecked() && !cbFax.isChecked()))  //If not statement and no mode is selected
			{
				if (transType == null) transType = "";

				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.title_no_send_mode, transType))
						.setMessage(getString(R.string.please_setect_either_mode_to_send, transType.toLowerCase()))
						.setPositiveButton("OK", (d, w) -> {})
						.show();

				return;
			}

			if (!validateData()) return;
		}

		// The on-screen choices are copied into customerJson first, so the saved customer, the
		// returned result and the statement request all use them.
		try {
			customerJson.put("CUST_Send_Email", CommonsDAO.toString(cbEmail.isChecked()));
			customerJson.put("CUST_Send_Fax", CommonsDAO.toString(cbFax.isChecked()));
			customerJson.put("CUST_Send_Mail", CommonsDAO.toString(cbMail.isChecked()));
			customerJson.put("CUST_Send_Fax_No", editFax.getText().toString().trim());

			// Choosing OTHER_EMAIL resolves to the typed text, which becomes the send address.
			String otherEmail = spinnerEmail.getSelectedItem().toString();
			if (otherEmail.equals(CustomerAddEditActivity.OTHER_EMAIL))
				otherEmail = editOtherEmail.getText().toString().trim();

			customerJson.put("CUST_Send_Email_Address", otherEmail);

			if (cbSavePreference.isChecked()) {

				// A typed address fills the first empty slot of CUST_Email1 and CUST_Email2; if
				// both are filled, it is kept only as the send address.
				if (spinnerEmail.getSelectedItem().toString().equals(CustomerAddEditActivity.OTHER_EMAIL)) {

					if (customerJson.optString("CUST_Email1", "").equals("")) {
						customerJson.put("CUST_Email1", otherEmail);
					} else if (customerJson.optString("CUST_Email2", "").equals("")) {
						customerJson.put("CUST_Email2", otherEmail);
					}
				}

				// The customer is saved locally. The send_* and email keys are then added to the
				// same object and queued as an "ec" request, and syncNow starts dispatch.
				JSONObject sendJson = CustomerDAO.getServerCustomerJson(customerJson);
				CustomerDAO.saveCustomer(sendJson);

				sendJson.put("send_email", customerJson.opt("CUST_Send_Email"))
						.put("send_email_add", customerJson.opt("CUST_Send_Email_Address"))
						.put("send_mail", customerJson.opt("CUST_Send_Mail"))
						.put("send_fax", customerJson.opt("CUST_Send_Fax"))
						.put("send_fax_no", customerJson.opt("CUST_Send_Fax_No"))
						.put("email1", customerJson.opt("CUST_Email1"))
						.put("email2", customerJson.opt("CUST_Email2"));

				QueueDAO.addToQueue("Customer", StreetInvoiceAPI.getNewSIRequest("ec", new JSONObject().put("customer", sendJson)).toString(), "");

				QueueDispatcher.syncNow(this);
			}

			// Statement mode sends the statement; transaction mode hands the updated JSON back
			// with RESULT_OK.
			if (isStatement) {
				sendStatement(action);
			} else {
				Intent intent = new Intent();
				intent.putExtra("jsonCustomer", customerJson.toString());
				setResult(Activity.RESULT_OK, intent);
			}

			// Only a plain save closes the screen; print and preview keep it open so the PDF can
			// be shown.
			if (action == ID_ACTION_SAVE) finish();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an "ss" request from the customer ID, the statement date in API format and the send
	 * fields already written by doSave.
	 */
	private void sendStatement(int action) {
		try {
			JSONObject statementObject = new JSONObject()
					.put("cust_id", customerJson.optString("CUST_Customer_ID"))
					.put("date", DateUtils.apiDateFormat.format(date.getTime()))
					.put("send_email", customerJson.optString("CUST_Send_Email"))
					.put("send_email_add", customerJson.optString("CUST_Send_Email_Address"))
					.put("send_mail", customerJson.optString("CUST_Send_Mail"))
					.put("send_fax", customerJson.optString("CUST_Send_Fax"))
					.put("send_fax_no", customerJson.optString("CUST_Send_Fax_No"));

			JSONObject requestObject = StreetInvoiceAPI.getNewSIRequest("ss", statementObject);

			// Print and preview add the print flag and format, then call the server directly; a
			// plain send is queued, dispatched and confirmed with a message.
			if (action == ID_ACTION_PRINT || action == ID_ACTION_PRINT_PREVIEW) {

				statementObject.put(Constants.CommonKey.print, "1");
				statementObject.put(Constants.CommonKey.print_f, printFormatID);

				new PrintStatementTask().execute(requestObject);
			} else {
				QueueDAO.addToQueue("Statement", requestObject.toString(), "");

				QueueDispatcher.syncNow(this);

				showMessage("Sending statement request...");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware back key goes through the same check as the toolbar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackButtonClick();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}

	}

	@Override
	public boolean onBackButtonClick() {

		// Reads the flags from customerJson, which holds the values last written by doSave, not
		// the current checkboxes. Leaving with a result needs email ticked with a non-blank
		// address, or fax ticked with a non-blank number. Example: email ticked with a blank
		// address and fax unticked leads to the dialog.
		boolean isFaxAvailable = CommonsDAO.toBoolean(customerJson.optString("CUST_Send_Fax"));
		boolean isEmailAvailable = CommonsDAO.toBoolean(customerJson.optString("CUST_Send_Email"));
		boolean isMailAvailable = CommonsDAO.toBoolean(customerJson.optString("CUST_Send_Mail"));
		boolean canGoBack = false;
		if (isEmailAvailable && customerJson.optString("CUST_Send_Email_Address").trim().length() > 0)
			canGoBack = true;
		if (isFaxAvailable && customerJson.optString("CUST_Send_Fax_No").trim().length() > 0)
			canGoBack = true;

		// Statement mode always closes without setting a result.
		if (isStatement) {
			finish();
		} else {
			if (canGoBack) {
				Intent intent = new Intent();
				intent.putExtra("jsonCustomer", customerJson.toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				// OK keeps the screen open; "don't send" closes it without setting a result.
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.title_no_send_mode, transType))
						.setMessage(getString(R.string.please_enter_at_least_one_way_to_send, transType.toLowerCase()))
						.setPositiveButton(getString(R.string.ok), null)
						.setNegativeButton(getString(R.string.dont_send), (dialogInterface, i) -> finish())
						.show();
			}
		}

		return false;
	}

	@Override
	public void onDownload(boolean success, String filePath, String format) {
		if (success) {
			openPDFToPreview(filePath, getString(R.string.statement));
		}
	}

	/**
	 * Shows progress and sends the request with a blocking HTTP POST on the background thread. The
	 * "base64" field of the reply is written as a "statement" pdf on the disk IO executor, and the
	 * file then arrives through onDownload.
	 */
	public class PrintStatementTask extends AsyncTask<JSONObject, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(getString(R.string.generating_statement));
		}

		@Override
		protected String doInBackground(JSONObject... jsonObjects) {
			// Only the first request object is sent.
			return new HttpBlockingPostRequest().doPost(jsonObjects[0].toString());
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			hideProgress();
			// A null response shows the no-response message; unparsable JSON or an empty base64
			// field shows the not-generated message.
			if (response != null) {
				try {
					JSONObject jsonObject = new JSONObject(response);

					String base64 = jsonObject.optString("base64");
					if (!TextUtils.isEmpty(base64)) {
						AppExecutors.getInstance().diskIO().execute(new ConvertBase64ToFile(SendOptionActivity.this, "statement", base64, "pdf", SendOptionActivity.this));
					} else {
						showMessage(getString(R.string.invoice_not_generated));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showMessage(getString(R.string.invoice_not_generated));
				}
			} else {
				showMessage(getString(R.string.no_server_response));
			}
		}
	}
}
