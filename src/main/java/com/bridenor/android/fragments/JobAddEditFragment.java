/*
 * Edits a job, or adds a new one for a customer, and saves it in one of two ways. An existing job
 * arrives as JSON in the arguments and fills the form. A new job starts empty and gets a locally
 * generated ID. On save, the form is collected into a "jobs" object wrapped in an "je" request.
 * From the list screen that request is posted at once by SaveJobAsyncTask, which stores the
 * server's job ID locally and sets updated. Otherwise the job is saved locally, queued for sync,
 * and the activity finishes with the job's local ID as its result.
 */
package com.bridenor.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.bridenor.android.R;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.dao.User;
import com.bridenor.android.http.HttpBlockingPostRequest;
import com.bridenor.android.sync.QueueDispatcher;
import com.bridenor.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JobAddEditFragment extends Fragment {
	private static final String TAG = "JobAddEditFragment";
    /**
     * Argument key for the job JSON; its presence switches the screen into edit mode.
     */
    public static final String ARG_DATA = "data";
    public static final String ARG_CUSTOMER_ID = "customer_id";
    /**
     * When true in the arguments, saving posts immediately instead of queueing.
     */
    public static final String ARG_FROM_LIST_SCREEN = "from_list_screen";
    /**
     * Menu item IDs that onOptionsItemSelected dispatches on.
     */
    private static final int ID_ACTION_SAVE = 10, ID_ACTION_DELETE = 11;

    private JSONObject jobJson;
	private boolean isNew = true;
	/**
	 * Set only after a successful post from SaveJobAsyncTask; read through isUpdated().
	 */
	private boolean updated = false;
	/**
	 * Job ID taken from the "id" key of the edit data. Without that key, String.valueOf(null)
	 * makes it "null".
	 */
	private String jobId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment instance survives configuration changes, so isNew, jobId and jobJson keep
		// their values.
		setRetainInstance(true);
		return inflater.inflate(R.layout.fragment_add_job, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		
		View v = getView();
		((TextView)v.findViewById(R.id.f1_label)).setText(SystemPreference.job_cust_f1);
		((TextView)v.findViewById(R.id.f2_label)).setText(SystemPreference.job_cust_f2);
		((TextView)v.findViewById(R.id.f3_label)).setText(SystemPreference.job_cust_f3);
		((TextView)v.findViewById(R.id.f4_label)).setText(SystemPreference.job_cust_f4);
		((TextView)v.findViewById(R.id.f5_label)).setText(SystemPreference.job_cust_f5);

		if(args != null) {
			args.getString(ARG_CUSTOMER_ID);
			if(args.containsKey(ARG_DATA)) {
				isNew = false;
				try {
					jobJson = new JSONObject(args.getString(ARG_DATA));
					// The key is removed only from this parsed copy; doSave re-parses ARG_DATA, so
					// its object still holds "id".
					jobId = String.valueOf(jobJson.remove("id"));
					// Fields are filled only on first creation, so restored edits are not
					// overwritten by the original data.
					if(savedInstanceState == null)
						initFiels(jobJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The host must be an AppCompatActivity with a support action bar.
		ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
		ab.setTitle(isNew ? getString(R.string.add_job) : getString(R.string.edit_job));
		ab.setSubtitle(null);
		ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
		
        setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Delete is offered only when editing an existing job.
		if(!isNew)
			MenuItemCompat.setShowAsAction(menu.add(0, ID_ACTION_DELETE, 0, getString(R.string.btn_delete))
                    .setIcon(R.drawable.ic_delete), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.add(0, ID_ACTION_SAVE, 0, getString(R.string.save))
                .setIcon(R.drawable.ic_save), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}

	private void initFiels(JSONObject jobJson) {
		View v = getView();
		((EditText)v.findViewById(R.id.ev_job_name)).setText(jobJson.optString("name"));
		((EditText)v.findViewById(R.id.ev_address)).setText(jobJson.optString("adr"));
		((CheckBox)v.findViewById(R.id.cb_active)).setChecked(CommonsDAO.toBoolean(jobJson.optString("active", "1")));
		((EditText)v.findViewById(R.id.ev_city)).setText(jobJson.optString("city"));
		((EditText)v.findViewById(R.id.ev_state)).setText(jobJson.optString("state"));
		((EditText)v.findViewById(R.id.ev_country)).setText(jobJson.optString("country"));
		((EditText)v.findViewById(R.id.ev_zip)).setText(jobJson.optString("zip"));
		((EditText)v.findViewById(R.id.ev_telephone)).setText(jobJson.optString("tel"));
		((EditText)v.findViewById(R.id.ev_email)).setText(jobJson.optString("email"));
		((EditText)v.findViewById(R.id.ev_f1)).setText(jobJson.optString("cust_f1"));
		((EditText)v.findViewById(R.id.ev_f2)).setText(jobJson.optString("cust_f2"));
		((EditText)v.findViewById(R.id.ev_f3)).setText(jobJson.optString("cust_f3"));
		((EditText)v.findViewById(R.id.ev_f4)).setText(jobJson.optString("cust_f4"));
		((EditText)v.findViewById(R.id.ev_f5)).setText(jobJson.optString("cust_f5"));
		((EditText)v.findViewById(R.id.ev_quickbook_job)).setText(jobJson.optString("qb_name"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_ACTION_SAVE:
                doSave();
                break;
            case ID_ACTION_DELETE :
                ((BridenorBaseActivity)getActivity()).doDelete("JOBS", jobId, true);
                break;
        }
		return super.onOptionsItemSelected(item);
	}
	
	private void doSave() {
		try {
			View v = getView();
			EditText etJobName = v.findViewById(R.id.ev_job_name);
			String name = StringUtil.getText(etJobName);
			
			// The keyboard is hidden before validation, so it also closes when the name is empty.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etJobName.getWindowToken(), 0);
			
			if(TextUtils.isEmpty(name)) {
				etJobName.setError(getString(R.string.job_name_is_required));
				return;
			}			
			Bundle args = getArguments();
			JSONObject contentValues;
			// New jobs carry a generated local ID in jobs_id_bb and an empty jobs_id. Edits start
			// from the original data and set jobs_id to jobId.
			if(isNew) {
				contentValues = new JSONObject();
				contentValues.put("jobs_id_bb", String.valueOf(CommonsDAO.generateID()));
				contentValues.put("jobs_id", "");
				contentValues.put("cust_id", args.getString(ARG_CUSTOMER_ID));
			} else {
				contentValues = new JSONObject(args.getString(ARG_DATA));
				contentValues.put("jobs_id", jobId);
				contentValues.put("cust_id", args.getString(ARG_CUSTOMER_ID));
			}

			// These puts overwrite any same-named keys copied from the original data, so form
			// values win.
			contentValues.put("db", User.getInstance().getDbVer())
			.put("active", CommonsDAO.toString(((CheckBox)v.findViewById(R.id.cb_active)).isChecked()))
			.put("name", name)
			.put("city", StringUtil.getText((TextView)v.findViewById(R.id.ev_city)))
			.put("adr", StringUtil.getText((TextView)v.findViewById(R.id.ev_address)))
			.put("state", StringUtil.getText((TextView)v.findViewById(R.id.ev_state)))
			.put("country", StringUtil.getText((TextView)v.findViewById(R.id.ev_country)))
			.put("zip", StringUtil.getText((TextView)v.findViewById(R.id.ev_zip)))
			.put("tel", StringUtil.getText((TextView)v.findViewById(R.id.ev_telephone)))
			.put("email", StringUtil.getText((TextView)v.findViewById(R.id.ev_email)))
			.put("cust_f1", StringUtil.getText((TextView)v.findViewById(R.id.ev_f1)))
			.put("cust_f2", StringUtil.getText((TextView)v.findViewById(R.id.ev_f2)))
			.put("cust_f3", StringUtil.getText((TextView)v.findViewById(R.id.ev_f3)))
			.put("cust_f4", StringUtil.getText((TextView)v.findViewById(R.id.ev_f4)))
			.put("cust_f5", StringUtil.getText((TextView)v.findViewById(R.id.ev_f5)))
			.put("qb_name", StringUtil.getText((TextView)v.findViewById(R.id.ev_quickbook_job)));
			
			// onPostExecute reads the job back through "je" and then "jobs", so it relies on this
			// nesting.
			JSONObject sendBody = StreetInvoiceAPI.getNewSIRequest("je", new JSONObject().put("jobs", contentValues));
			if(args.containsKey(ARG_FROM_LIST_SCREEN) && args.getBoolean(ARG_FROM_LIST_SCREEN)) {
				new SaveJobAsyncTask().execute(sendBody);
			} else {
				CustomerDAO.saveJob(contentValues);
				// The queue entry is keyed by the local ID for new jobs and by the server ID for
				// edits.
				QueueDAO.addToQueue("Jobs", sendBody.toString(), isNew ? contentValues.optString("jobs_id_bb") : contentValues.optString("jobs_id"));
				QueueDispatcher.syncNow(getContext());

				Intent resultIntent = new Intent();
				// For edits this is the jobs_id_bb from the original data, or "" when that key is
				// absent.
				resultIntent.putExtra("job", contentValues.optString("jobs_id_bb"));
				getActivity().setResult(Activity.RESULT_OK, resultIntent);
				getActivity().finish();
			}
		} catch (Exception e) {
			// Any failure, including JSON errors, is only printed, and the screen stays open.
			e.printStackTrace();
		}
	}

	public boolean isUpdated() {
		return updated;
	}
	
	public class SaveJobAsyncTask extends AsyncTask<JSONObject, Void, String> {
		private JSONObject jobJson = null;
		
		@Override
		protected String doInBackground(JSONObject... params) {
			// The request is kept so onPostExecute can pull the job object back out of it.
			jobJson = params[0];
            return new HttpBlockingPostRequest().doPost(params[0].toString());
		}
		
		@Override
		protected void onPreExecute() {
			ProgressFragment pf = ProgressFragment.newInstance("Saving", getActivity().getString(R.string.wait));
			// The progress fragment is added on the back stack so that popping it removes it.
			getFragmentManager().beginTransaction().add(pf, "wait_progress").addToBackStack(null).commit();
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				// Removes the progress entry, provided the fragment is still attached and the
				// entry exists.
				if(getFragmentManager() != null && getFragmentManager().findFragmentByTag("wait_progress") != null)
					getFragmentManager().popBackStackImmediate();
			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject resContent = null;
            // When detached, the raw result is parsed directly. An empty or unparsable result
            // leaves resContent null, so nothing is saved and updated stays false.
            if (getActivity() != null) resContent = CommonsDAO.verifyResponse((BridenorBaseActivity)getActivity(), result);
            else if (!TextUtils.isEmpty(result)) {
                try {
                    resContent = new JSONObject(result);
                } catch (JSONException e) {}
            }
			if(resContent != null) {
				try {
					jobJson = jobJson.optJSONObject("je").optJSONObject("jobs");
					// The server's jobs_id is stored with the job, so the local record matches the
					// server.
					jobJson.put("jobs_id", resContent.optString("jobs_id"));
					CustomerDAO.saveJob(jobJson);

					updated = true;
					// A second pop, after the progress entry was removed, leaves this screen.
					getFragmentManager().popBackStackImmediate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
