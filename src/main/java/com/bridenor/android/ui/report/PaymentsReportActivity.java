/*
 * Builds the payments report screen, where the user picks a date range, customers, companies,
 * payment methods and gateways, then asks for CSV or PDF output. Each choice is stored in
 * PaymentsReportViewModel, which outlives configuration changes, so the widgets are refilled from
 * it on creation. An export click checks a feature flag and then, below Android Q, storage
 * permission. It then shows a progress fragment tagged "wait_progress" and calls
 * viewModel.fetchReport. The paymentReport observer removes that fragment, writes the returned
 * base64 payload to a file on the disk executor and, through onDownload, opens the file for
 * preview.
 */
package com.bridenor.android.ui.report;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bridenor.android.R;
import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.dao.CommonKey;
import com.bridenor.android.dao.CommonsDAO;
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

/**
 * Implements ConvertBase64ToFile.Callback so the file writer started from the report observer can
 * hand back the saved path through onDownload and openPDFToPreview.
 */
public class PaymentsReportActivity extends BridenorBaseActivity implements ConvertBase64ToFile.Callback {


    /**
     * Request code for DatePickerActivity; onActivityResult matches on it to read arg_start_date
     * and arg_end_date.
     */
    protected static final int REQ_PICK_DATE_RANGE = 10;
    private PaymentsReportViewModel viewModel;

    /**
     * Shared by both export buttons. The output format is stored before the permission check, so a
     * fetch started later from onRequestPermissionsResult still uses the format of the button that
     * was pressed.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_csv:
                    // CSV is gated by enableReportExport and PDF by enableReports; when the flag
                    // is off the upgrade screen is shown and nothing is fetched.
                    if (!SystemPreference.enableReportExport) {
                        CommonsDAO.showUpgradeScreen(PaymentsReportActivity.this, R.string.msg_report_export);
                        return;
                    }
                    viewModel.setReportOutput("csv");
                    // assertStoragePermission returns false while a permission request is pending;
                    // the fetch then happens in onRequestPermissionsResult instead of here.
                    if (assertStoragePermission()) {
                        fetchReport();
                    }
                    break;

                case R.id.btn_pdf:
                    if (!SystemPreference.enableReports) {
                        CommonsDAO.showUpgradeScreen(PaymentsReportActivity.this, R.string.msg_report_export);
                        return;
                    }
                    viewModel.setReportOutput("pdf");
                    if (assertStoragePermission()) {
                        fetchReport();
                    }
                    break;
            }
        }
    };

    /**
     * The progress dialog is added under the tag "wait_progress" and put on the back stack, so the
     * report observer can find it by tag and dismiss it with popBackStackImmediate. The view model
     * runs the request on a network thread, so this returns at once.
     */
    private void fetchReport() {
        //show progress dialog
        ProgressFragment dialog=ProgressFragment.newInstance(getString(R.string.msg_please_wait),getString(R.string.msg_loading_preview)
        );
        getSupportFragmentManager().beginTransaction().add(dialog,"wait_progress").addToBackStack(null).commit();
        viewModel.fetchReport();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.activity_payments_report);
        setTitle(getString(R.string.title_payments_report));
        showBackButton(true);

        // ViewModelProviders keeps one view model per activity across recreation, so filters
        // chosen earlier are read back below rather than reset.
        viewModel = ViewModelProviders.of(this).get(PaymentsReportViewModel.class);

