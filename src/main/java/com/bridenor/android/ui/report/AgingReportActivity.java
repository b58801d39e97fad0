/*
 * Gathers filters into companyIds, jobIds and customerId; a PDF or CSV click checks that format's
 * plan flag, then fetches the report off the main thread. The reply's base64 is written to a file,
 * and its path comes back through a LiveData made for that request, which hides the progress and
 * opens the file. Only the customer is kept in saved state; the company and job filters start
 * again from their defaults after recreation.
 */
package com.bridenor.android.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.bridenor.android.R;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.dao.CommonKey;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.http.ConvertBase64ToFile;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receivables aging report ("ra"): optional company, customer and job filters and the invoice
 * detail switch; the server's base64 PDF or CSV is written with ConvertBase64ToFile and opened like
 * the sales report's. The customer may come in the extra cust_id (from a customer's reports).
 */
public class AgingReportActivity extends BridenorBaseActivity {

    /**
     * Bundle key under which customerId survives recreation.
     */
    private static final String SAVED_CUSTOMER_ID = "saved_customer_id";

    private String customerId;
    /**
     * Comma lists of the checked ids; "0" means no filter.
     */
    private String companyIds = "0", jobIds = "0";

    /**
     * One listener serves both buttons: PDF needs enableReports and CSV (btnXls) needs
     * enableReportExport; without the flag the upgrade screen opens and nothing is fetched.
     */
    private final View.OnClickListener outputListener = view -> {
        boolean pdf = view.getId() == R.id.btnPdf;
        if (!(pdf ? SystemPreference.enableReports : SystemPreference.enableReportExport)) {
            CommonsDAO.showUpgradeScreen(this, R.string.unsubscribed_message_reports);
            return;
        }
        fetchReport(pdf ? "pdf" : "csv");
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.activity_aging_report);
        setTitle(R.string.title_receivables_report);
        showBackButton(true);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            customerId = extras == null ? null : extras.getString("cust_id");
        } else {
            customerId = savedInstanceState.getString(SAVED_CUSTOMER_ID);
        }
        initCustomerLayout();

        List<HashMap<String, String>> companies = CommonsDAO.getSpinnerValues("Company", "COMP_Name", "COMP_ID",
                "COMP_Active=1", "COMP_Name ASC", null);
        // The company filter is shown only with multiple companies enabled and at least two active
        // ones; otherwise the report is fixed to defSystemCompany, so companyIds never stays "0"
        // in that case.
        if (SystemPreference.enableMulitpleCompany && companies.size() > 1) {
            setItems(findViewById(R.id.company_spinner), companies, true);
        } else {
            findViewById(R.id.layMultiCompany).setVisibility(View.GONE);
            companyIds = String.valueOf(SystemPreference.defSystemCompany);
        }
        findViewById(R.id.btnPdf).setOnClickListener(outputListener);
        findViewById(R.id.btnXls).setOnClickListener(outputListener);
    }

    /**
     * Fills a multi-spinner with the labels of the list; a change stores the checked values as a
     * comma list in companyIds or jobIds.
     */
    private void setItems(MultiSpinner spinner, List<HashMap<String, String>> list, boolean company) {
        // Labels keep the list's order, so the i-th checked flag maps back to list.get(i).
        List<String> labels = new ArrayList<>(list.size());
        for (HashMap<String, String> item : list) {
            labels.add(item.get("label"));
        }
        spinner.setItems(labels, getString(R.string.all), selected -> {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    // Example: entries with values 4, 7 and 9 with the first and third checked
                    // give "4,9"; nothing checked gives "0".
                    ids.append(ids.length() > 0 ? "," : "").append(list.get(i).get("value"));
                }
            }
            String value = ids.length() > 0 ? ids.toString() : "0";
            if (company) {
                companyIds = value;
            } else {
                jobIds = value;
            }
        }, null);
    }

    /**
     * Rerun on every customer change; it resets the job filter because the jobs belong to one
     * customer.
     */
    private void initCustomerLayout() {
        TextView btnCustomer = findViewById(R.id.tvCustomer);
        View btnClearCustomer = findViewById(R.id.btnClearCustomer);
        boolean hasCustomer = !TextUtils.isEmpty(customerId);
        btnCustomer.setText(hasCustomer ? CustomerDAO.getCustomerName(customerId) : getString(R.string.hint_select_customer));
        btnClearCustomer.setVisibility(hasCustomer ? View.VISIBLE : View.GONE);
        // Clearing sets the customer to null and rebuilds the layout, which also hides the job
        // filter.
        btnClearCustomer.setOnClickListener(v -> {
            customerId = null;
            initCustomerLayout();
        });
        btnCustomer.setOnClickListener(v -> {
            Intent intent = new Intent(this, CustomerListActivity.class);
            intent.putExtra("is_select_mode", true);
            intent.putExtra("is_not_add_mode", true);
            startActivityForResult(intent, CommonKey.ACTION_SELECT_CUSTOMER);
        });
        // The job filter is offered only for a customer with active jobs.
        jobIds = "0";
        List<HashMap<String, String>> jobs = new ArrayList<>();
        if (hasCustomer) {
            try {
                // customerId goes through Long.parseLong before it enters the condition; a
                // non-numeric id throws, leaves jobs empty and hides the job filter.
                jobs = CommonsDAO.getSpinnerValues("Jobs", "JOBS_Description", "JOBS_Job_ID",
                        "JOBS_Customer_ID=" + Long.parseLong(customerId.trim()) + " AND JOBS_Active=1 AND JOBS_deleted != 1",
                        "JOBS_Description", null);
            } catch (NumberFormatException ignored) {
            }
        }
        findViewById(R.id.jobContainer).setVisibility(jobs.isEmpty() ? View.GONE : View.VISIBLE);
        if (!jobs.isEmpty()) {
            setItems(findViewById(R.id.multi_spinner_job), jobs, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_CUSTOMER_ID, customerId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the customer picker changes the customer; a cancelled pick keeps
        // the current one.
        if (requestCode == CommonKey.ACTION_SELECT_CUSTOMER && resultCode == RESULT_OK) {
            customerId = data.getExtras().getString("cust_id");
            initCustomerLayout();
        }
    }

    private void fetchReport(String format) {
        showProgress(getString(R.string.title_generate_reports), getString(R.string.please_wait));
        boolean showDetail = ((CheckBox) findViewById(R.id.check_show_details)).isChecked();
        // The filters are copied on the main thread, so the request uses the values from the
        // moment of the click even if they change while it runs.
        String comp = companyIds, job = jobIds, cust = customerId;
        MutableLiveData<String> file = new MutableLiveData<>();
        file.observe(this, path -> {
            hideProgress();
            // A null path means a failure or no data; the progress is hidden in every case, and
            // the file opens only when there is a path.
            if (!TextUtils.isEmpty(path)) {
                SalesReportActivity.openReport(this, path, format);
            }
        });
        AppExecutors.getInstance().networkIO().execute(() -> {
            Response response = StreetInvoiceAPI.fetchAgingReports(comp, job, cust, showDetail, format);
            String path = null;
            if (response.getCode() == 200) {
                String base64 = response.getData().optString("base64");
                // An OK reply with empty base64 means nothing matched the filters; a message is
                // shown and no file is written.
                if (TextUtils.isEmpty(base64)) {
                    showMessageSafe(getString(R.string.report_no_data));
                } else {
                    path = new ConvertBase64ToFile(this, "aging_report", base64, format).convert();
                }
            } else {
                AppExecutors.getInstance().mainThread().execute(() -> CommonUtils.showServerError(this, response));
            }
            // Posted on every branch, so the observer always runs and the progress is always
            // dismissed.
            file.postValue(path);
        });
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
