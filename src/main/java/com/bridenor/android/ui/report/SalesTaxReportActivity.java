/*
 * Collects filters for a sales tax report (date range, customer, that customer's jobs, companies,
 * tax codes and a month, quarter or year grouping) and asks the remote API for it as a PDF or a
 * CSV. The multi-select spinners report checkbox arrays, which are turned into JSON arrays of
 * numeric ids and then flattened into comma-separated strings, or "0" when empty, just before the
 * background request. The date range and the customer come back from child activities through
 * onActivityResult, and picking a customer rebuilds the job chooser. On a 200 response the base64
 * payload is written to a file on the disk executor, and the onDownload callback opens it on the
 * main thread. Below Android Q the storage write permission has to be granted before a request
 * starts.
 */
package com.bridenor.android.ui.report;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bridenor.android.R;
import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.dao.CommonKey;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.fragments.ProgressFragment;
import com.bridenor.android.http.ConvertBase64ToFile;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class SalesTaxReportActivity extends BridenorBaseActivity implements ConvertBase64ToFile.Callback {

    /**
     * Request code for DatePickerActivity, whose result carries the range as millisecond extras
     * "arg_start_date" and "arg_end_date".
     */
    protected static final int REQ_PICK_DATE_RANGE = 10;

    /**
     * Sent to the API as given; initDates sets end to now and start from a stored span, and the
     * date picker result replaces both.
     */
    private Date startDate, endDate;
    /**
     * JSON arrays of numeric ids chosen in the spinners; null means nothing is checked, which
     * FetchReportData sends as "0". companySelected is preset to the default company whenever the
     * company chooser is hidden.
     */
    protected JSONArray taxSelected, companySelected, jobSelected;
    private TextView btnCustomer;
    /**
     * Empty or null means no customer is picked and the button shows "All"; the value goes to the
     * API unchanged.
     */
    private String customerId;
    /**
     * Set to "pdf" or "csv" by the button that was pressed and kept in a field so the permission
     * callback can run the same request later.
     */
    private String reportOutput;
    /**
     * Rows from getSpinnerValues with "label" and "value" keys; index i of a spinner's boolean
     * array refers to row i of the matching list.
     */
    private List<HashMap<String, String>> jobList;
    private List<HashMap<String, String>> companyList;
    private List<HashMap<String, String>> taxList;
    private RadioGroup rgReportGroup;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_CUSTOMER_ID = "saved_customer_id";
    private static final String SAVED_SELECTED_TAX = "saved_tax";
    private static final String SAVED_SELECTED_COMPANY = "saved_company";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.report_sales_tax);
        setTitle(getString(R.string.report_sales_tax));
        showBackButton(true);

        findViewById(R.id.btnDateRangeReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivityForResult(new Intent(SalesTaxReportActivity.this, DatePickerActivity.class), REQ_PICK_DATE_RANGE);
            }
        });
        // Dates are not in the saved state, so a recreated activity starts again from the stored
        // span.
        initDates();

        // A fresh launch takes the customer from the intent; on recreation the saved id is used,
        // even when it is null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("cust_id"))
                    customerId = extras.getString("cust_id");
            }
        } else {
            customerId = savedInstanceState.getString(SAVED_CUSTOMER_ID);
        }
        //pick customer...
        initCustomerLayout();

        // The company chooser appears only when multiple companies are enabled and there are at
        // least two active companies; otherwise the selection is fixed to the default company, so
        // that id is sent instead of "0".
        if (SystemPreference.enableMulitpleCompany) {
            final MultiSpinner companySpinner = findViewById(R.id.company_spinner);
            companyList = CommonsDAO.getSpinnerValues("Company", "COMP_Name", "COMP_ID", "COMP_Active=1", "COMP_Name ASC", null);
            if (companyList.size() > 1) {
                boolean[] selectedCompanyItems = null;
                if (savedInstanceState != null) {
                    String savedCompany = savedInstanceState.getString(SAVED_SELECTED_COMPANY);
                    // Rebuilds the checkbox states from the saved JSON text; null when nothing was
                    // saved, leaving the spinner at its default.
                    selectedCompanyItems = getSelectedArray(savedCompany, companyList);
                }
                List<String> categorysLabels = new ArrayList<>(companyList.size());
                for (int i = 0; i < companyList.size(); i++) {
                    categorysLabels.add(companyList.get(i).get("label"));
                }
                // Each confirm replaces companySelected; unchecking everything makes it null.
                companySpinner.setItems(categorysLabels, getString(R.string.all), selected -> companySelected = getSelectedString(selected, companyList), selectedCompanyItems);
            } else {  //hide if there is only one so the label is not "all"
                findViewById(R.id.layMultiCompany).setVisibility(View.GONE);
                try {
                    companySelected = new JSONArray();
                    companySelected.put(SystemPreference.defSystemCompany);
                } catch (Exception e) {

                }
            }
        } else {
            findViewById(R.id.layMultiCompany).setVisibility(View.GONE);
            try {
                companySelected = new JSONArray();
                companySelected.put(SystemPreference.defSystemCompany);
            } catch (Exception e) {

            }
        }


        MultiSpinner taxSpinner = findViewById(R.id.tax_spinner);
        // No filter, so every Tax row is listed in TAX_Sort order and the tax chooser is always
        // shown.
        taxList = CommonsDAO.getSpinnerValues("Tax", "TAX_Description", "TAX_ID", null, "TAX_Sort ASC", null);
        boolean[] selectedTaxItems = null;
        if (savedInstanceState != null) {
            String savedTax = savedInstanceState.getString(SAVED_SELECTED_TAX);
            selectedTaxItems = getSelectedArray(savedTax, taxList);
        }
        List<String> categorysLabels = new ArrayList<>(taxList.size());
        for (int i = 0; i < taxList.size(); i++) {
            categorysLabels.add(taxList.get(i).get("label"));
        }
        taxSpinner.setItems(categorysLabels, getString(R.string.all), new MultiSpinner.MultiSpinnerListener() {

            @Override
            public void onItemsSelected(boolean[] arg0) {
                taxSelected = getSelectedString(arg0, taxList);
            }
        }, selectedTaxItems);

        // Monthly is checked by default, so groupBy resolves to "m" unless the user changes it.
        rgReportGroup = findViewById(R.id.rgReportGroup);
        ((RadioButton) findViewById(R.id.rbMonthly)).setChecked(true);
        // Both buttons share one listener, which picks the output format by view id.
        findViewById(R.id.btnView).setOnClickListener(clickListener);
        findViewById(R.id.btnEmail).setOnClickListener(clickListener);
    }

    /**
     * Runs at creation and again after a customer is picked. It sets the button text to the
     * customer's name or "All", shows the clear button only when a customer is set, and rebuilds
     * the job chooser for that customer.
     */
    private void initCustomerLayout() {
        btnCustomer = findViewById(R.id.btnCust);
        final View btnClearCustomer = findViewById(R.id.btnClearCustomer);
        if (!TextUtils.isEmpty(customerId)) {
            String name = CustomerDAO.getCustomerName(customerId);
            btnCustomer.setText(name);
            btnClearCustomer.setVisibility(View.VISIBLE);
            btnClearCustomer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Clearing also calls setJob(null), which hides the job chooser and nulls
                    // jobSelected so earlier job ids are not sent with an "All" customer.
                    customerId = null;
                    btnCustomer.setText(getString(R.string.all));
                    btnClearCustomer.setVisibility(View.GONE);
                    setJob(null);
                }
            });
            setJob(customerId);
        } else {
            setJob(null);
            btnCustomer.setText(getString(R.string.all));
            btnClearCustomer.setVisibility(View.GONE);
        }
        btnCustomer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final Intent intent = new Intent(SalesTaxReportActivity.this, CustomerListActivity.class);
                intent.putExtra("is_select_mode", true);
                intent.putExtra("is_not_add_mode", true);
                // ACTION_SELECT_CUSTOMER is the request code that onActivityResult matches to read
                // the picked "cust_id".
                startActivityForResult(intent, CommonKey.ACTION_SELECT_CUSTOMER);
            }
        });
    }

    /**
     * Shows the job chooser only when a customer is given and that customer has active,
     * non-deleted jobs. Otherwise it hides the layout, removes the adapter and nulls jobSelected.
     * The parameter shadows the field of the same name.
     */
    private void setJob(final String customerId) {
        MultiSpinner jobSpinner = findViewById(R.id.job_spinner);
        if (!TextUtils.isEmpty(customerId)) {
            jobList = CommonsDAO.getSpinnerValues("Jobs", "JOBS_Description", "JOBS_Job_ID", "JOBS_Customer_ID=" + customerId + " AND JOBS_Active=1 AND JOBS_deleted != 1", "JOBS_Description", null);
            if (jobList.size() > 0) {
                findViewById(R.id.layMultiJob).setVisibility(View.VISIBLE);
                List<String> labels = new ArrayList<>(jobList.size());
                for (int i = 0; i < jobList.size(); i++) {
                    labels.add(jobList.get(i).get("label"));
                }
                // A null preselection means each rebuild starts with no job checked.
                jobSpinner.setItems(labels, getString(R.string.all), new MultiSpinner.MultiSpinnerListener() {

                    @Override
                    public void onItemsSelected(boolean[] arg0) {
                        jobSelected = getSelectedString(arg0, jobList);
                    }
                }, null);
            } else {
                findViewById(R.id.layMultiJob).setVisibility(View.GONE);
                jobSpinner.setAdapter(null);
                jobSelected = null;
            }
        } else {
            findViewById(R.id.layMultiJob).setVisibility(View.GONE);
            jobSpinner.setAdapter(null);
            jobSelected = null;
        }
    }

    /**
     * Turns saved JSON text such as "[3,7]" into checkbox flags by comparing each row's "value"
     * with the array's entries as strings. The length check skips "[]". Each search resumes at the
     * last match index m, so ids are expected in the same order as the list. With values
     * "1","3","7": "1" finds nothing, "3" matches j=0 and sets m=0, and "7" scans from 0 and
     * matches j=1, giving [false,true,true]. A parse error returns whatever flags were set before
     * it. Returns null when there is nothing to restore.
     */
    private boolean[] getSelectedArray(String savedItem, List<HashMap<String, String>> itemsList) {  //convert selected saved json string array into boolean selected array
        if (!TextUtils.isEmpty(savedItem) && savedItem != null && savedItem.length() > 2) {
            boolean[] selectedItems = new boolean[itemsList.size()];
            try {
                JSONArray selectedItemsArray = new JSONArray(savedItem);
                int m = 0;
                for (int i = 0; i < itemsList.size(); i++) {
                    String item = itemsList.get(i).get("value");
                    for (int j = m; j < selectedItemsArray.length(); j++) {
                        if (selectedItemsArray.optString(j).equals(item)) {
                            selectedItems[i] = true;
                            m = j;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return selectedItems;
        }
        return null;
    }

    /**
     * Collects Long.parseLong of each checked row's "value"; a value that does not parse is logged
     * and skipped. Flags [true,false,true] over values "4","5","9" give [4,9]. Returns null rather
     * than an empty array when nothing is checked.
     */
    private JSONArray getSelectedString(boolean[] booleanArray, List<HashMap<String, String>> itemsList) {  //convert boolean selected array into json array of selected values
        JSONArray selectedItemsArray = new JSONArray();
        for (int i = 0; i < booleanArray.length; i++) {
            if (booleanArray[i]) {
                try {
                    selectedItemsArray.put(Long.parseLong(itemsList.get(i).get("value")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (selectedItemsArray.length() > 0) {
            return selectedItemsArray;
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_CUSTOMER_ID, customerId);
        if (taxSelected != null && taxSelected.length() > 0)
            outState.putString(SAVED_SELECTED_TAX, taxSelected.toString());
        if (companySelected != null && companySelected.length() > 0)
            outState.putString(SAVED_SELECTED_COMPANY, companySelected.toString());
    }

    private void updateDateButton() {
        Button btnDate = findViewById(R.id.btnDateRangeReport);
        // Button label is "start - end", both in DateUtils.reportDateFormat.
        btnDate.setText(DateUtils.reportDateFormat.format(startDate) + " - " + DateUtils.reportDateFormat.format(endDate));
    }

    private void initDates() {
        endDate = Calendar.getInstance().getTime();
        // The stored span defaults to 2 when unset, and DatePickerActivity turns it into the start
        // date.
        int daySpan = SharedPreferenceUtil.getInt("report_saved_date_span", 2);
        startDate = DatePickerActivity.getStartDateByFixedSpan(daySpan);
        updateDateButton();
    }


    /**
     * Each button first checks its feature flag and shows the upgrade screen when the flag is off.
     * View asks for "pdf" and Email asks for "csv". If the permission is not yet granted, the
     * request is started later from onRequestPermissionsResult.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btnView:
                    if (!SystemPreference.enableReports) {
                        CommonsDAO.showUpgradeScreen(SalesTaxReportActivity.this, R.string.report);
                    } else {
                        reportOutput = "pdf";
                        if (assertStoragePermission())
                            previewReport();
                    }
                    break;
                case R.id.btnEmail:
                    if (!SystemPreference.enableReportExport) {
                        CommonsDAO.showUpgradeScreen(SalesTaxReportActivity.this, R.string.report);
                    } else {
                        reportOutput = "csv";
                        if (assertStoragePermission())
                            previewReport();
                    }
                    break;
            }
        }
    };

    private void previewReport() {
        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        new FetchReportData().execute(reportOutput);
    }

    /**
     * Returns true at once on Android Q and later, where this permission is not requested. Below Q
     * it returns true only if the permission is already granted; otherwise it starts the system
     * request, first showing an explanation dialog when the system asks for one, and returns false
     * so the caller does not continue.
     */
    private boolean assertStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return true;
        boolean ret = true;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_DENIED) {
            ret = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_title_storage)
                        .setMessage(R.string.permission_message_storage_share)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SalesTaxReportActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Constants.REQUEST_STORAGE_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.REQUEST_STORAGE_PERMISSION);
            }
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant the request runs with the stored reportOutput. A denial without a rationale
        // to show usually means the user chose not to be asked again, so a dialog advises enabling
        // it manually; any other denial only shows a short message.
        switch (requestCode) {
            case Constants.REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    previewReport();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_title_storage_disabled)
                            .setMessage(getString(R.string.permission_message_storage_share_disabled) + getString(R.string.permission_advise_enable_manually, getString(R.string.permission_storage)))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showMessage(getString(R.string.permission_storage_is_necessary));
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    showMessage(getString(R.string.permission_storage_is_necessary));
                }
                break;
        }
    }

    /**
     * onPreExecute runs on the main thread and copies the UI choices into strings, doInBackground
     * calls the API off the main thread, and onPostExecute removes the progress dialog and hands
     * the payload to the file writer.
     */
    public class FetchReportData extends AsyncTask<String, Void, Response> {

        /**
         * Left null if no grouping radio button is checked.
         */
        String groupBy = null;
        private String companyIDs, taxIDs, jobIDs, format;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ProgressFragment progress = ProgressFragment.newInstance(getString(R.string.report_generating), getString(R.string.message_wait));
            // Tagged "wait_progress" and added to the back stack so onPostExecute can find it and
            // pop it.
            getSupportFragmentManager().beginTransaction().add(progress, "wait_progress").addToBackStack(null).commit();

            int checkedId = rgReportGroup.getCheckedRadioButtonId();
            switch (checkedId) {
                case R.id.rbMonthly:
                    groupBy = "m";
                    break;
                case R.id.rbQuartly:
                    groupBy = "q";
                    break;
                case R.id.rbYearly:
                    groupBy = "y";
                    break;
            }

            // A JSONArray prints as "[1,2]", so removing the first and last characters leaves
            // "1,2" for the API.
            if (companySelected != null && companySelected.length() > 0) {
                String str = companySelected.toString();
                companyIDs = str.substring(1, str.length() - 1);
            }
            // The field starts null, so no selection ends up as "0".
            if (TextUtils.isEmpty(companyIDs))
                companyIDs = "0";

            if (taxSelected != null && taxSelected.length() > 0) {
                String str = taxSelected.toString();
                taxIDs = str.substring(1, str.length() - 1);
            }
            if (TextUtils.isEmpty(taxIDs))
                taxIDs = "0";

            if (jobSelected != null && jobSelected.length() > 0) {
                String str = jobSelected.toString();
                jobIDs = str.substring(1, str.length() - 1);
            }
            if (TextUtils.isEmpty(jobIDs))
                jobIDs = "0";
        }

        @Override
        protected Response doInBackground(String... params) {
            // The format comes from the execute argument, not from reportOutput, so it stays fixed
            // even if the field changes while the request runs.
            format = params[0];
            return StreetInvoiceAPI.fetchSalesTaxReport(companyIDs, taxIDs, customerId, jobIDs, startDate, endDate, groupBy, format);
        }

        @Override
        protected void onPostExecute(Response response) {

            try {
                // Pops only if the progress fragment is still there; exceptions are caught because
                // popBackStackImmediate throws once the activity state has been saved.
                if (getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentByTag("wait_progress") != null) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only code 200 counts as success; a 200 with an empty "base64" field is shown as no
            // data.
            if (response.getCode() == 200) {
                String base64 = response.getData().optString("base64");
                if (!TextUtils.isEmpty(base64)) {
                    // Decoding and writing run on the disk executor, and this activity gets the
                    // result through onDownload.
                    AppExecutors.getInstance().diskIO().execute(new ConvertBase64ToFile(SalesTaxReportActivity.this, "sales_tax_report", base64, format, SalesTaxReportActivity.this));
                } else {
                    showMessage(getString(R.string.report_no_data));
                }
            } else {
                showMessage(getString(R.string.report_error_while_loading));
            }
            super.onPostExecute(response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The date picker sends its range as millis, falling back to now for a missing extra. A
        // picked customer reruns initCustomerLayout to refresh the label and jobs. Cancelled
        // results leave the current choices unchanged.
        if (requestCode == REQ_PICK_DATE_RANGE) {
            if (resultCode == RESULT_OK) {
                startDate = new Date(data.getLongExtra("arg_start_date", System.currentTimeMillis()));
                endDate = new Date(data.getLongExtra("arg_end_date", System.currentTimeMillis()));
                updateDateButton();
            }
        } else if (requestCode == CommonKey.ACTION_SELECT_CUSTOMER) {
            if (resultCode == RESULT_OK) {
                final Bundle extras = data.getExtras();
                customerId = extras.getString("cust_id");
                initCustomerLayout();
            }
        }
    }

    @Override
    public void onDownload(final boolean success, final String filePath, final String format) {
        if (success) {
            this.openPDFToPreview(filePath, format);
        }
    }

    @Override
    public void openPDFToPreview(final String fileName, final String subtype) {
        if (TextUtils.isEmpty(fileName))
            return;
        AppExecutors.getInstance().mainThread().execute(() ->
                SalesReportActivity.openReport(this, fileName, subtype));
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
