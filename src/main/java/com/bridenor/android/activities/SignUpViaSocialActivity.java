/*
 * Collects company details to finish a sign-up begun through a social login; the identity fields
 * arrive as extras built by getIntent. The industry spinner is filled from a list cached in
 * SharedPreferences under industry_list. On a fresh start, fetchIndustryList downloads that list
 * on the network executor, caches it on the disk executor, and posts to a LiveData whose observer
 * rebuilds the spinner. Tapping Done validates the form, builds a JSON body and runs SignupTask.
 * parseResponse then turns the reply into RESULT_OK with the account name, or into an error
 * message.
 */
package com.bridenor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpViaSocialActivity extends BridenorBaseActivity implements OnClickListener {

	/**
	 * Spinner rows as label/value maps. setIndustryList builds them on the disk executor and hands
	 * them over on the main thread, where updateIndustryList reads them. The order is always the placeholder first,
	 * the server industries next, and Other last.
	 */
	private ArrayList<HashMap<String, String>> list;

	private EditText editCompany;

	private EditText editPhoneMobile;

	private Spinner spinnerIndustry;

	private Spinner spinnerNoOfEmployees;

	private EditText editReferredBy;

	private EditText textOtherIndustry;


	/**
	 * Packs the social identity into extras. SignupTask reads them back by these same keys, and
	 * parseResponse copies all of them into the result intent.
	 */
	public static Intent getIntent(Context context, String id, String code, String email,
										 String prov, String firstName, String lastName) {
		Intent intent = new Intent(context, SignUpViaSocialActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("code", code);
		intent.putExtra("email", email);
		intent.putExtra("prov", prov);
		intent.putExtra("fname", firstName);
		intent.putExtra("lname", lastName);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityLayout(R.layout.activity_sign_up_via_social);
		setTitle(R.string.sign_up_via_fb_heading);
		showBackButton(true);
		TextView textView = findViewById(R.id.text_terms);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The LinkMovementMethod set above is what makes the anchors in this HTML tappable.
		textView.setText(CommonUtils.fromHtml(
				"<font color='black' size='6'>By clicking Done you agree to the </font><a href='http://www.invoicing.example/terms.html'>Terms of Service</a><font color='black' size='6'> and </font><a href='http://www.invoicing.example/privacy.html'>Privacy Policy</a>"));

		Button buttonSignUp = findViewById(R.id.button_done);
		buttonSignUp.setOnClickListener(this);
		CommonUtils.setSelector(buttonSignUp, ContextCompat.getColor(this, R.color.accent));

		// The fetch runs only on a fresh create, not after recreation. setIndustryList still runs
		// every time, so the spinner is filled from whatever list was cached earlier, even before
		// or without a successful fetch.
		if (savedInstanceState == null) fetchIndustryList();
		spinnerIndustry = findViewById(R.id.spinner_industry);
		textOtherIndustry = findViewById(R.id.edit_text_other_industry);
		setIndustryList();

		spinnerIndustry.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The last row is always Other, so choosing it reveals the free-text field and
				// focuses it.
				if (position == spinnerIndustry.getCount() - 1) {
					findViewById(R.id.container_other_industry).setVisibility(View.VISIBLE);
					textOtherIndustry.requestFocus();
				} else {
					findViewById(R.id.container_other_industry).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		spinnerNoOfEmployees = findViewById(R.id.spinner_no_of_employees);

		editReferredBy = findViewById(R.id.edit_referred_by);
		editCompany = findViewById(R.id.edit_company);
		editPhoneMobile = findViewById(R.id.edit_phone_mobile);

		editCompany.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clears the mandatory-field error that onClick sets, as soon as the user types.
				editCompany.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		});

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, android.R.id.text1,
				getResources().getStringArray(R.array.no_of_employees));
		spinnerNoOfEmployees.setAdapter(spinnerAdapter);
	}

	private void fetchIndustryList() {
		MutableLiveData<Response> mutableLiveData = new MutableLiveData<>();
		// The observer is bound to this activity's lifecycle. It ignores a null or non-OK
		// response; otherwise it rebuilds the spinner from the cache that was just written.
		mutableLiveData.observe(this, response -> {
			if (response == null || response.getCode() != HttpURLConnection.HTTP_OK) return;
			setIndustryList();
		});

		AppExecutors.getInstance().networkIO().execute(()-> {
			Response response = StreetInvoiceAPI.getIndustryList(CommonUtils.getCurrentVersion(this));
			// A failed request, or a missing or empty Industry array, leaves the cache untouched
			// and posts nothing, so the spinner keeps its earlier list.
			if (response.getCode() != HttpURLConnection.HTTP_OK) return;

			JSONArray industryList = response.getData().optJSONArray("Industry");
			if (industryList == null || industryList.length() <= 0) return;

			// postValue is called only after the data is saved, so the observer's setIndustryList
			// finds the new list in preferences.
			AppExecutors.getInstance().diskIO().execute(() -> {
				SharedPreferenceUtil.putValue("industry_list", response.getData().toString());
				SharedPreferenceUtil.save();
				mutableLiveData.postValue(response);
			});
		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_done:
				// Hides the keyboard only when some view has focus and that view has a window
				// token.
				if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}

				try {
					String company = editCompany.getText().toString().trim();
					// Company is the only field always required; phone and referred-by may be
					// empty.
					if (TextUtils.isEmpty(company)) {
						editCompany.setError(getString(R.string.error_msg_mandatory));
						editCompany.requestFocus();
						return;
					}

					String phone = editPhoneMobile.getText().toString().trim();

					// The last position is Other and needs its text. Position 0 is the placeholder
					// and -1 means no selection; both are rejected with a toast.
					if (spinnerIndustry.getSelectedItemPosition() == spinnerIndustry.getCount() - 1) {
						if (textOtherIndustry.getText().toString().trim().length() == 0) {
							textOtherIndustry.setError(getString(R.string.error_msg_mandatory));
							textOtherIndustry.requestFocus();
							return;
						}
					} else if (spinnerIndustry.getSelectedItemPosition() <= 0) {
						CommonUtils.showToast(this, getString(R.string.industry_error));
						return;
					}

					String noEmployees = "";
					// Position 0 of the employee array counts as no answer and sends an empty
					// string.
					if (spinnerNoOfEmployees.getSelectedItemPosition() > 0) {
						noEmployees = spinnerNoOfEmployees.getSelectedItem().toString();
					}
					JSONObject jObjSignup = new JSONObject();
					// Body keys: tel, ind (from the industry spinner via CommonsDAO), inds (the
					// Other text, sent whatever the selection), emp, co and ref. The identity
					// fields are added in SignupTask.
					jObjSignup.put("tel", phone).put("ind", CommonsDAO.getSpinnerValue(spinnerIndustry))
							.put("inds", textOtherIndustry.getText().toString().trim()).put("emp", noEmployees)
							.put("co", company).put("ref", editReferredBy.getText().toString().trim());
					new SignupTask().execute(jObjSignup);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}


	private class SignupTask extends AsyncTask<JSONObject, Void, String> {

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.sign_up_via_fb_message), getString(R.string.wait), false);
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			String response = null;

			try {
				// Any exception here, including missing extras, is swallowed and leaves response
				// null. onPostExecute reports a null result as no response.
				Bundle extras = getIntent().getExtras();
				String fname = extras.getString("fname");
				String lname = extras.getString("lname");
				String email = extras.getString("email");
				String inviteCode = extras.getString("code");
				String id = extras.getString("id");
				String prov = extras.getString("prov");
				response = StreetInvoiceAPI.signUpViaSocial(fname, lname, email, inviteCode, id, prov,
						CommonUtils.getCurrentVersion(SignUpViaSocialActivity.this), params[0]);

			} catch (Exception e) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgress();
			try {
				// Also pops a wait_progress fragment if one is still on the back stack.
				if (getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentByTag("wait_progress") != null)
					getSupportFragmentManager().popBackStackImmediate();

				if (!TextUtils.isEmpty(result)) {
					parseResponse(result);
				} else {
					showMessageSafe(getString(R.string.error_msg_no_response));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	private void parseResponse(String data) {
		try {
			JSONObject jData = new JSONObject(data);
			// Success needs both "a" equal to 200 and a res_code of ok, in any letter case.
			// Anything else shows a failure message.
			if (jData.optInt("a", 0) == HttpURLConnection.HTTP_OK && jData.optString("res_code").equalsIgnoreCase("ok")) {
				String accountName = jData.optString("acct");
				Bundle extras = getIntent().getExtras();
				Intent intent = new Intent();
				intent.putExtra("account", accountName);
				// The result carries the new account name plus every original extra, so the caller
				// gets back id, code, email, prov, fname and lname.
				intent.putExtras(extras);
				setResult(RESULT_OK, intent);
				finish();
			} else {

				String resDesc = jData.optString("res_desc");
				String resCode = "Server returned " + jData.optString("a");
				// Falls back to the status when no description is given: a reply of {"a":500}
				// yields "Reason: Server returned 500".
				resDesc = (resDesc.length() == 0) ? resCode : resDesc;
				showMessageSafe("Sign Up was not successful." + "\nReason: " + resDesc);
			}
		} catch (JSONException e) {
			// A reply that is not a JSON object gets the common error message.
			showMessageSafe(getString(R.string.error_msg_common));
		}
	}

	private void setIndustryList() {
		// Runs on the disk executor because it reads preferences. Empty or invalid cached JSON is
		// swallowed, leaving only the placeholder and Other, so Other then sits at position 1.
		AppExecutors.getInstance().diskIO().execute(() -> {
			String json = SharedPreferenceUtil.getString("industry_list", "");
			ArrayList<HashMap<String, String>> list = new ArrayList<>(20);
			HashMap<String, String> map = new HashMap<>(2);
			map.put("label", getString(R.string.industry_select));
			map.put("value", "-1");
			list.add(map);
			try {
				JSONObject response = new JSONObject(json);
				JSONArray industryList = response.optJSONArray("Industry");
				if (industryList != null && industryList.length() > 0) {
					for (int i = 0; i < industryList.length(); i++) {
						JSONObject item = industryList.optJSONObject(i);
						map = new HashMap<>(2);
						map.put("label", item.optString("desc"));
						map.put("value", item.optString("id"));
						list.add(map);
					}
				}
			} catch (Exception ex) { }

			// Other is always appended last, with value 0; the last-position checks in
			// onItemSelected and onClick rely on this.
			map = new HashMap<>(2);
			map.put("label", getString(R.string.other));
			map.put("value", "0");
			list.add(map);
			// The adapter swap is handed to the main thread because it touches views.
			AppExecutors.getInstance().mainThread().execute(() -> {
				this.list = list;
				updateIndustryList();
			});
		});
	}

	private void updateIndustryList() {
		// Keeps the current selection by value across the adapter swap; -1 means nothing was
		// selected. A value no longer listed leaves the first entry selected.
		int selectedPos = spinnerIndustry.getSelectedItemPosition();
		String selectedValue = CommonsDAO.getSpinnerValue(spinnerIndustry);
		SimpleAdapter spinnerAdapter = new SimpleAdapter(this, list,
				android.R.layout.simple_spinner_dropdown_item, new String[] { "label", "type" },
				new int[] { android.R.id.text1, R.id.text_type });
		spinnerIndustry.setAdapter(spinnerAdapter);
		if (selectedPos != -1) CommonsDAO.setSpinnerValue(spinnerIndustry, selectedValue, false);
	}

	@Override
	public boolean onBackButtonClick() {
		return true;
	}
}