        // Runs on the main thread each time the view model posts a response; LiveData also hands
        // its last value to a newly added observer.
        viewModel.paymentReport().observe(this, response -> {
            try {
                // The progress fragment is removed before the code is checked, so it is dismissed
                // on success and failure alike; an exception while popping is only logged.
                Fragment fragment=getSupportFragmentManager().findFragmentByTag("wait_progress");
                if(fragment != null) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Only code 200 with a non-empty base64 field leads to a file; 200 with no payload
            // shows the generating error, and any other code shows the connection error.
            switch (response.getCode()) {
                case 200:
                    final String base64 = response.getData().optString("base64");
                    if (!TextUtils.isEmpty(base64)) {

                        // Decoding and writing run on the disk executor. This activity is passed
                        // both as context and as callback, so the outcome comes back through
                        // onDownload.
                        AppExecutors.getInstance().diskIO().execute(new ConvertBase64ToFile(this, "sales_tax_report", base64, viewModel.getReportOutput(), this));

                    } else {
                        showMessage(getString(R.string.msg_report_error_generating_report));
                    }
                    break;
                default:
                    showMessage(getString(R.string.msg_connection_error));
            }
        });

        findViewById(R.id.btn_csv).setOnClickListener(clickListener);
        findViewById(R.id.btn_pdf).setOnClickListener(clickListener);
        // The picked range comes back in onActivityResult under REQ_PICK_DATE_RANGE.
        findViewById(R.id.btn_date_range).setOnClickListener(clickedView -> startActivityForResult(new Intent(this, DatePickerActivity.class), REQ_PICK_DATE_RANGE));

        RadioGroup radioSummary = findViewById(R.id.radio_summary);
        AppCompatCheckBox checkDetails = findViewById(R.id.check_show_details);
        // The listener is set before setChecked, so restoring the stored value also writes it back
        // to the view model unchanged.
        checkDetails.setOnCheckedChangeListener((compoundButton, b) -> viewModel.setShowPaymentDetails(b));
        checkDetails.setChecked(viewModel.getShowPaymentDetails());

        // Maps the checked radio id to the groupBy code sent with the report: radio_group1 gives
        // "1", radio_group3 gives "2" and radio_group2 gives "3".
        radioSummary.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.radio_group1) {
                viewModel.setGroupBy("1");
            } else if (i == R.id.radio_group3) {
                viewModel.setGroupBy("2");
            } else if (i == R.id.radio_group2) {
                viewModel.setGroupBy("3");
            }
        });

        // Each init reads the selection already stored in the view model; the list-backed ones
        // fill in later, when their LiveData posts.
        initDates();
        initCustomerLayout();
        initCompanyLayout();
        initPaymentMethods();
        initPaymentGateway();

    }

    /**
     * The company row is only wired up when multiple companies are enabled; otherwise no observer
     * is set and the layout keeps its default visibility.
     */
    private void initCompanyLayout() {
        if (SystemPreference.enableMulitpleCompany) {
            viewModel.getCompanyList().observe(this, list -> {
                // An empty company list hides the whole company row instead of showing an empty
                // spinner.
                if (list.size() == 0) {
                    findViewById(R.id.layout_company).setVisibility(View.GONE);
                    return;
                }
                MultiSpinner spinCompany = findViewById(R.id.spin_company);
                // Rebuilds the checked state from the ids stored in the view model. When nothing
                // is stored this is null, and that null is passed straight to setItems.
                boolean[] selectedCompany = getSelectedArray(viewModel.getCompanySelected(), list);
                List<String> companyList = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    companyList.add(list.get(i).get("label"));
                }
                // Spinner labels come from each row's "label" key. On change, the checked rows are
                // turned back into an array of their "value" ids, or null when none is checked.
                spinCompany.setItems(companyList, getString(R.string.lbl_all_ms), selected -> viewModel.setCompanySelected(getSelectedString(selected, list)), selectedCompany);
            });
        }
    }

    private void initPaymentMethods() {

        viewModel.getAllPaymentMethods().observe(this, list -> {
            if (list.size() == 0) {
                findViewById(R.id.layout_payment_methods).setVisibility(View.GONE);
                return;
            }

            MultiSpinner spinPM = findViewById(R.id.spin_payment_method);
            boolean[] selectedPM = getSelectedArray(viewModel.getPaymentMethodsSelected(), list);
            List<String> methodsList = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                methodsList.add(list.get(i).get("label"));
            }
            spinPM.setItems(methodsList, getString(R.string.lbl_all_ms), selected -> {
                // The gateway row is shown only while at least one checked method has other_value
                // "R". For example, with methods A (other_value R) and B, checking only B hides it
                // and checking A shows it. setShowPaymentGateway posts, so the gateway observer
                // reacts later on the main thread.
                boolean hasCredit = false;
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> data = list.get(i);
                    if ("R".equals(data.get("other_value")) && selected[i]) {
                        hasCredit = true;
                        break;
                    }
                }
                viewModel.setShowPaymentGateway(hasCredit);
                viewModel.setPaymentMethodsSelected(getSelectedString(selected, list));
            }, selectedPM);
        });


    }

    /**
     * Gateways act as a filter only while a method of type R is selected; fetchReport also ignores
     * the gateway selection while showPaymentGateway is false.
     */
    private void initPaymentGateway() {
        viewModel.getAllPaymentGateways().observe(this, list -> {
            MultiSpinner spinPG = findViewById(R.id.spin_gateway);

            // With no gateways the row is hidden and the showPaymentGateway observer is not set
            // up, so method changes do not reveal it.
            if (list.size() == 0) {
                findViewById(R.id.layout_gateways).setVisibility(View.GONE);
                return;
            }

            // getShowPaymentGateway turns an unset value into false, so the row starts hidden
            // until a method with other_value R is checked.
            viewModel.getShowPaymentGateway().observe(this, aBoolean -> findViewById(R.id.layout_gateways).setVisibility(aBoolean ? View.VISIBLE : View.GONE));
            boolean[] selectedPG = getSelectedArray(viewModel.getPaymentGatewaysSelected(), list);
            List<String> pgList = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                pgList.add(list.get(i).get("label"));
            }
            spinPG.setItems(pgList, getString(R.string.lbl_all_ms), selected -> viewModel.setPaymentGatewaysSelected(getSelectedString(selected, list)), selectedPG);
        });
    }

    /**
     * Called again after the customer picker returns, to refresh the label; the click listener is
     * simply set again.
     */
    private void initCustomerLayout() {

        TextView txtCustomer = findViewById(R.id.txt_customer);
        HashMap<String, String> custMap = viewModel.getCustomerSelected();
        if (custMap != null && custMap.size() > 0) {
            // Shows the selected customer names as a comma-separated list. The values' toString is
            // "[A, B]", and removing the first '[' and the first ']' gives "A, B".
            txtCustomer.setText(custMap.values().toString().replaceFirst("\\[", "").replaceFirst("]", ""));
        } else {
            txtCustomer.setText(getString(R.string.lbl_all_ms));
        }

        txtCustomer.setOnClickListener(view -> {
            Intent intent = new Intent(this, CustomerListActivity.class);
            intent.putExtra("is_select_mode", true);
            intent.putExtra("is_not_add_mode", true);
            intent.putExtra("multi_select_mode", true);
            intent.putExtra("arg_selected_id", viewModel.getCustomerSelected());
            // Request code ACTION_SELECT_CUSTOMER must match the branch in onActivityResult. The
            // current selection is passed in so the picker can pre-check those customers.
            startActivityForResult(intent, CommonKey.ACTION_SELECT_CUSTOMER);
        });
    }

    /**
     * Both branches act only on RESULT_OK, so cancelling a picker leaves the previous dates or
     * customers in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_DATE_RANGE) {
            if (resultCode == RESULT_OK) {
                // A missing extra falls back to the current time.
                viewModel.setStartDate(new Date(data.getLongExtra("arg_start_date", System.currentTimeMillis())));
                viewModel.setEndDate(new Date(data.getLongExtra("arg_end_date", System.currentTimeMillis())));
                updateDateButton();
            }
        } else if (requestCode == CommonKey.ACTION_SELECT_CUSTOMER) {
            if (resultCode == RESULT_OK) {
                // The picker returns a map under result_selected_ids. Its keys become the customer
                // ids sent with the report and its values the names shown in txt_customer.
                viewModel.setCustomerSelected((HashMap<String, String>) data.getExtras().getSerializable("result_selected_ids"));
                initCustomerLayout();
            }
        }
    }

    /**
     * Dates are defaulted only when the view model has none, so a recreated activity keeps the
     * chosen range. The end date becomes now, and the start date comes from the saved span index
     * (2 when none is saved) passed to DatePickerActivity.getStartDateByFixedSpan.
     */
    private void initDates() {
        if (viewModel.getStartDate() == null || viewModel.getEndDate() == null) {
            viewModel.setEndDate(Calendar.getInstance().getTime());
            int index = SharedPreferenceUtil.getInt("report_saved_date_span", 2);
            viewModel.setStartDate(DatePickerActivity.getStartDateByFixedSpan(index));
        }
        updateDateButton();
    }

    /**
     * Needs both dates to be set; initDates guarantees that before the first call.
     */
    private void updateDateButton() {
        ((Button) findViewById(R.id.btn_date_range)).setText(DateUtils.reportDateFormat.format(viewModel.getStartDate()) + " - " + DateUtils.reportDateFormat.format(viewModel.getEndDate()));
    }

    /**
     * Marks each list row as checked when its "value" equals a saved id in string form. The inner
     * search resumes at the index of the last match, so ids are matched in list order: for row
     * values [5, 7, 9] and saved [7, 9], rows 1 and 2 are checked. Returns null when nothing is
     * saved.
     */
    private boolean[] getSelectedArray(JSONArray array, List<HashMap<String, String>> list) {
        if (array != null && array.length() > 0) {
            boolean[] selected = new boolean[list.size()];
            try {
                int startIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> hashMap = list.get(i);
                    String id = hashMap.get("value");
                    for (int j = startIndex; j < array.length(); j++) {
                        String savedId = array.optString(j);
                        if (savedId.equals(id)) {
                            selected[i] = true;
                            startIndex = j;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return selected;
        }
        return null;
    }

    /**
     * Reverses getSelectedArray by collecting the "value" of each checked row as a Long, in row
     * order; a value that fails to parse is logged and skipped. Returns null rather than an empty
     * array when nothing is checked, and fetchReport reads that as no filter.
     */
    private JSONArray getSelectedString(boolean[] selected, List<HashMap<String, String>> labelIdNameList) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                try {
                    HashMap<String, String> keyValue = labelIdNameList.get(i);
                    array.put(Long.parseLong(keyValue.get("value")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (array.length() > 0) {
            return array;
        }
        return null;
    }

    /**
     * Returns true when the caller may fetch now, which is always the case from Android Q on.
     * Otherwise a denied permission triggers a request, preceded by a rationale dialog when the
     * system asks for one, and the method returns false so the fetch resumes in
     * onRequestPermissionsResult.
     */
    private boolean assertStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_permission_required)
                        .setMessage(R.string.msg_permission_storage_rational)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(PaymentsReportActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create().show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(PaymentsReportActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);

            }
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // REQUEST_STORAGE_PERMISSION is the request code used by both requestPermissions calls
        // above.
        if (requestCode == Constants.REQUEST_STORAGE_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Runs the export that was held back, using the format stored when the button was
                // pressed.
                fetchReport();
            } else {
                // permission denied

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.title_permission_denied)
                            .setMessage(getString(R.string.msg_permission_denied) + getString(R.string.msg_wish_grant_permission, getString(R.string.app_name)))
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showMessage(getString(R.string.msg_permission_grant));
                                }
                            })
                            .setCancelable(false)
                            .create().show();
                } else {
                    showMessage(getString(R.string.msg_permission_grant));
                    //show permission is necessary at this point.
                }
            }
        }
    }

    /**
     * Called when the base64 file write ends; a failed write is dropped without a message.
     */
    @Override
    public void onDownload(boolean success, String filePath, String format) {
        if (success) {
            openPDFToPreview(filePath, format);
        }
    }

    /**
     * Hops to the main thread because the callback can arrive from the disk executor; the preview
     * itself is opened by SalesReportActivity.openReport with the path and format.
     */
    @Override
    public void openPDFToPreview(String file, String type) {
        if (TextUtils.isEmpty(file)) return;
        //open preview
        AppExecutors.getInstance().mainThread().execute(() -> SalesReportActivity.openReport(this, file, type));
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
