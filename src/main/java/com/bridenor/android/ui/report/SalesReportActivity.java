/*
 * Builds a sales report screen where the user picks a date range, an optional customer with
 * optional jobs, a grouping and an output format, then requests the report from the server and
 * opens the returned file. onCreate restores the customer, dates and saved grouping, and wires the
 * pickers; results from the date picker and the customer list arrive through onActivityResult.
 * Tapping PDF or CSV checks the subscription flag and storage permission, then runs
 * FetchReportData. That task posts the fields as JSON, writes the base64 reply to a file through
 * ConvertBase64ToFile, and hands the path to onDownload, which opens it in a viewer.
 */
package com.bridenor.android.ui.report;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bridenor.android.R;
import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.dao.CommonKey;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.http.ConvertBase64ToFile;
import com.bridenor.android.http.HttpBlockingPostRequest;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.widget.MultiSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesReportActivity extends BridenorBaseActivity implements ConvertBase64ToFile.Callback {

    /**
     * Bundle key that carries customerId across recreation, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String SAVED_CUSTOMER_ID = "saved_customer_id";
    // Date range picker
    public static final int REQ_PICK_DATE_RANGE = 10;
    /**
     * Ids of the checked jobs as numbers; null means no job filter, and FetchReportData then sends
     * "0".
     */
    protected JSONArray jobSelected;
    private RadioGroup rgReportGroup;
    /**
     * Label/value maps for the current customer's jobs, in the same order as the multi-spinner
     * items, so a selection index maps straight to a job id.
     */
    private List<HashMap<String, String>> jobList;
    // Customer selector
    private String customerId;
    private TextView btnCustomer;
    // Range of report
    private Date startDate, endDate;
    /**
     * The output of the report: pdf, csv
     */
    private String reportOutput;

    /**
     * Report output click listener
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each format is gated by its own subscription flag, and on refusal the method returns
            // before reportOutput is set. reportOutput is kept as a field because a permission
            // request may finish later in onRequestPermissionsResult, which reruns previewReport
            // with the stored format.
            switch (view.getId()) {
                case R.id.btnPdf: //Selected PDF
                    if (!SystemPreference.enableReports) {
                        CommonsDAO.showUpgradeScreen(SalesReportActivity.this,
                                R.string.unsubscribed_message_reports);
                        return;
                    }
                    reportOutput = "pdf";
                    if (assertStoragePermission()) {
                        previewReport();
                    }
                    break;
                case R.id.btnXls: //Selected CSV
                    if (!SystemPreference.enableReportExport) {
                        CommonsDAO.showUpgradeScreen(SalesReportActivity.this,
                                R.string.unsubscribed_message_reports);
                        return;
                    }
                    reportOutput = "csv";
                    if (assertStoragePermission()) {
                        previewReport();
                    }
                    break;
            }
        }
    };

    /**
     * Opens the report file in a viewer, or shares it when no viewer is available
     *
     * @param activity : The activity context to display the messages
     * @param fileName : The complete named and the location of the file
     * @param format   : The report output; pdf, csv
     */
    public static void openReport(BridenorBaseActivity activity, String fileName, String format) {

        // Defaults to PDF; only the exact string "csv" switches to the CSV MIME type.
        String mimeType = "application/pdf";
        if (format.equals("csv")) {
            mimeType = "text/csv";
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The FileProvider authority must match the provider declared for the app, or
            // getUriForFile throws and the generic catch below swallows it, leaving nothing
            // opened.
            intent.setDataAndType(FileProvider.getUriForFile(activity,
                    "com.bridenor.android.provider", new File(fileName)), mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app can view this type, the file is offered through the share flow
            // instead.
            CommonsDAO.share(activity, "", fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void previewReport() {
        // The checked radio id is the report group id, because onCreate sets each radio's id to
        // its group value. With nothing checked, RadioGroup returns -1, which is then sent as the
        // group.
        new FetchReportData().execute(String.valueOf(rgReportGroup.getCheckedRadioButtonId()),
                reportOutput);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityLayout(R.layout.activity_reports_sales);
        setTitle(getString(R.string.title_sales_report));
        showBackButton(true);

        // Date selector
        findViewById(R.id.btnDateRange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(SalesReportActivity.this,
                        DatePickerActivity.class), REQ_PICK_DATE_RANGE);
            }
        });
        // Load the saved date span from the Preferences
        initDates();

        // Customer selector
        if (savedInstanceState == null) {
            // On a fresh start the customer may come from the launching intent. After recreation
            // the saved bundle wins, so a customer picked or cleared on this screen survives
            // rotation.
            Bundle argument = getIntent().getExtras();
            if (argument != null) {
                if (argument.containsKey("cust_id")) {
                    customerId = argument.getString("cust_id");
                }
            }
        } else {
            customerId = savedInstanceState.getString(SAVED_CUSTOMER_ID);
        }
        // Must run after customerId is settled, since it fills the customer label and the job
        // picker from it.
        initCustomerLayout();

        /*
         * Creates the list of the Groups
         */
        rgReportGroup = findViewById(R.id.rgGroup);
        // Loads the sales report groups in their sort order as label/value maps used to build one
        // radio button per group.
        List<HashMap<String, String>> groups = CommonsDAO.getSpinnerValues("Report_Groups",
                "REPG_Description", "REPG_Group_ID", "REPG_Object='sales'", "REPG_Sort", null);
        String savedGroup = SharedPreferenceUtil.getString("report_saved_report_group_by", "0");
        for (int i = 0; i < groups.size(); i++) {
            HashMap<String, String> item = groups.get(i);
            String groupValue = item.get("value");
            AppCompatRadioButton radio = new AppCompatRadioButton(this);
            radio.setGravity(Gravity.CENTER_VERTICAL);
            radio.setText(item.get("label"));
            // The group id doubles as the radio button id
            radio.setId(Integer.parseInt(item.get("value")));
            rgReportGroup.addView(radio);
            // The saved preference and the group value are compared as strings. For example, group
            // value "3" gets radio id 3; checking it stores "3", so the next launch checks it
            // again.
            if (savedGroup.equals(groupValue)) {
                radio.setChecked(true);
            }
        }
        rgReportGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Saves every change of grouping at once, so the choice is restored the next time
                // the screen opens.
                SharedPreferenceUtil.putValue("report_saved_report_group_by", String.valueOf(checkedId));
                SharedPreferenceUtil.save();
            }
        });

        // Output formats
        findViewById(R.id.btnXls).setOnClickListener(clickListener);
        findViewById(R.id.btnPdf).setOnClickListener(clickListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_CUSTOMER_ID, customerId);
    }

    /**
     * Called from onCreate and again after each customer pick. It reattaches the listeners and
     * rebuilds the job picker for the current customerId.
     */
    private void initCustomerLayout() {
        btnCustomer = findViewById(R.id.tvCustomer);
        final View btnClearCustomer = findViewById(R.id.btnClearCustomer);
        if (!TextUtils.isEmpty(customerId)) {
            String name = CustomerDAO.getCustomerName(customerId);
            btnCustomer.setText(name);
            btnClearCustomer.setVisibility(View.VISIBLE);
            btnClearCustomer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the customer also resets the job picker, which hides it and drops
                    // any selected jobs so they are not sent with a later report.
                    customerId = null;
                    btnCustomer.setText(getString(R.string.hint_select_customer));
                    btnClearCustomer.setVisibility(View.GONE);
                    setJob(null);
                }
            });
            setJob(customerId);
        } else {
            setJob(null);
            btnCustomer.setText(getString(R.string.hint_select_customer));
            btnClearCustomer.setVisibility(View.GONE);
        }
        btnCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SalesReportActivity.this, CustomerListActivity.class);
                intent.putExtra("is_select_mode", true);
                intent.putExtra("is_not_add_mode", true);
                // Request code ACTION_SELECT_CUSTOMER is matched in onActivityResult, which reads
                // "cust_id" from the result.
                startActivityForResult(intent, CommonKey.ACTION_SELECT_CUSTOMER);
            }
        });
    }

    /**
     * Shows the job picker only when the customer has active, undeleted jobs. In every other case
     * it hides the picker and nulls jobSelected.
     */
    private void setJob(String customerId) {
        MultiSpinner multiSpinner = findViewById(R.id.multi_spinner_job);
        if (!TextUtils.isEmpty(customerId)) {
            try {
                // The id is parsed to a long before it is put into the where clause, so a
                // non-numeric id yields an empty list instead of reaching the query.
                long customerKey = Long.parseLong(customerId.trim());
                jobList = CommonsDAO.getSpinnerValues("Jobs",
                        "JOBS_Description",
                        "JOBS_Job_ID",
                        "JOBS_Customer_ID=" + customerKey +
                                " AND JOBS_Active=1" +
                                " AND JOBS_deleted != 1",
                        "JOBS_Description",
                        null);
            } catch (NumberFormatException e) {
                jobList = new ArrayList<HashMap<String, String>>();
            }
            if (jobList.size() > 0) {
                jobSelected = null;
                findViewById(R.id.jobContainer).setVisibility(View.VISIBLE);
                List<String> jobName = new ArrayList<String>(jobList.size());
                for (int i = 0; i < jobList.size(); i++) {
                    jobName.add(jobList.get(i).get("label"));
                }
                multiSpinner.setItems(jobName, getString(R.string.hint_select_customer),
                        new MultiSpinner.MultiSpinnerListener() {

                            @Override
                            public void onItemsSelected(boolean[] selected) {
                                // Recomputed on every change of selection, so jobSelected always
                                // mirrors the spinner's current checks.
                                jobSelected = getSelectedString(selected, jobList);
                            }
                        }, null);
            } else {
                findViewById(R.id.jobContainer).setVisibility(View.GONE);
                multiSpinner.setAdapter(null);
                jobSelected = null;
            }
        } else {
            findViewById(R.id.jobContainer).setVisibility(View.GONE);
            multiSpinner.setAdapter(null);
            jobSelected = null;
        }
    }

    /**
     * Maps checked positions to numeric job ids by index into the list. For example, checks
     * {true,false,true} over values "5","7","9" give [5,9]. A value that fails to parse is
     * skipped.
     */
    private JSONArray getSelectedString(boolean[] selected, List<HashMap<String, String>> list) {
        JSONArray selectedList = new JSONArray();
        for (int index = 0; index < selected.length; index++) {
            if (selected[index]) {
                try {
                    selectedList.put(Long.parseLong(list.get(index).get("value")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null instead of an empty array, so "nothing checked" and "no jobs" both reach
        // FetchReportData as no filter.
        if (selectedList.length() > 0) {
            return selectedList;
        }
        return null;
    }

    private void updateDateButton() {
        Button btnDateRange = findViewById(R.id.btnDateRange);
        btnDateRange.setText(DateUtils.reportDateFormat.format(startDate) + " - "
                + DateUtils.reportDateFormat.format(endDate));
    }

    /**
     * Initialize the default range of date for the report, consider also the last selected range
     * of date
     */
    private void initDates() {
        // The end date is now, and the start date comes from the last saved span preference, with
        // 2 as the default when none is stored.
        endDate = Calendar.getInstance().getTime();
        int dateSpan = SharedPreferenceUtil.getInt("report_saved_date_span", 2);
        startDate = DatePickerActivity.getStartDateByFixedSpan(dateSpan);
        updateDateButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_DATE_RANGE) {
            if (resultCode == RESULT_OK) {
                // Missing extras fall back to the current time, so the range never holds a null
                // date.
                startDate = new Date(data.getLongExtra("arg_start_date", System.currentTimeMillis()));
                endDate = new Date(data.getLongExtra("arg_end_date", System.currentTimeMillis()));
                updateDateButton();
            }
        } else if (requestCode == CommonKey.ACTION_SELECT_CUSTOMER && resultCode == RESULT_OK) {
            // Setting the new id and then rebuilding the layout refreshes the name, the clear
            // button and the job list together.
            customerId = data.getExtras().getString("cust_id");
            initCustomerLayout();
        }
    }

    @Override
    public void onDownload(boolean success, String filePath, String fileType) {
        if (success) {
            // A failed download gives no message here; FetchReportData reports its own errors.
            openPDFToPreview(filePath, fileType);
        }
    }

    @Override
    public void openPDFToPreview(final String filePath, final String fileType) {
        // An empty path means no file was written, so there is nothing to open.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // Posts the open to the main-thread executor, so starting the viewer activity runs on the
        // UI thread whichever thread calls this.
        AppExecutors.getInstance().mainThread().execute(() -> openReport(SalesReportActivity.this, filePath, fileType));
    }

    private boolean assertStoragePermission() {
        // From Android Q onward no write-storage permission is requested, and the report proceeds
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        // Returns false while a request is pending. The report then starts only from
        // onRequestPermissionsResult, after a grant for request code
        // REQUEST_STORAGE_PERMISSION.
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            // Permission is not granted
            hasPermission = false;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.need_permission_title)
                        .setMessage(R.string.need_permission_statement_write_storage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SalesReportActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Constants.REQUEST_STORAGE_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.REQUEST_STORAGE_PERMISSION);
            }
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.REQUEST_STORAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reuses the format saved by the click listener, so the report the user asked
                    // for runs without a second tap.
                    previewReport();
                } else {
                    // When the permission is refused and no rationale should be shown, the system
                    // will not ask again. The user is then pointed to settings rather than
                    // prompted once more.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!showRationale) {
                        // User selected Never ask again
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        String message = getString(R.string.rationale_statement_write_storage) +
                                getString(R.string.rationale_ask_again, getString(R.string.title_settings));
                        alertDialog.setTitle(R.string.default_rationale_title)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()   {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showMessage(getString(R.string.message_grant_permission));
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                        return;
                    }
                    showMessage(getString(R.string.message_grant_permission));
                }
                break;
            }
        }
    }

    @Override
    public boolean onBackButtonClick() {
        // Returns true unconditionally to the base activity's back-button hook.
        return true;
    }

    /**
     * Runs the report request off the UI thread. onPreExecute builds the job list on the UI
     * thread, doInBackground reads the activity's customer and date fields and does the network
     * call, and onPostExecute turns the result code into a message or an open.
     */
    private class FetchReportData extends AsyncTask<String, Void, Integer> {
        private String localFilePath;
        private String format;
        private String jobIDs;
        /**
         * Declared but never assigned or read in this task; the group is passed as params[0]
         * instead.
         */
        String groupBy = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.title_generate_reports), getString(R.string.please_wait));
            if (jobSelected != null && jobSelected.length() > 0) {
                String string = jobSelected.toString();
                // Strips the brackets from the JSON text, so [5,9] becomes "5,9" for the job_id
                // field.
                jobIDs = string.substring(1, string.length() - 1);
            }
            // No selection means "0" is sent as job_id, the same placeholder used for the other
            // unfiltered ids.
            if (TextUtils.isEmpty(jobIDs)) {
                jobIDs = "0";
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // params[0] is the group id and params[1] the output format, in the order
            // previewReport passes them.
            format = params[1];
            HttpBlockingPostRequest httpBlockingPostRequest = new HttpBlockingPostRequest();
            JSONObject request = new JSONObject();
            // Result codes: -1 stays when the reply is empty or the JSON fails, 0 when the reply
            // has no base64 payload, and 200 once the payload is written to a file.
            int response = -1;
            try {
                // An empty customer is sent as "0" for cust_id. The dates are formatted with the
                // API date format, not the one shown on the button.
                request.put("comp_id", "0")
                        .put("cust_id", TextUtils.isEmpty(customerId) ? "0" : customerId)
                        .put("cat_id", customerId)
                        .put("item_id", "0")
                        .put("job_id", jobIDs)
                        .put("f_date", DateUtils.apiDateFormat.format(startDate))
                        .put("t_date", DateUtils.apiDateFormat.format(endDate))
                        .put("profit", CommonsDAO.toString(SystemPreference.showProfit))
                        .put("group_id", params[0])
                        .put("output", format);
                String reportResponse = httpBlockingPostRequest.doPost(
                        StreetInvoiceAPI.getNewSIRequest("rs", request).toString());
                if (!TextUtils.isEmpty(reportResponse)) {
                    String base64Response = new JSONObject(reportResponse).optString("base64");
                    if (!TextUtils.isEmpty(base64Response)) {
                        // The decoded file is named from "sales_report" and the format. Its path
                        // is kept in localFilePath for onPostExecute.
                        localFilePath = new ConvertBase64ToFile(SalesReportActivity.this,
                                "sales_report", base64Response, format).convert();
                        response = 200;
                    } else {
                        response = 0;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            try {
                // hideProgress is guarded, so a failure while closing the dialog cannot stop the
                // result from being shown.
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (response == -1) {
                showMessage(getString(R.string.message_no_server_response));
            } else if (response == 200) {
                // Passes the stored path and format into the shared download callback, which opens
                // the file on the main thread.
                onDownload(true, localFilePath, format);
            } else {
                showMessage(getString(R.string.error_generate_report));
            }
            super.onPostExecute(response);
        }
    }
}
