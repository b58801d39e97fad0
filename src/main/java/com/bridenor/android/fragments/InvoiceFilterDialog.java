/*
 * Shows a dialog that cannot be cancelled, where the user picks filter criteria: status, customer
 * status, company, terms, sales rep, sent status, customer, job, date range and amount range. The
 * criteria are persisted through SharedPreferenceUtil under invoice_filter_ keys. onCreateDialog
 * inflates the layout into the view field. onActivityCreated then loads selections from saved
 * instance state or, on first creation, from preferences, wires the clear buttons and fills each
 * multi-select spinner from CommonsDAO queries. Spinner callbacks, onClick clear handlers and
 * onActivityResult update the selected* fields; saveFilter writes them back, clearFilter removes
 * them, and both notify the host's OnFilterListener and dismiss.
 */
package com.bridenor.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bridenor.android.R;
import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.dao.CommonKey;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.ui.report.DatePickerActivity;
import com.bridenor.android.widget.MultiSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick method handles every clear button,
 * dispatching on the clicked view's id.
 */
public class InvoiceFilterDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "InvoiceFilterDialog";
    /**
     * Bundle keys used by onSaveInstanceState. Most are written only when their value is
     * non-empty, so onActivityCreated checks containsKey before overwriting a field; the two
     * amount keys are always written.
     */
    private static final String SAVED_SELECTED_STATUS = "saved_status";
    private static final String SAVED_SELECTED_COMPANY = "saved_company";
    private static final String SAVED_SELECTED_SALES_REP = "saved_sales_rep";
    private static final String SAVED_SELECTED_SENT_STATUS = "saved_invoice_sent_status";
    private static final String SAVED_SELECTED_CUSTOMER = "saved_customer";
    private static final String SAVED_SELECTED_JOB = "saved_job";
    private static final String SAVED_SELECTED_TERMS = "saved_terms";
    private static final String SAVED_SELECTED_DATE_SPAN = "saved_date_span";
    private static final String SAVED_SELECTED_START_DATE = "saved_start_date";
    private static final String SAVED_SELECTED_END_DATE = "saved_end_date";
    private static final String SAVED_SELECTED_CUSTOMER_STATUS = "saved_customer_status";
    private static final String SAVED_SELECTED_AMOUNT_MIN = "saved_amount_min";
    private static final String SAVED_SELECTED_AMOUNT_MAX = "saved_amount_max";

    /**
     * Request code for the date range picker. The customer picker uses
     * CommonKey.ACTION_SELECT_CUSTOMER.
     */
    private static final int REQ_PICK_DATE_RANGE = 10;

    /**
     * Multi-select criteria held as JSON array strings such as "[3,7]" while the dialog is open,
     * or null when nothing is chosen. saveFilter stores them as "(3,7)" via getDBArrayString, and
     * onActivityCreated turns the stored form back into brackets via getJsonArrayString.
     */
    private String selectedStatus;
    private String selectedCompany;
    private String selectedSalesRep;
    private String selectedSentStatus;
    /**
     * Holds a single customer id string rather than an array; the customer clear button sets it to
     * "" and TextUtils.isEmpty treats that the same as null.
     */
    private String selectedCustomer;
    private String selectedJob;
    private String selectedTerms;
    private String selectedCustomerStatus;
    private String amountMin;
    private String amountMax;
    /**
     * 0 means no quick span, so startDate/endDate (if both set) define the range; a positive value
     * is a 1-based index into R.array.filter_date_options, as read by updateDateButton.
     */
    private int dateSpan;
    /**
     * Explicit range bounds, used only while dateSpan is 0; a span result from the picker sets
     * both to null.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Host activity cast in onAttach; stays null when the host does not implement
     * OnFilterListener, in which case clear/apply just persist and dismiss without notifying.
     */
    private OnFilterListener listener;
    /**
     * Root of the inflated filter layout, assigned in onCreateDialog and read by
     * onActivityCreated, onClick and the update helpers, so those must run after onCreateDialog.
     */
    private View view;
    private EditText editAmountMin;
    private EditText editAmountMax;

    /**
     * Each clear button is shown only while its criterion has a value; the visibility is
     * recomputed through shouldShowClearButton or set directly in the handlers.
     */
    private View btnInvoiceFilterClearCompany;
    private View btnInvoiceFilterClearSalesRep;
    private View btnInvoiceFilterClearCustomer;
    private View btnInvoiceFilterClearJob;
    private View btnInvoiceFilterClearSentStatus;
    private View btnInvoiceFilterClearTerms;
    private View btnInvoiceFilterClearDates;
    private View btnInvoiceFilterClearAmount;
    private View btnInvoiceFilterClearStatus;
    private View btnInvoiceFilterClearCustomerStatus;
    /**
     * Formats range bounds for the date button as a short month name, two-digit day and a
     * two-digit year preceded by an apostrophe; '' in the pattern is a literal single quote.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd ''yy", Locale.getDefault());
    /**
     * Kept in a field because the customer status spinner callback reads it to map checked indices
     * back to status ids.
     */
    private List<HashMap<String, String>> customerStatusList;

    /**
     * Creates the dialog with an empty arguments bundle and shows it on the activity's support
     * fragment manager under TAG.
     */
    public static void show(FragmentActivity fragmentActivity) {
        DialogFragment dialog = new InvoiceFilterDialog();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        dialog.show(fragmentActivity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement OnFilterListener throws ClassCastException here,
            // which is caught and printed, leaving listener null.
            listener = (OnFilterListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // With cancel disabled, the dialog closes only through its two buttons, so every close
        // path goes through clearFilter or saveFilter.
        setCancelable(false);
        final Activity activity = getActivity();
        if (activity == null)
            return super.onCreateDialog(bundle);

        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is inflated with no parent because AlertDialog.setView attaches it; the
        // result is stored in the field for onActivityCreated to populate.
        view = inflater.inflate(R.layout.invoice_filter, null);
        // The positive button, labelled clear, runs clearFilter; the negative button, labelled
        // apply, runs saveFilter. Both helpers notify the listener and dismiss.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.filter_title)
                .setPositiveButton(R.string.clear, (dialogInterface, which) -> clearFilter()).setCancelable(false)
                .setNegativeButton(R.string.filter_apply, (dialogInterface, which) -> saveFilter()).setView(view).create();
        return dialog;
    }

    private void clearFilter() {
        // Removes every stored criterion so the next open starts empty; the on-flag is written as
        // false rather than removed, and save() is called once after all edits.
        SharedPreferenceUtil.remove("invoice_filter_date_span");
        SharedPreferenceUtil.remove("invoice_filter_date_start");
        SharedPreferenceUtil.remove("invoice_filter_date_end");
        SharedPreferenceUtil.remove("invoice_filter_status");
        SharedPreferenceUtil.remove("invoice_filter_customer_status");
        SharedPreferenceUtil.remove("invoice_filter_company");
        SharedPreferenceUtil.remove("invoice_filter_sales_rep");
        SharedPreferenceUtil.remove("invoice_filter_terms");
        SharedPreferenceUtil.remove("invoice_filter_job");
        SharedPreferenceUtil.remove("invoice_filter_sent_status");
        SharedPreferenceUtil.remove("invoice_filter_customer");
        SharedPreferenceUtil.putValue("invoice_filter_on", false);
        SharedPreferenceUtil.remove("invoice_filter_amount_min");
        SharedPreferenceUtil.remove("invoice_filter_amount_max");
        SharedPreferenceUtil.save();

        // The listener is told before dismiss so the host can reload with the preferences just
        // written.
        if (listener != null)
            listener.onFilter();
        dismiss();
    }

    private String getDBArrayString(String ids) {
        // Converts the in-memory JSON form to the stored form by replacing the first '[' and first
        // ']', e.g. "[3,7]" becomes "(3,7)"; null or "" is returned unchanged.
        return !TextUtils.isEmpty(ids) ? ids.replaceFirst("\\[", "\\(").replaceFirst("\\]", "\\)") : ids;
    }

    private String getJsonArrayString(String ids) {
        // Reverses getDBArrayString on load, e.g. "(3,7)" becomes "[3,7]". A value with no
        // parentheses, such as a single customer id, passes through unchanged.
        return !TextUtils.isEmpty(ids) ? ids.replaceFirst("\\(", "\\[").replaceFirst("\\)", "\\]") : ids;
    }

    private boolean[] getSelectedArray(String selectedIds, List<HashMap<String, String>> spinnerValues) {
        // Returns null (no preselection) when the id string is empty, too short to hold an
        // element, or not parseable as a JSON array; otherwise returns one flag per spinner row.
        boolean[] selectedIndexArray = null;
        // The length check skips "[]" and similar two-character strings, which hold no ids.
        if (!TextUtils.isEmpty(selectedIds) && selectedIds.length() > 2) {
            try {
                JSONArray idsArray = new JSONArray(selectedIds);
                selectedIndexArray = new boolean[spinnerValues.size()];
                int i, j;
                // For each spinner row in order, the id list is searched starting from the
                // position of the previous match. With ids [3,7] and row values 3,5,7: row 0
                // matches k=0, row 1 finds nothing, and row 2 matches k=1, giving
                // [true,false,true].
                for (i = 0, j = 0; i < spinnerValues.size(); i++) {
                    String spinnerValue = spinnerValues.get(i).get("value");
                    for (int k = j; k < idsArray.length(); k++) {
                        // optString renders numeric JSON elements as text, so a stored 3 compares
                        // equal to the row value "3".
                        if (idsArray.optString(k).equals(spinnerValue)) {
                            selectedIndexArray[i] = true;
                            // Remembering the match position lets the next row's search skip ids
                            // already passed, which relies on ids being stored in the same order
                            // the spinner lists its rows.
                            j = k;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return selectedIndexArray;
    }

    private String getSelectedString(boolean[] selectedIndexArray, List<HashMap<String, String>> spinnerValues) {
        // Builds the JSON array for the checked rows, converting each row value to a long so that
        // the stored form is numeric, e.g. rows 0 and 2 with values "3" and "7" give "[3,7]".
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < selectedIndexArray.length; i++) {
            if (selectedIndexArray[i]) {
                try {
                    // A row whose value is not a valid long is skipped after printing the
                    // exception, so it never reaches the stored filter.
                    jsonArray.put(Long.parseLong(spinnerValues.get(i).get("value")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (jsonArray.length() > 0) {
            return jsonArray.toString();
        }
        // Returns null rather than "[]" when nothing is checked, so the field reads as unset to
        // TextUtils.isEmpty and saveFilter removes the preference.
        return null;
    }

    private void initDates() {
        // Date setup consists only of refreshing the date button text and its clear button from
        // the current dateSpan/startDate/endDate.
        updateDateButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved instance state, present after recreation, takes precedence over preferences so
        // that unsaved edits made in the open dialog survive.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_SELECTED_STATUS))
                selectedStatus = savedInstanceState.getString(SAVED_SELECTED_STATUS);
            if (savedInstanceState.containsKey(SAVED_SELECTED_CUSTOMER_STATUS))
                selectedCustomerStatus = savedInstanceState.getString(SAVED_SELECTED_CUSTOMER_STATUS);
            if (savedInstanceState.containsKey(SAVED_SELECTED_SENT_STATUS))
                selectedSentStatus = savedInstanceState.getString(SAVED_SELECTED_SENT_STATUS);
            if (savedInstanceState.containsKey(SAVED_SELECTED_COMPANY))
                selectedCompany = savedInstanceState.getString(SAVED_SELECTED_COMPANY);
            if (savedInstanceState.containsKey(SAVED_SELECTED_SALES_REP))
                selectedSalesRep = savedInstanceState.getString(SAVED_SELECTED_SALES_REP);
            if (savedInstanceState.containsKey(SAVED_SELECTED_TERMS))
                selectedTerms = savedInstanceState.getString(SAVED_SELECTED_TERMS);
            if (savedInstanceState.containsKey(SAVED_SELECTED_CUSTOMER))
                selectedCustomer = savedInstanceState.getString(SAVED_SELECTED_CUSTOMER);
            if (savedInstanceState.containsKey(SAVED_SELECTED_JOB))
                selectedJob = savedInstanceState.getString(SAVED_SELECTED_JOB);
            if (savedInstanceState.containsKey(SAVED_SELECTED_AMOUNT_MIN))
                amountMin = savedInstanceState.getString(SAVED_SELECTED_AMOUNT_MIN);
            if (savedInstanceState.containsKey(SAVED_SELECTED_AMOUNT_MAX))
                amountMax = savedInstanceState.getString(SAVED_SELECTED_AMOUNT_MAX);
            // A saved span excludes explicit dates; start and end are restored only when no span
            // key was saved, each defaulting to the current time if missing.
            if (savedInstanceState.containsKey((SAVED_SELECTED_DATE_SPAN))) {
                dateSpan = savedInstanceState.getInt(SAVED_SELECTED_DATE_SPAN, 0);
            } else if (savedInstanceState.containsKey(SAVED_SELECTED_START_DATE)) {
                startDate = new Date(savedInstanceState.getLong(SAVED_SELECTED_START_DATE, System.currentTimeMillis()));
                endDate = new Date(savedInstanceState.getLong(SAVED_SELECTED_END_DATE, System.currentTimeMillis()));
            }
        } else {
            // Stored values are in the parenthesized form, so each is converted back to a JSON
            // array string before the spinners parse it.
            selectedStatus = getJsonArrayString(SharedPreferenceUtil.getString("invoice_filter_status", null));
            selectedCustomerStatus = getJsonArrayString(SharedPreferenceUtil.getString("invoice_filter_customer_status", null));
            selectedSentStatus = getJsonArrayString(SharedPreferenceUtil.getString("invoice_filter_sent_status", null));
            selectedCompany = getJsonArrayString(SharedPreferenceUtil.getString("invoice_filter_company", null));
            selectedSalesRep = getJsonArrayString(SharedPreferenceUtil.getString("invoice_filter_sales_rep", null));
            selectedTerms = getJsonArrayString(SharedPreferenceUtil.getString("invoice_filter_terms", null));
            selectedCustomer = getJsonArrayString(SharedPreferenceUtil.getString("invoice_filter_customer", null));
            selectedJob = getJsonArrayString(SharedPreferenceUtil.getString("invoice_filter_job", null));

            // Dates are read only when no span is stored, mirroring saveFilter, which removes
            // start/end whenever it stores a span.
            dateSpan = SharedPreferenceUtil.getInt("invoice_filter_date_span", 0);
            amountMin = SharedPreferenceUtil.getString("invoice_filter_amount_min", null);
            amountMax = SharedPreferenceUtil.getString("invoice_filter_amount_max", null);
            if (dateSpan == 0) {
                if (SharedPreferenceUtil.contains("invoice_filter_date_start")) {
                    startDate = new Date(SharedPreferenceUtil.getLong("invoice_filter_date_start", System.currentTimeMillis()));
                }
                if (SharedPreferenceUtil.contains("invoice_filter_date_end")) {
                    endDate = new Date(SharedPreferenceUtil.getLong("invoice_filter_date_end", System.currentTimeMillis()));
                }
            }
        }

        // Clear buttons are looked up and wired before the spinners are filled, because the
        // spinner callbacks call shouldShowClearButton on these fields.
        btnInvoiceFilterClearCompany = view.findViewById(R.id.quote_filter_company_clear);
        btnInvoiceFilterClearCompany.setOnClickListener(this);
        if (SystemPreference.enableMulitpleCompany) {
            view.findViewById(R.id.quote_filter_term_layout).setVisibility(View.GONE);
        }

        btnInvoiceFilterClearTerms = view.findViewById(R.id.quote_filter_term_clear);
        btnInvoiceFilterClearTerms.setOnClickListener(this);

        btnInvoiceFilterClearCustomer = view.findViewById(R.id.quote_filter_customer_clear);
        btnInvoiceFilterClearCustomer.setOnClickListener(this);

        btnInvoiceFilterClearCustomerStatus = view.findViewById(R.id.quote_filter_customer_status_clear);
        btnInvoiceFilterClearCustomerStatus.setOnClickListener(this);

        btnInvoiceFilterClearStatus = view.findViewById(R.id.quote_filter_status_clear);
        btnInvoiceFilterClearStatus.setOnClickListener(this);
        // This initial GONE is recomputed a few lines below by shouldShowClearButton from
        // selectedStatus.
        btnInvoiceFilterClearStatus.setVisibility(View.GONE);

        btnInvoiceFilterClearSentStatus = view.findViewById(R.id.quote_filter_sent_status_clear);
        btnInvoiceFilterClearSentStatus.setOnClickListener(this);

        btnInvoiceFilterClearJob = view.findViewById(R.id.quote_filter_job_clear);
        btnInvoiceFilterClearJob.setOnClickListener(this);

        btnInvoiceFilterClearSalesRep = view.findViewById(R.id.quote_filter_sales_rep_clear);
        btnInvoiceFilterClearSalesRep.setOnClickListener(this);

        btnInvoiceFilterClearDates = view.findViewById(R.id.quote_filter_date_clear);
        btnInvoiceFilterClearDates.setOnClickListener(this);

        btnInvoiceFilterClearAmount = view.findViewById(R.id.quote_filter_amount_clear);
        btnInvoiceFilterClearAmount.setOnClickListener(this);

        // Shows each clear button only if its restored selection is non-empty; the spinner setup
        // methods below may set some selections to null afterwards.
        shouldShowClearButton(btnInvoiceFilterClearCompany, selectedCompany);
        shouldShowClearButton(btnInvoiceFilterClearCustomer, selectedCustomer);
        shouldShowClearButton(btnInvoiceFilterClearCustomerStatus, selectedCustomerStatus);
        shouldShowClearButton(btnInvoiceFilterClearStatus, selectedStatus);
        shouldShowClearButton(btnInvoiceFilterClearSentStatus, selectedSentStatus);
        shouldShowClearButton(btnInvoiceFilterClearJob, selectedJob);
        shouldShowClearButton(btnInvoiceFilterClearSalesRep, selectedSalesRep);
        shouldShowClearButton(btnInvoiceFilterClearTerms, selectedTerms);

        // Amounts are plain text; the clear button shows if either bound is present.
        if (TextUtils.isEmpty(amountMin) && TextUtils.isEmpty(amountMax)) {
            btnInvoiceFilterClearAmount.setVisibility(View.GONE);
        } else {
            btnInvoiceFilterClearAmount.setVisibility(View.VISIBLE);
        }

        // updateDateButton already sets the date clear button; this check repeats the same rule:
        // it is hidden only when there is no span and at least one bound is missing.
        initDates();
        if ((startDate == null || endDate == null) && dateSpan == 0) {
            btnInvoiceFilterClearDates.setVisibility(View.GONE);
        } else {
            btnInvoiceFilterClearDates.setVisibility(View.VISIBLE);
        }

        setStatus(view);
        // The customer status rows are fetched here and kept in the field that the spinner
        // callback uses later.
        customerStatusList = CommonsDAO.getSpinnerValues("Status", "STAT_Description",
                "STAT_Status_ID", "STAT_Link_Code='CUST'", "STAT_Sort",
                null);
        setCustomerStatus(view, R.id.quote_filter_customer_status_spinner, R.id.quote_filter_customer_status_layout,
                customerStatusList, SAVED_SELECTED_CUSTOMER_STATUS);
        setCompany(view);
        setTerms(view);
        setSalesRep(view);
        setSentStatus(view);
        setCustomer(view);

        // The amount fields are the source of truth for amounts from now on: saveFilter and
        // onSaveInstanceState read the EditText contents, not amountMin/amountMax.
        editAmountMin = view.findViewById(R.id.quote_filter_amount_min);
        editAmountMin.setText(amountMin);
        editAmountMax = view.findViewById(R.id.quote_filter_amount_max);
        editAmountMax.setText(amountMax);
        // date range picker
        View viewDate = view.findViewById(R.id.quote_filter_date);
        // Opens the date picker with the current choice, either the span or whichever explicit
        // bounds exist; the result returns to onActivityResult under REQ_PICK_DATE_RANGE.
        viewDate.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), DatePickerActivity.class);
            if (dateSpan > 0) {
                intent.putExtra("arg_date_span", dateSpan);
            } else {
                if (startDate != null)
                    intent.putExtra("arg_start_date", startDate.getTime());
                if (endDate != null)
                    intent.putExtra("arg_end_date", endDate.getTime());
            }
            intent.putExtra("arg_quick_date", true);
            startActivityForResult(intent, REQ_PICK_DATE_RANGE);
        });

        View btnCustomerFilter = view.findViewById(R.id.quote_filter_customer);
        btnCustomerFilter.setOnClickListener(view -> {
            // The customer list is opened in select mode; the chosen customer comes back as a JSON
            // string in onActivityResult.
            Intent intent = new Intent(getActivity(), CustomerListActivity.class);
            intent.putExtra("is_select_mode", true);
            // ACTION_SELECT_CUSTOMER is the request code handled in onActivityResult for the chosen
            // customer.
            startActivityForResult(intent, CommonKey.ACTION_SELECT_CUSTOMER);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_PICK_DATE_RANGE:
                if (resultCode == Activity.RESULT_OK) {
                    // A span result replaces any explicit range by nulling both dates; otherwise
                    // the span is reset to 0 and both bounds are taken from the extras, defaulting
                    // to the current time when absent.
                    if (data.hasExtra("arg_date_span")) {
                        // If the key is present but does not hold an int, getIntExtra falls back
                        // to 1, the first option.
                        dateSpan = data.getIntExtra("arg_date_span", 1);
                        startDate = null;
                        endDate = null;
                    } else {
                        dateSpan = 0;
                        startDate = new Date(
                                data.getLongExtra("arg_start_date", System.currentTimeMillis()));
                        endDate = new Date(
                                data.getLongExtra("arg_end_date", System.currentTimeMillis()));
                    }
                    updateDateButton();
                }
                break;
            // customer picked from the customer list
            case CommonKey.ACTION_SELECT_CUSTOMER:
                // The activity check guards against a result arriving after the fragment was
                // detached.
                if (getActivity() != null && resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String jsonCustomer = bundle.getString("jsonCustomer");
                    try {
                        JSONObject joCustomer = new JSONObject(jsonCustomer);
                        // Only the customer id is kept; the job selection is reset because jobs
                        // are listed per customer, and updateCustomerButton reloads the job
                        // spinner for the new id.
                        selectedCustomer = joCustomer.optString("CUST_Customer_ID");
                        selectedJob = null;
                        updateCustomerButton(selectedCustomer, joCustomer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each case resets one criterion's widget, its field and its clear button, so that a later
        // saveFilter drops that criterion from preferences.
        switch (view.getId()) {
            case R.id.quote_filter_amount_clear:
                // Clearing the text is enough, since saveFilter reads the amounts straight from
                // these EditTexts.
                editAmountMin.setText("");
                editAmountMax.setText("");
                btnInvoiceFilterClearAmount.setVisibility(View.GONE);
                break;
            case R.id.quote_filter_company_clear:
                MultiSpinner spinnerCompany = this.view.findViewById(R.id.quote_filter_company_spinner);
                spinnerCompany.clear();
                btnInvoiceFilterClearCompany.setVisibility(View.GONE);
                selectedCompany = null;
                break;

            case R.id.quote_filter_customer_clear:
                TextView btnCustomerFilter = this.view.findViewById(R.id.quote_filter_customer);
                btnCustomerFilter.setText(R.string.all);
                // The customer is reset to "" rather than null; both count as empty in saveFilter
                // and onSaveInstanceState.
                selectedCustomer = "";

                // Jobs depend on the customer, so when the job row is showing, its clear handler
                // is triggered programmatically to reset selectedJob and the spinner before the
                // row is hidden.
                if (SystemPreference.defUseJob
                        && this.view.findViewById(R.id.quote_filter_job_layout).getVisibility() == View.VISIBLE) {
                    this.view.findViewById(R.id.quote_filter_job_clear).performClick();
                    this.view.findViewById(R.id.quote_filter_job_layout).setVisibility(View.GONE);
                }
                btnInvoiceFilterClearCustomer.setVisibility(View.GONE);
                break;

            case R.id.quote_filter_customer_status_clear:
                MultiSpinner spinnerCustomerStatus = this.view.findViewById(R.id.quote_filter_customer_status_spinner);
                spinnerCustomerStatus.clear();
                selectedCustomerStatus = null;
                btnInvoiceFilterClearCustomerStatus.setVisibility(View.GONE);
                break;

            // Resets all three date fields so both saveFilter and updateDateButton treat the range
            // as unset.
            case R.id.quote_filter_date_clear:
                TextView btnDate = this.view.findViewById(R.id.quote_filter_date);
                btnDate.setText(R.string.all);
                btnInvoiceFilterClearDates.setVisibility(View.GONE);
                startDate = null;
                endDate = null;
                dateSpan = 0;
                break;

            case R.id.quote_filter_job_clear:
                MultiSpinner spinnerJobs = this.view.findViewById(R.id.quote_filter_job_spinner);
                spinnerJobs.clear();
                selectedJob = null;
                btnInvoiceFilterClearJob.setVisibility(View.GONE);
                break;

            case R.id.quote_filter_sales_rep_clear:
                MultiSpinner spinnerSalesRep = this.view.findViewById(R.id.quote_filter_sales_rep_spinner);
                spinnerSalesRep.clear();
                btnInvoiceFilterClearSalesRep.setVisibility(View.GONE);
                selectedSalesRep = null;
                break;

            case R.id.quote_filter_sent_status_clear:
                MultiSpinner spinnerSentStatus = this.view.findViewById(R.id.quote_filter_sent_status_spinner);
                spinnerSentStatus.clear();
                selectedSentStatus = null;
                btnInvoiceFilterClearSentStatus.setVisibility(View.GONE);
                break;

            case R.id.quote_filter_status_clear:
                MultiSpinner spinnerStatus = this.view.findViewById(R.id.quote_filter_status_spinner);
                spinnerStatus.clear();
                selectedStatus = null;
                btnInvoiceFilterClearStatus.setVisibility(View.GONE);
                break;

            case R.id.quote_filter_term_clear:
                MultiSpinner spinnerTerm = this.view.findViewById(R.id.quote_filter_term_spinner);
                spinnerTerm.clear();
                btnInvoiceFilterClearTerms.setVisibility(View.GONE);
                selectedTerms = null;
                break;
            default:
                break;
        }
    }

    /**
     * Saves the current filter selections.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A span is saved only when positive, which lets onActivityCreated use containsKey on the
        // span key to choose between span and explicit dates.
        if (dateSpan > 0) {
            outState.putInt(SAVED_SELECTED_DATE_SPAN, dateSpan);
        }
        if (startDate != null)
            outState.putLong(SAVED_SELECTED_START_DATE, startDate.getTime());
        if (endDate != null)
            outState.putLong(SAVED_SELECTED_END_DATE, endDate.getTime());

        if (selectedStatus != null && selectedStatus.length() > 0)
            outState.putString(SAVED_SELECTED_STATUS, selectedStatus);
        if (selectedSentStatus != null && selectedSentStatus.length() > 0)
            outState.putString(SAVED_SELECTED_SENT_STATUS, selectedSentStatus);
        if (selectedJob != null && selectedJob.length() > 0)
            outState.putString(SAVED_SELECTED_JOB, selectedJob);
        if (selectedCompany != null && selectedCompany.length() > 0)
            outState.putString(SAVED_SELECTED_COMPANY, selectedCompany);
        if (selectedSalesRep != null && selectedSalesRep.length() > 0)
            outState.putString(SAVED_SELECTED_SALES_REP, selectedSalesRep);
        if (selectedTerms != null && selectedTerms.length() > 0)
            outState.putString(SAVED_SELECTED_TERMS, selectedTerms);
        // Amounts are always written, possibly as empty strings, and are taken from the EditTexts
        // so that typed but unsaved values survive recreation.
        outState.putString(SAVED_SELECTED_AMOUNT_MIN, editAmountMin.getText().toString().trim());
        outState.putString(SAVED_SELECTED_AMOUNT_MAX, editAmountMax.getText().toString().trim());
        if (selectedCustomerStatus != null && selectedCustomerStatus.length() > 0)
            outState.putString(SAVED_SELECTED_CUSTOMER_STATUS, selectedCustomerStatus);
        // The customer uses TextUtils.isEmpty because clearing sets it to "" rather than null.
        if (!TextUtils.isEmpty(selectedCustomer))
            outState.putString(SAVED_SELECTED_CUSTOMER, selectedCustomer);
    }

    private void saveFilter() {
        // Each criterion is either written or removed, so a criterion cleared in the dialog cannot
        // linger from an earlier save; hasFilter becomes true if any criterion was written.
        boolean hasFilter = false;
        // A span and an explicit range are mutually exclusive in storage: storing one removes the
        // other's keys.
        if (dateSpan > 0) {
            SharedPreferenceUtil.putValue("invoice_filter_date_span", dateSpan);
            SharedPreferenceUtil.remove("invoice_filter_date_start");
            SharedPreferenceUtil.remove("invoice_filter_date_end");
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_date_span");
            // An explicit range is stored only when both bounds exist; a half range is dropped
            // entirely.
            if (startDate != null && endDate != null) {
                SharedPreferenceUtil.putValue("invoice_filter_date_start", startDate.getTime());
                SharedPreferenceUtil.putValue("invoice_filter_date_end", endDate.getTime());
                hasFilter = true;
            } else {
                SharedPreferenceUtil.remove("invoice_filter_date_start");
                SharedPreferenceUtil.remove("invoice_filter_date_end");
            }
        }

        // Array criteria are stored in the parenthesized form, e.g. "[3,7]" is stored as "(3,7)".
        if (!TextUtils.isEmpty(selectedStatus)) {
            SharedPreferenceUtil.putValue("invoice_filter_status", getDBArrayString(selectedStatus));
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_status");
        }
        if (!TextUtils.isEmpty(selectedCustomerStatus)) {
            SharedPreferenceUtil.putValue("invoice_filter_customer_status", getDBArrayString(selectedCustomerStatus));
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_customer_status");
        }
        if (!TextUtils.isEmpty(selectedCompany)) {
            SharedPreferenceUtil.putValue("invoice_filter_company", getDBArrayString(selectedCompany));
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_company");
        }
        if (!TextUtils.isEmpty(selectedSalesRep)) {
            SharedPreferenceUtil.putValue("invoice_filter_sales_rep", getDBArrayString(selectedSalesRep));
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_sales_rep");
        }
        if (!TextUtils.isEmpty(selectedTerms)) {
            SharedPreferenceUtil.putValue("invoice_filter_terms", getDBArrayString(selectedTerms));
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_terms");
        }
        if (!TextUtils.isEmpty(selectedSentStatus)) {
            SharedPreferenceUtil.putValue("invoice_filter_sent_status", getDBArrayString(selectedSentStatus));
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_sent_status");
        }
        if (!TextUtils.isEmpty(selectedJob)) {
            SharedPreferenceUtil.putValue("invoice_filter_job", getDBArrayString(selectedJob));
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_job");
        }
        // The customer is a single id, so it is stored as is, without the bracket conversion.
        if (!TextUtils.isEmpty(selectedCustomer)) {
            SharedPreferenceUtil.putValue("invoice_filter_customer", selectedCustomer);
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_customer");
        }

        // Amounts are trimmed text from the fields; they are not parsed here, so any entered text
        // is stored.
        String amountMinStr = editAmountMin.getText().toString().trim();
        if (!TextUtils.isEmpty(amountMinStr)) {
            SharedPreferenceUtil.putValue("invoice_filter_amount_min", amountMinStr);
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_amount_min");
        }
        String amountMaxStr = editAmountMax.getText().toString().trim();
        if (!TextUtils.isEmpty(amountMaxStr)) {
            SharedPreferenceUtil.putValue("invoice_filter_amount_max", amountMaxStr);
            hasFilter = true;
        } else {
            SharedPreferenceUtil.remove("invoice_filter_amount_max");
        }

        // The on-flag summarizes whether any criterion is active, and a single save() then
        // persists all the edits made above.
        SharedPreferenceUtil.putValue("invoice_filter_on", hasFilter);
        SharedPreferenceUtil.save();

        if (listener != null)
            listener.onFilter();
        dismiss();
    }

    /**
     * Fills the company spinner from CommonsDAO rows, which come back as maps with "label" and
     * "value" keys; the stored selection is mapped to checked rows through getSelectedArray.
     */
    private void setCompany(View view) {
        MultiSpinner spinnerCompany = view.findViewById(R.id.quote_filter_company_spinner);
        spinnerCompany.setTitle(R.string.filter_company);

        List<HashMap<String, String>> spinnerValues = CommonsDAO.getSpinnerValues("Company",
                "COMP_Name", "COMP_ID", "COMP_Active=1",
                "COMP_Name", null);
        if (spinnerValues.size() > 0) {
            boolean[] selectedIndexArray = getSelectedArray(selectedCompany, spinnerValues);

            view.findViewById(R.id.quote_filter_company_layout).setVisibility(View.VISIBLE);
            List<String> items = new ArrayList<>(spinnerValues.size());
            for (int i = 0; i < spinnerValues.size(); i++) {
                items.add(spinnerValues.get(i).get("label"));
            }
            // The spinner callback receives one flag per row; getSelectedString turns the flags
            // into the JSON id array, and the clear button follows the result.
            spinnerCompany.setItems(items, getString(R.string.all), selectedItems -> {
                selectedCompany = getSelectedString(selectedItems, spinnerValues);
                shouldShowClearButton(btnInvoiceFilterClearCompany, selectedCompany);
            }, selectedIndexArray);
        } else {
            // With no rows the whole row is hidden and the selection dropped, so saveFilter
            // removes any stored company filter.
            view.findViewById(R.id.quote_filter_company_layout).setVisibility(View.GONE);
            spinnerCompany.setAdapter(null);
            selectedCompany = null;
        }
    }

    /**
     * Same pattern as setCompany, for terms rows; an empty result hides the row and drops the
     * terms selection.
     */
    private void setTerms(View view) {
        MultiSpinner spinnerTerms = view.findViewById(R.id.quote_filter_term_spinner);
        spinnerTerms.setTitle(R.string.filter_term);

        List<HashMap<String, String>> spinnerValues = CommonsDAO.getSpinnerValues("Terms",
                "TERM_Description", "TERM_ID", null, "TERM_Sort", null);
        if (spinnerValues.size() > 0) {
            boolean[] selectedIndexArray = getSelectedArray(selectedTerms, spinnerValues);

            view.findViewById(R.id.quote_filter_term_layout).setVisibility(View.VISIBLE);
            List<String> items = new ArrayList<>(spinnerValues.size());
            for (int i = 0; i < spinnerValues.size(); i++) {
                items.add(spinnerValues.get(i).get("label"));
            }
            spinnerTerms.setItems(items, getString(R.string.all), selectedItems -> {
                selectedTerms = getSelectedString(selectedItems, spinnerValues);
                shouldShowClearButton(btnInvoiceFilterClearTerms, selectedTerms);
            }, selectedIndexArray);
        } else {
            view.findViewById(R.id.quote_filter_term_layout).setVisibility(View.GONE);
            spinnerTerms.setAdapter(null);
            selectedTerms = null;
        }
    }

    /**
     * Same pattern as setCompany, for sales rep rows; an empty result hides the row and drops the
     * sales rep selection.
     */
    private void setSalesRep(View view) {
        MultiSpinner spinnerSalesRep = view.findViewById(R.id.quote_filter_sales_rep_spinner);
        spinnerSalesRep.setTitle(R.string.filter_sales_rep);

        List<HashMap<String, String>> spinnerValues = CommonsDAO.getSpinnerValues("Sales_Rep",
                "CSR_Name", "CSR_ID", "CSR_Active=1",
                "CSR_Sort", null);
        if (spinnerValues.size() > 0) {
            boolean[] selectedIndexArray = getSelectedArray(selectedSalesRep, spinnerValues);

            view.findViewById(R.id.quote_filter_sales_rep_layout).setVisibility(View.VISIBLE);
            List<String> items = new ArrayList<>(spinnerValues.size());
            for (int i = 0; i < spinnerValues.size(); i++) {
                items.add(spinnerValues.get(i).get("label"));
            }
            spinnerSalesRep.setItems(items, getString(R.string.all), selectedItems -> {
                selectedSalesRep = getSelectedString(selectedItems, spinnerValues);
                shouldShowClearButton(btnInvoiceFilterClearSalesRep, selectedSalesRep);
            }, selectedIndexArray);
        } else {
            view.findViewById(R.id.quote_filter_sales_rep_layout).setVisibility(View.GONE);
            spinnerSalesRep.setAdapter(null);
            selectedSalesRep = null;
        }
    }

    /**
     * Treats null and "" alike through TextUtils.isEmpty, which covers both the null set by the
     * spinner callbacks and the "" set by the customer clear.
     */
    private void shouldShowClearButton(View btnClear, String selectedString) {
        if (TextUtils.isEmpty(selectedString)) {
            btnClear.setVisibility(View.GONE);
        } else {
            btnClear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a stored customer, loads its detail through CustomerDAO so that the button shows a name
     * and the job spinner is filled; otherwise the button shows the "all" label.
     */
    private void setCustomer(View view) {
        shouldShowClearButton(btnInvoiceFilterClearCustomer, selectedCustomer);
        if (!TextUtils.isEmpty(selectedCustomer)) {
            JSONObject joCustomer = CustomerDAO.getCustomerDetail(selectedCustomer, true);
            updateCustomerButton(selectedCustomer, joCustomer);
        } else {
            TextView btnCustomerFilter = view.findViewById(R.id.quote_filter_customer);
            btnCustomerFilter.setText(R.string.all);
        }
    }

    /**
     * Builds the customer status spinner from the list passed in, using the given spinner and row
     * ids; an empty list hides the row and drops the selection.
     */
    private void setCustomerStatus(View view, int id, int tagId, List<HashMap<String, String>> list, String savedkey) {
        MultiSpinner spinnerCustomerStatus = view.findViewById(id);
        spinnerCustomerStatus.setTitle(R.string.filter_customer_status);
        if (list.size() > 0) {
            boolean[] selectedIndexArray = getSelectedArray(selectedCustomerStatus, list);

            view.findViewById(tagId).setVisibility(View.VISIBLE);
            List<String> items = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                items.add(list.get(i).get("label"));
            }
            spinnerCustomerStatus.setItems(items, getString(R.string.all), selectedItems -> {
                // The callback indexes customerStatusList, which onActivityCreated passes in as
                // list, so row indices line up.
                selectedCustomerStatus = getSelectedString(selectedItems, customerStatusList);
                shouldShowClearButton(btnInvoiceFilterClearCustomerStatus, selectedCustomerStatus);
            }, selectedIndexArray);
        } else {
            view.findViewById(tagId).setVisibility(View.GONE);
            spinnerCustomerStatus.setAdapter(null);
            selectedCustomerStatus = null;
        }
    }

    /**
     * Fills the job spinner with the jobs of the given customer; with no customer id, or no
     * matching jobs, the job row is hidden and the adapter removed.
     */
    private void setJob(View view, String customerId) {
        MultiSpinner spinnerJobs = view.findViewById(R.id.quote_filter_job_spinner);
        spinnerJobs.setTitle(R.string.filter_job);

        if (!TextUtils.isEmpty(customerId)) {
            // The customer id is concatenated directly into the where clause passed to
            // getSpinnerValues.
            List<HashMap<String, String>> spinnerValues = CommonsDAO.getSpinnerValues("Jobs",
                    "JOBS_Description", "JOBS_Job_ID",
                    "JOBS_Customer_ID=" + customerId + " AND JOBS_Active=1 AND JOBS_deleted != 1",
                    "JOBS_Description", null);

            if (spinnerValues.size() > 0) {
                // The restored job selection is matched against this customer's jobs; ids not
                // among them are simply left unchecked.
                boolean[] selectedIndexArray = getSelectedArray(selectedJob, spinnerValues);
                view.findViewById(R.id.quote_filter_job_layout).setVisibility(View.VISIBLE);
                List<String> items = new ArrayList<>(spinnerValues.size());
                for (int i = 0; i < spinnerValues.size(); i++) {
                    items.add(spinnerValues.get(i).get("label"));
                }
                spinnerJobs.setItems(items, getString(R.string.all), selectedItems -> {
                    selectedJob = getSelectedString(selectedItems, spinnerValues);
                    shouldShowClearButton(btnInvoiceFilterClearJob, selectedJob);
                }, selectedIndexArray);
            } else {
                view.findViewById(R.id.quote_filter_job_layout).setVisibility(View.GONE);
                spinnerJobs.setAdapter(null);
            }
        } else {
            view.findViewById(R.id.quote_filter_job_layout).setVisibility(View.GONE);
            spinnerJobs.setAdapter(null);
        }
    }

    /**
     * Sent status uses a fixed list of three codes paired with the first three labels of
     * R.array.sent_status, so that array needs at least three entries.
     */
    private void setSentStatus(View view) {
        MultiSpinner spinnerSentStatus = view.findViewById(R.id.quote_filter_sent_status_spinner);
        spinnerSentStatus.setTitle(R.string.filter_sent_status);
        String[] statusNames = getResources().getStringArray(R.array.sent_status);
        String[] statusValues = {"S", "N", "E"};
        String[] statusLabels = {statusNames[0], statusNames[1], statusNames[2]};

        // Starts with every row unchecked; the stored codes then set the matching flags, and an
        // unparseable value leaves all rows unchecked.
        boolean[] selectedIndexArray = new boolean[3];
        if (!TextUtils.isEmpty(selectedSentStatus)) {
            try {
                // The value may still be in the parenthesized form, so it is converted to brackets
                // before JSON parsing.
                JSONArray idsArray = new JSONArray(getJsonArrayString(selectedSentStatus));
                for (int i = 0; i < idsArray.length(); i++) {
                    for (int j = 0; j < statusValues.length; j++) {
                        if (idsArray.optString(i).equals(statusValues[j])) {
                            selectedIndexArray[j] = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<String> items = new ArrayList<>(statusLabels.length);
        Collections.addAll(items, statusLabels);
        // Unlike getSelectedString, the callback keeps the codes as strings, e.g. rows 0 and 2
        // checked give ["S","E"]; with nothing checked the selection becomes null.
        spinnerSentStatus.setItems(items, getString(R.string.all), selectedItems -> {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < selectedItems.length; i++) {
                if (selectedItems[i]) {
                    jsonArray.put(statusValues[i]);
                }
            }
            if (jsonArray.length() > 0) {
                selectedSentStatus = jsonArray.toString();
            } else {
                selectedSentStatus = null;
            }
            shouldShowClearButton(btnInvoiceFilterClearSentStatus, selectedSentStatus);
        }, selectedIndexArray);
    }

    /**
     * Same pattern as setCompany, for the status rows; an empty result hides the row and drops the
     * status selection.
     */
    private void setStatus(View view) {
        MultiSpinner spinnerStatus = view.findViewById(R.id.quote_filter_status_spinner);
        spinnerStatus.setTitle(R.string.filter_status);

        List<HashMap<String, String>> spinnerValues = CommonsDAO.getSpinnerValues("Status",
                "STAT_Description", "STAT_Status_ID", "STAT_Link_Code='INVH'",
                "STAT_Sort", null);
        if (spinnerValues.size() > 0) {
            boolean[] selectedIndexArray = getSelectedArray(selectedStatus, spinnerValues);

            view.findViewById(R.id.quote_filter_status_layout).setVisibility(View.VISIBLE);
            List<String> items = new ArrayList<>(spinnerValues.size());
            for (int i = 0; i < spinnerValues.size(); i++) {
                items.add(spinnerValues.get(i).get("label"));
            }
            spinnerStatus.setItems(items, getString(R.string.all), selectedItems -> {
                selectedStatus = getSelectedString(selectedItems, spinnerValues);
                shouldShowClearButton(btnInvoiceFilterClearStatus, selectedStatus);
            }, selectedIndexArray);
        } else {
            view.findViewById(R.id.quote_filter_status_layout).setVisibility(View.GONE);
            spinnerStatus.setAdapter(null);
            selectedStatus = null;
        }
    }

    /**
     * Shows the customer's name on the button when details are available, then refreshes the job
     * spinner for that customer when jobs are enabled, even if the details were null.
     */
    private void updateCustomerButton(String customerId, JSONObject joCustomer) {
        if (joCustomer != null) {
            btnInvoiceFilterClearCustomer.setVisibility(View.VISIBLE);
            // First and last name are joined with a space, so a customer with neither trims to ""
            // and the company name is shown instead.
            String customerName = joCustomer.optString("CUST_First_Name") + " "
                    + joCustomer.optString("CUST_Last_Name");
            if (customerName.trim().length() == 0) {
                customerName = joCustomer.optString("CUST_Company");
            }
            TextView btnCustomerFilter = view.findViewById(R.id.quote_filter_customer);
            btnCustomerFilter.setText(customerName);
        }
        if (SystemPreference.defUseJob) {
            setJob(view, customerId);
        }
    }

    /**
     * Chooses the button text by precedence: a positive span shows its option label, a full
     * explicit range shows formatted bounds, and anything else shows "all" and hides the clear
     * button.
     */
    private void updateDateButton() {
        TextView btnDate = view.findViewById(R.id.quote_filter_date);
        if (dateSpan > 0) {
            String[] dates = getResources().getStringArray(R.array.filter_date_options);
            btnInvoiceFilterClearDates.setVisibility(View.VISIBLE);
            // The span is 1-based, so span 1 shows the first entry of filter_date_options and span
            // 3 the third.
            btnDate.setText(dates[dateSpan - 1]);
        } else if (startDate != null && endDate != null) {
            btnInvoiceFilterClearDates.setVisibility(View.VISIBLE);
            btnDate.setText(dateFormat.format(startDate) + " - " + dateFormat.format(endDate));
        } else {
            btnDate.setText(R.string.all);
            btnInvoiceFilterClearDates.setVisibility(View.GONE);
        }
    }

}
