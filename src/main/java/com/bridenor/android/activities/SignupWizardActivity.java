/*
 * Runs a three-page sign-up wizard in a ViewPager, with each page a Fragment implementing Wizard.
 * Pages copy their fields into the shared jsonObject through loadJson. Moving forward, by swipe or
 * by the Continue button, is allowed only when the previous page reports isCompleted. On the last
 * page, SignupTask posts the collected JSON to the server. On success it shows a welcome alert
 * whose action, finishSignUp, returns the account, user name and password to the caller.
 * jsonObject and resultJSON are kept across activity recreation through the saved-state bundle.
 */
package com.bridenor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bridenor.android.R;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.fragments.SignupWizardPart1Fragment;
import com.bridenor.android.fragments.SignupWizardPart2Fragment;
import com.bridenor.android.fragments.SignupWizardPart3Fragment;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.CommonUtils;
import com.viewpagerindicator.LinePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupWizardActivity extends BridenorBaseActivity {
	
	public static final String NEW_ACCOUNT = "account";
	public static final String  NEW_USER_NAME = "user_name";
	public static final String  NEW_PASSWORD = "password";
	private static final int REQUEST_SIGN_UP = 2;
	public static final String SAVED_DATA = "saved_data";
	private final String SAVED_RESULT = "saved_result_json";
	private final String SAVED_POS = "saved_Pos";
	private ViewPager mPager;
	private MyPagerAdapter mPagerAdapter;
	private Button btnContinue;
	int currentPage = 0;
	/**
	 * Shared form data written by every page's loadJson; its "u" and "p" keys become the returned
	 * credentials.
	 */
	private JSONObject jsonObject = null;
	/**
	 * The successful server response, read by finishSignUp for "acct" and saved so that it
	 * survives recreation.
	 */
	private JSONObject resultJSON;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View layout = setActivityLayout(R.layout.layout_signup_wizard);
		setTitle(getString(R.string.sign_up) + " - "
				+ getString(R.string.one_of_three));
		showBackButton(true);
		mPagerAdapter = new MyPagerAdapter(this.getSupportFragmentManager());
		mPager = findViewById(R.id.pColleague);
		mPager.setAdapter(mPagerAdapter);
		// A limit of 3 covers every page, so all fragments stay attached and the wizards entries
		// remain usable.
		mPager.setOffscreenPageLimit(3);
		LinePageIndicator lpi = ((LinePageIndicator) findViewById(R.id.indicator));
		lpi.setViewPager(mPager);
		lpi.setOnPageChangeListener(changeListener);
		btnContinue = layout.findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(btnContinueClickListener);
		CommonUtils.setSelector(btnContinue, Color.LTGRAY);
		// Saved JSON that fails to parse is ignored, leaving that field as it was.
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt(SAVED_POS);
			if (savedInstanceState.containsKey(SAVED_DATA)) {
				try {
					jsonObject = new JSONObject(
							savedInstanceState.getString(SAVED_DATA));
				} catch (Exception ex) {
				}
			}
			if(savedInstanceState.containsKey(SAVED_RESULT)){
				try {
					resultJSON = new JSONObject(
							savedInstanceState.getString(SAVED_RESULT));
				} catch (Exception ex) {
				}
			}
		} else {
			jsonObject = new JSONObject();
		}
	}

	/**
	 * isCompleted validates a page, and loadJson writes that page's values into the given object.
	 */
	public interface Wizard {
		public void loadJson(JSONObject jsonObject);
		public boolean isCompleted();
	}

	private ViewPager.SimpleOnPageChangeListener changeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Check for completion of part 1
			if (position == 1) {
				if (!((Wizard) mPagerAdapter.wizards[0]).isCompleted()) {
					mPager.setCurrentItem(0);
					((Wizard) mPagerAdapter.wizards[0]).loadJson(jsonObject);
					return;
				} 
			} else if(position == 2){
				if (!((Wizard) mPagerAdapter.wizards[1]).isCompleted()) {
					mPager.setCurrentItem(1);
					((Wizard) mPagerAdapter.wizards[1]).loadJson(jsonObject);
					return;
				}
			} else {
				return;
			}
			// Reached only after the completion check passes: the last page gets an orange "create
			// account" button, and page 1 gets a grey "next" button.
			if(position==2){
				CommonUtils.setSelector(btnContinue,ContextCompat.getColor(SignupWizardActivity.this, R.color.color_orange));
				btnContinue.setText(R.string.create_account);
				btnContinue.setTextColor(Color.WHITE);
			}else{
				CommonUtils.setSelector(btnContinue, Color.LTGRAY);
				btnContinue.setText(R.string.next);
				btnContinue.setTextColor(Color.BLACK);
			}
		}
	};

	/**
	 * Keeps the three fragments in wizards so the activity can call them directly.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		Fragment[] wizards = new Fragment[3];
		private Fragment mPrimaryItem;

		MyPagerAdapter(FragmentManager fm) {
			super(fm);
			wizards[0] = SignupWizardPart1Fragment.newInstance(jsonObject);
			wizards[1] = SignupWizardPart2Fragment
					.newInstance(jsonObject);
			wizards[2] = SignupWizardPart3Fragment
					.newInstance(jsonObject);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After recreation the FragmentManager may return restored fragments, so the array is
			// refreshed to point at the live instances rather than those built in the constructor.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			wizards[position] = f;
			return f;
		}

		@Override
		public Fragment getItem(int position) {
			return wizards[position];
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public int getItemPosition(Object object) {
			// All pages except the current one report POSITION_NONE, so a data-set change rebuilds
			// them.
			if (object == mPrimaryItem)
				return POSITION_UNCHANGED;

			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			mPrimaryItem = (Fragment) object;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(SAVED_POS, currentPage);
		if (jsonObject != null) {
			outState.putString(SAVED_DATA, jsonObject.toString());
		}
		if (resultJSON != null) {
			outState.putString(SAVED_RESULT, resultJSON.toString());
		}
		super.onSaveInstanceState(outState);
	}

	private View.OnClickListener btnContinueClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The page is read from the pager, not from the currentPage field.
			int currentPage = mPager.getCurrentItem();
			if (currentPage == 0) {
				// setCurrentItem also fires onPageSelected, which repeats the completion check and
				// updates the button styling.
				if (((Wizard) mPagerAdapter.wizards[0]).isCompleted()) {
					mPager.setCurrentItem(1);
					((Wizard) mPagerAdapter.wizards[0]).loadJson(jsonObject);
				}
			} else if (currentPage == 1) {
				if (((Wizard) mPagerAdapter.wizards[1]).isCompleted()) {
					mPager.setCurrentItem(2);
					((Wizard) mPagerAdapter.wizards[1]).loadJson(jsonObject);
				}
				// The keyboard is hidden on every Continue press from page 1, whether or not the
				// move succeeds.
				if (getCurrentFocus() != null
						&& getCurrentFocus().getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);
				}
			}else if(currentPage==2){
				// All three pages write into jsonObject again before submission, so edits made
				// after moving on are included.
				if (((Wizard) mPagerAdapter.wizards[2]).isCompleted()) {
					((Wizard) mPagerAdapter.wizards[0]).loadJson(jsonObject);
					((Wizard) mPagerAdapter.wizards[1]).loadJson(jsonObject);
					((Wizard) mPagerAdapter.wizards[2]).loadJson(jsonObject);
					new SignupTask().execute(jsonObject);
				}
			}
		}
	};
	
	private class SignupTask extends AsyncTask<JSONObject, Void, JSONObject>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(getString(R.string.signing_up),
					getString(R.string.please_wait), false);
		}
		
		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {
				String result = StreetInvoiceAPI.signup(args[0]);
				// An empty reply gives null, and unparsable JSON is caught and also gives null.
				return !TextUtils.isEmpty(result) ? new JSONObject(result) : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			hideProgress();

			// Any null result, including bad JSON, is reported as no network.
			if (result == null) {
				CommonUtils.showToast(SignupWizardActivity.this,
						getString(R.string.no_network));
				return;
			}
			// Success needs "a" equal to 200 and "res_code" equal to "ok" in any case. For
			// {"a":500,"res_desc":""}, the message ends with "Server returned 500".
			if(result.optInt("a", 0)==200 && result.optString("res_code").equalsIgnoreCase("ok") ){
				resultJSON = result;
				showAlert(new AlertModel()
						.setTitle(getString(R.string.welcome))
						.setMessage(getString(R.string.wizard_msg))
						.setCancelable(false)
						.setPositiveLabel(getString(R.string.ok))
						.setAction(SignupWizardActivity.this::finishSignUp));
				
			}else{
				String cmpnyalert = result.optString("res_desc");
				String err = cmpnyalert.length() == 0 ? "Server returned " + result.optString("a") : cmpnyalert;
				CommonUtils.showOKAlert(SignupWizardActivity.this,
						"Sign Up was not successful. " + err);
			}
		}
		
	}
	
	/**
	 * Returns the new account and credentials. It also sets three setup-link preferences to true
	 * before closing.
	 */
	void finishSignUp(){
		String account = resultJSON.optString("acct");
		Intent intent = new Intent();
		intent.putExtra(NEW_ACCOUNT, account);
		intent.putExtra(NEW_USER_NAME, jsonObject.optString("u"));
		intent.putExtra(NEW_PASSWORD, jsonObject.optString("p"));
		
		setResult(RESULT_OK, intent);
		
		SharedPreferenceUtil.putValue("show_setup_quick_link", true);
		SharedPreferenceUtil.putValue("show_setup_company_link", true);
		SharedPreferenceUtil.putValue("show_setup_preference_link", true);
		SharedPreferenceUtil.save();
		
		finish();
	}

	@Override
	public boolean onBackButtonClick() {
		return true;
	}
}
