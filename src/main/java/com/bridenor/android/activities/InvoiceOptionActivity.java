/*
 * Edits the header options of one document passed in as JSON (dates, PO number, discount, tax
 * rate, company, terms, sales rep, job, status, shipping, note and void flag) and returns the
 * edited JSON as the activity result. onCreate parses the json_data and jsonCustomer extras, fills
 * each spinner from CommonsDAO queries, and hides the sections that SystemPreference flags or the
 * trans_t value switch off. The discount fields, the discount and tax-rate spinners and the radio
 * buttons all feed updateTaxBasedOnDiscount, which recomputes the shown taxable and tax totals
 * from totalTaxable and the tax_rate_val held in the header. onStart attaches change tracking,
 * part of it one second later, and doSave writes the controls back into invoiceHeaderJSON when the
 * menu item is chosen.
 */
package com.bridenor.android.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.fragments.JobAddEditFragment;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.util.NumberUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceOptionActivity extends BridenorBaseActivity implements View.OnClickListener {
    private EditText editPONumber;
    private RadioButton radioAmount;
    private RadioButton radioPercent;
    private Spinner spinnerPromotion;
    private Spinner spinnerTaxRate;
    private Spinner spinnerCompany;
    private Spinner spinnerTerms;
    private Spinner spinnerSalesRep;
    private Spinner spinnerJobs;
    private Spinner spinnerStatus;
    private EditText editNote;
    private CheckBox checkBoxVoid;
    private EditText editDiscountAmount;
    private EditText editDiscountPercent;
    private EditText editShipping;
    /**
     * Header being edited: read in onCreate, changed in place by the tax-rate logic and by doSave,
     * and sent back whole as the json_data result extra.
     */
    private JSONObject invoiceHeaderJSON;
    /**
     * Only its CUST_Tax_Exempt value is read, to decide whether the tax section is shown.
     */
    private JSONObject customerJson;
    /**
     * These two stay null when tax is not charged or the customer is exempt;
     * updateTaxBasedOnDiscount uses a null editTaxableTotal as its signal to do nothing.
     */
    private TextView editTaxTotal;
    private TextView editTaxableTotal;
    private Button btnSelectDate;
    private Button btnSelectDueDate;
    /**
     * invoiceDate is also the base from which the terms listener computes the due date.
     */
    private Calendar invoiceDate;
    /**
     * Created only when trans_t is "I"; for any other value it and btnSelectDueDate stay null.
     */
    private Calendar invoiceDueDate;
    private boolean isReadOnly;
    /**
     * Sum of quantity times price over taxable lines, before any discount; filled by
     * calculateTotalTaxableAmount in onCreate and read by every tax recalculation.
     */
    private double totalTaxable;

    private static final int ID_ACTION_SAVE = 1;
    public static final String ARG_TITLE = "arg_title";
    private static final int REQUEST_NEW_JOB = 2;
    /**
     * Stays false until the delayed block in onStart runs, so spinner and radio callbacks fired
     * while the screen is being set up do not call setDirty.
     */
    protected boolean dirtyWatcher;
    /**
     * Tax rate id and value as they stood when the screen opened, or as restored from saved state;
     * the tax-rate logic compares the selected id with previousTaxRateId to decide whether to keep
     * the invoice's stored rate.
     */
    protected String previousTaxRateId;
    protected String previousTaxRateValue;

    /**
     * Sets only year, month and day, so invoiceDate keeps its other fields; it calls setDirty
     * directly, without checking dirtyWatcher.
     */
    DatePickerDialog.OnDateSetListener invoiceDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            invoiceDate.set(Calendar.YEAR, year);
            invoiceDate.set(Calendar.MONTH, monthOfYear);
            invoiceDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            btnSelectDate.setText(DateUtils.displayDateFormat.format(invoiceDate.getTime()));
            setDirty(true);
        }
    };

    /**
     * Picking a date replaces the no_due_date text on the button, and that text change is what
     * makes doSave store due_date.
     */
    DatePickerDialog.OnDateSetListener invoiceDueDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            invoiceDueDate.set(Calendar.YEAR, year);
            invoiceDueDate.set(Calendar.MONTH, monthOfYear);
            invoiceDueDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            btnSelectDueDate.setText(DateUtils.displayDateFormat.format(invoiceDueDate.getTime()));
            setDirty(true);
        }
    };

    /**
     * Reads the extras, then builds the sections top to bottom. Each optional section either sets
     * up its controls or hides its layout and leaves those fields null; disableAll, onStart and
     * doSave use those nulls to tell which sections exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        showBackButton(true);
        View v = setActivityLayout(R.layout.invoice_item_option);
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            isReadOnly = b.getBoolean("key_read_only", false);
            try {
                invoiceHeaderJSON = new JSONObject(b.getString("json_data"));
                customerJson = new JSONObject(b.getString("jsonCustomer"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setTitle(b.getString(ARG_TITLE));
        }
        // Doc Date
        btnSelectDate = v.findViewById(R.id.btnSelectDate);
        btnSelectDate.setOnClickListener(this);
        invoiceDate = Calendar.getInstance();
        // A missing or unparseable date shows today, and invoiceDate keeps its
        // Calendar.getInstance() value, which is also today, so a later save stores what was
        // shown.
        try {
            String strDate = invoiceHeaderJSON.optString("date");
            if (strDate.length() > 0) {
                invoiceDate.setTime(DateUtils.apiDateFormat.parse(strDate));
                btnSelectDate.setText(DateUtils.displayDateFormat.format(invoiceDate.getTime()));
            } else {
                btnSelectDate.setText(DateUtils.displayDateFormat.format(new Date()));
            }
        } catch (Exception e) {
            btnSelectDate.setText(DateUtils.displayDateFormat.format(new Date()));
        }
        // Only a trans_t of "I" gets a due date; for any other value both the due-date row and its
        // button are hidden.
        if (invoiceHeaderJSON.optString("trans_t").equals("I")) {
            // Doc Due Date
            invoiceDueDate = Calendar.getInstance();
            btnSelectDueDate = v.findViewById(R.id.btnSelectDueDate);
            btnSelectDueDate.setOnClickListener(this);
            try {
                String strDate = invoiceHeaderJSON.optString("due_date");
                if (strDate.length() > 0) {
                    invoiceDueDate.setTime(DateUtils.apiDateFormat.parse(strDate));
                    btnSelectDueDate.setText(DateUtils.displayDateFormat.format(invoiceDueDate.getTime()));
                } else {
                    // An empty or unparseable due_date shows the no_due_date text; doSave compares
                    // the button text with this same string to decide whether to write due_date.
                    btnSelectDueDate.setText(R.string.no_due_date);
                }
            } catch (Exception e) {
                btnSelectDueDate.setText(R.string.no_due_date);
            }
        } else {
            v.findViewById(R.id.dueDateLayout).setVisibility(View.GONE);
            v.findViewById(R.id.btnSelectDueDate).setVisibility(View.GONE);
        }
        // data map common to all spinners
        HashMap<String, String> firstItem = new HashMap<String, String>();
        // Read-only screens label the first entry with the whereItem_none text and editable ones
        // with the newItem_none text.
        firstItem.put("label", getString(isReadOnly ? R.string.whereItem_none : R.string.newItem_none));
        firstItem.put("value", "0");

        String[] from = new String[]{"label"};
        int[] to = new int[]{R.id.txtSpinner};
        // usePONo "n" hides the PO row; "r" marks an empty PO number with an error here, and
        // doSave refuses to save while it is empty.
        if (!SystemPreference.usePONo.equalsIgnoreCase("n")) {
            // PO No
            String description = SystemPreference.po_label;
            if (TextUtils.isEmpty(description)) {
                description = getString(R.string.po_no);
            }
            TextView poText = v.findViewById(R.id.productNo);
            poText.setText(description);
            editPONumber = v.findViewById(R.id.edit_ponumber);
            editPONumber.setText(invoiceHeaderJSON.optString("po_no"));
            if (editPONumber.getText().toString().length() == 0 && SystemPreference.usePONo.equalsIgnoreCase("r")) {
                editPONumber.setError(getString(R.string.po_number_error));
            }
        } else {
            v.findViewById(R.id.layoutPo).setVisibility(View.GONE);
        }
        // After recreation the previous tax values come from the saved bundle, otherwise from the
        // header. onSaveInstanceState writes them only when the id is non-empty, so these strings
        // may be null, which the TextUtils.isEmpty checks accept.
        if (savedInstanceSate != null) {
            previousTaxRateId = savedInstanceSate.getString("previousTaxRateId");
            previousTaxRateValue = savedInstanceSate.getString("previousTaxRateValue");
        } else {
            previousTaxRateId = invoiceHeaderJSON.optString("tax_rate", "");
            previousTaxRateValue = invoiceHeaderJSON.optString("tax_rate_val", "");
        }
        // promotion/ Discount
        spinnerPromotion = v.findViewById(R.id.spinnerPromotion);
        // build the Promotion spinner data
        List<? extends Map<String, ?>> listData = CommonsDAO.getDiscounts(firstItem);
        SimpleAdapter adapter = new SimpleAdapter(this, listData, R.layout.spinner_layout, from, to);
        spinnerPromotion.setAdapter(adapter);
        // set the Promotion selected value
        if (spinnerPromotion != null) {
            CommonsDAO.setSpinnerValue(spinnerPromotion, invoiceHeaderJSON.optString("disc_id"), true);
        }
        // The listener is attached later through post, after setSpinnerValue has selected the
        // stored discount, rather than before the selection is made.
        spinnerPromotion.post(() -> spinnerPromotion.setOnItemSelectedListener(itemSelectedListener));

        radioAmount = v.findViewById(R.id.radioAmount);
        // Both radio buttons share radioCheckedListener, which enables the matching discount field
        // and disables the other.
        radioAmount.setOnCheckedChangeListener(radioCheckedListener);
        radioAmount.setText(NumberUtil.currencySymbol);
        radioPercent = v.findViewById(R.id.radioPercent);
        radioPercent.setOnCheckedChangeListener(radioCheckedListener);

        editDiscountAmount = v.findViewById(R.id.edit_discount_amount);
        editDiscountPercent = v.findViewById(R.id.edit_discount_percent);
        // Each watcher acts only while its own field has focus, so the setText it makes on the
        // other field does not start that field's watcher, and the two fields cannot keep updating
        // each other.
        editDiscountAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (editDiscountAmount.isFocused()) {
                    try {
                        // Example: typing 25 with a header total of 200 sets the percent field to
                        // getPers(25), that is 25 × 100 / 200 = 12.5 before formatting. Text that
                        // is not a number, such as an empty field, sets the percent to "0" and
                        // leaves the tax totals as they were.
                        double dAmount = Double.parseDouble(editDiscountAmount.getText().toString());
                        editDiscountPercent.setText(getPers(dAmount));
                        updateTaxBasedOnDiscount();
                    } catch (Exception e) {
                        editDiscountPercent.setText("0");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editDiscountPercent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (editDiscountPercent.isFocused()) {
                    try {
                        // Example: typing 10 with a total of 200 sets the amount to 200 × 10 / 100
                        // = 20; unparseable text sets the amount to "0.00" without recalculating
                        // tax.
                        double dAmount = Double.parseDouble(editDiscountPercent.getText().toString());
                        editDiscountAmount.setText(getAmount(dAmount));
                        updateTaxBasedOnDiscount();
                    } catch (Exception e) {
                        editDiscountAmount.setText("0.00");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        try {
            // discount value
            if (invoiceHeaderJSON.optString("disc_t", "A").equals("A")) {
                // Checking the button runs radioCheckedListener, which enables and focuses the
                // field filled just below and disables the other one.
                radioAmount.setChecked(true);
                double amnt = invoiceHeaderJSON.getDouble("disc_v");
                editDiscountAmount.setText(NumberUtil.decimalFormater.format(amnt));
                editDiscountPercent.setText(getPers(amnt));
            } else {
                radioPercent.setChecked(true);
                double amnt = invoiceHeaderJSON.getDouble("disc_v");
                editDiscountPercent.setText(NumberUtil.decimalFormater.format(amnt));
                editDiscountAmount.setText(getAmount(amnt));
            }
        } catch (JSONException e) {
        }

        // Tax rows appear only when tax is charged and CUST_Tax_Exempt converts to false;
        // otherwise the tax views and spinnerTaxRate stay null and all tax recalculation is
        // skipped.
        if (SystemPreference.chargeTax && !CommonsDAO.toBoolean(customerJson.optString("CUST_Tax_Exempt", "0"))) {
            // tax total
            editTaxableTotal = v.findViewById(R.id.editTaxableTotal);
            editTaxTotal = v.findViewById(R.id.editTaxTotal);
            // Must run before updateTaxBasedOnDiscount, which reads totalTaxable.
            calculateTotalTaxableAmount();
            String strTaxableTotal = NumberUtil.numberFormatMax2.format(totalTaxable);

            editTaxableTotal.setText(strTaxableTotal);
            // The stored tax_tot is shown only until updateTaxBasedOnDiscount further down
            // replaces it with a value computed from the current discount.
            editTaxTotal.setText(NumberUtil.currencyFormat.format(invoiceHeaderJSON.optDouble("tax_tot", 0)));
            // Tax Rate
            spinnerTaxRate = v.findViewById(R.id.spinnerTaxRate);
            listData = CommonsDAO.getAllTax(firstItem);
            adapter = new SimpleAdapter(this, listData, R.layout.spinner_layout, from, to);
            spinnerTaxRate.setAdapter(adapter);
            CommonsDAO.setSpinnerValue(spinnerTaxRate, invoiceHeaderJSON.optString("tax_rate"), false);

            // When the selected rate id equals the stored one, the stored value is "0" and the
            // rate list now holds a non-zero rate, the header takes the list's rate so the
            // recalculation below uses it. Example: stored id 5 with value "0" and a list rate of
            // "8" for id 5 leaves tax_rate_val "8".
            HashMap<String, String> hashMap = (HashMap<String, String>) spinnerTaxRate.getSelectedItem();
            if (hashMap != null) {
                String id = hashMap.get("value");
                try {
                    if (!TextUtils.isEmpty(previousTaxRateId)
                            && !TextUtils.isEmpty(previousTaxRateValue)
                            && previousTaxRateId.equals(id)
                            && "0".equals(previousTaxRateValue) && !"0".equals(hashMap.get("tax_rate"))) {
                        invoiceHeaderJSON.put("tax_rate_val", hashMap.get("tax_rate"));
                        invoiceHeaderJSON.put("tax_rate", id);
                    }
                } catch (Exception e) {
                }
            }
            updateTaxBasedOnDiscount();
            // Attached through handler only after the stored rate is selected and the totals are
            // recalculated.
            handler.post(() -> spinnerTaxRate.setOnItemSelectedListener(itemSelectedListener));
        } else {
            v.findViewById(R.id.tax_layout).setVisibility(View.GONE);
            v.findViewById(R.id.tax_rate_layout).setVisibility(View.GONE);
        }
        // Sales Rep
        spinnerSalesRep = v.findViewById(R.id.spinnerSalesRep);
        // Only active sales reps are listed, in CSR_Sort order.
        String appendWhere = "CSR_Active=1";
        List<? extends Map<String, ?>> data;
        data = CommonsDAO.getSpinnerValues("Sales_Rep", "CSR_Name", "CSR_ID", appendWhere, "CSR_Sort", firstItem);
        SimpleAdapter adapterSalesRep = new SimpleAdapter(this, data, R.layout.spinner_layout, from, to);
        spinnerSalesRep.setAdapter(adapterSalesRep);

        appendWhere = "COMP_Active=1";
        // The company row appears only with multiple companies enabled and more than two entries
        // in the query result; otherwise spinnerCompany stays null and doSave neither requires nor
        // writes comp.
        if (SystemPreference.enableMulitpleCompany
                && CommonsDAO.getSpinnerValues("Company", "COMP_Name", "COMP_ID", appendWhere, "COMP_Name", firstItem).size() > 2) {
            v.findViewById(R.id.comp_layout).setVisibility(View.VISIBLE);
            data = CommonsDAO.getSpinnerValues("Company", "COMP_Name", "COMP_ID", appendWhere, "COMP_Name", firstItem);
            SimpleAdapter adapterCompany = new SimpleAdapter(this, data, R.layout.spinner_layout, from, to);
            spinnerCompany = v.findViewById(R.id.spinnerCompany);
            spinnerCompany.setAdapter(adapterCompany);
            CommonsDAO.setSpinnerValue(spinnerCompany, invoiceHeaderJSON.optString("comp"), true);
        }
        // A trans_t of "C" hides the terms row and leaves spinnerTerms null; every other value
        // gets the terms list.
        if (!(invoiceHeaderJSON.optString("trans_t").equals("C"))) {
            spinnerTerms = v.findViewById(R.id.spinnerTerms);
            data = CommonsDAO.getTerms(firstItem);
            adapter = new SimpleAdapter(this, data, R.layout.spinner_layout, from, to);
            spinnerTerms.setAdapter(adapter);
        } else {
            v.findViewById(R.id.terms_layout).setVisibility(View.GONE);
        }
        // spinner jobs
        if (SystemPreference.defUseJob) {
            spinnerJobs = v.findViewById(R.id.spinnerJobs);
            appendWhere = "JOBS_Customer_ID=" + invoiceHeaderJSON.optString("cust") + " AND JOBS_Active=1 AND JOBS_deleted != 1";
            data = CommonsDAO.getSpinnerValues("Jobs", "JOBS_Description", "JOBS_Job_ID", appendWhere, "JOBS_Description", firstItem);
            adapter = new SimpleAdapter(this, data, R.layout.spinner_layout, from, to);
            spinnerJobs.setAdapter(adapter);
            v.findViewById(R.id.plusButton).setOnClickListener(InvoiceOptionActivity.this);
        } else {
            v.findViewById(R.id.job_layout).setVisibility(View.GONE);
        }
        // field status
        spinnerStatus = v.findViewById(R.id.spinnerStatus);
        appendWhere = "STAT_Link_Code='INVH'"; // this is invoice status
        data = CommonsDAO.getSpinnerValues("Status", "STAT_Description", "STAT_Status_ID", appendWhere, "STAT_Sort", firstItem);
        adapter = new SimpleAdapter(this, data, R.layout.spinner_layout, from, to);
        spinnerStatus.setAdapter(adapter);

        TextView editShippingLabel = v.findViewById(R.id.editShippingLabel);
        editShippingLabel.setText(getString(R.string.invoice_shipping) + " (" + NumberUtil.currencySymbol + ")");

        checkBoxVoid = v.findViewById(R.id.chkVoid);
        editNote = v.findViewById(R.id.multiline);

        // set the selected value for each drop down list
        CommonsDAO.setSpinnerValue(spinnerStatus, invoiceHeaderJSON.optString("status"), true);
        CommonsDAO.setSpinnerValue(spinnerSalesRep, invoiceHeaderJSON.optString("csr"), true);
        if (spinnerTerms != null) {
            CommonsDAO.setSpinnerValue(spinnerTerms, invoiceHeaderJSON.optString("terms"), true);
        }
        if (spinnerJobs != null) {
            CommonsDAO.setSpinnerValue(spinnerJobs, invoiceHeaderJSON.optString("job"), true);
        }
        // Shipping fields are looked up on the activity, not on v; with shipping off, editShipping
        // stays null and doSave leaves ship unchanged.
        if (SystemPreference.chargeShipping) {
            editShipping = findViewById(R.id.edit_shipping);
            editShipping.setText(invoiceHeaderJSON.optString("ship"));
        } else {
            findViewById(R.id.shipping_layout).setVisibility(View.GONE);
            findViewById(R.id.shipping_layout_group).setVisibility(View.GONE);
        }
        editNote.setText(invoiceHeaderJSON.optString("note"));
        checkBoxVoid.setChecked(CommonsDAO.toBoolean(invoiceHeaderJSON.optString("void")));
        // Only the field that matches the checked radio button gets "0" when it is still empty.
        if (radioAmount.isChecked() && editDiscountAmount.getText().toString().trim().length() == 0) {
            editDiscountAmount.setText("0");
        } else if (radioPercent.isChecked() && editDiscountPercent.getText().toString().trim().length() == 0) {
            editDiscountPercent.setText("0");
        }

        // Runs last, so every control created above already exists when it is disabled.
        if (isReadOnly) {
            disableAll();
        }
    }

    /**
     * Hides the soft keyboard, disables each control that was created (the null checks skip hidden
     * sections), hides the add-job button and moves focus to the heading view.
     */
    private void disableAll() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (btnSelectDate != null)
            btnSelectDate.setEnabled(false);
        if (btnSelectDueDate != null)
            btnSelectDueDate.setEnabled(false);
        if (spinnerTerms != null)
            spinnerTerms.setEnabled(false);
        if (spinnerCompany != null)
            spinnerCompany.setEnabled(false);
        if (spinnerJobs != null)
            spinnerJobs.setEnabled(false);
        if (spinnerPromotion != null)
            spinnerPromotion.setEnabled(false);
        if (spinnerSalesRep != null)
            spinnerSalesRep.setEnabled(false);
        if (spinnerStatus != null)
            spinnerStatus.setEnabled(false);
        if (spinnerTaxRate != null)
            spinnerTaxRate.setEnabled(false);
        if (spinnerTerms != null)
            spinnerTerms.setEnabled(false);
        if (editPONumber != null)
            editPONumber.setEnabled(false);
        if (radioAmount != null)
            radioAmount.setEnabled(false);
        if (radioPercent != null)
            radioPercent.setEnabled(false);
        if (editDiscountAmount != null)
            editDiscountAmount.setEnabled(false);
        if (editDiscountPercent != null)
            editDiscountPercent.setEnabled(false);
        if (editShipping != null)
            editShipping.setEnabled(false);
        if (editNote != null)
            editNote.setEnabled(false);
        if (editTaxableTotal != null)
            editTaxableTotal.setEnabled(false);
        if (editTaxTotal != null)
            editTaxTotal.setEnabled(false);
        if (checkBoxVoid != null)
            checkBoxVoid.setEnabled(false);
        findViewById(R.id.plusButton).setVisibility(View.GONE);
        View heading = findViewById(R.id.heading);
        heading.requestFocus();
    }

    /**
     * Text fields get change listeners at once. The spinners, the void checkbox, the terms
     * listener and the dirtyWatcher flag wait 1000 ms, by which time the selections made in
     * onCreate are in place.
     */
    @Override
    public void onStart() {
        super.onStart();
        addChangeListener(editPONumber);
        addChangeListener(editDiscountAmount);
        addChangeListener(editDiscountPercent);
        addChangeListener(editNote);
        addChangeListener(editShipping);

        handler.postDelayed(() -> {
            addChangeListener(spinnerCompany);
            addChangeListener(spinnerJobs);
            addChangeListener(spinnerSalesRep);
            addChangeListener(spinnerStatus);
            addChangeListener(checkBoxVoid);

            // Only "I" documents have a due date, and for them spinnerTerms is always created
            // because the terms row is hidden only for "C".
            if (invoiceHeaderJSON.optString("trans_t").equals("I")) {
                // Terms Spinner change due date accordingly
                spinnerTerms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Example: day 10 of a 31-day month plus terms with days "30" gives day 9
                        // of the next month, and days "0" makes the due date equal the invoice
                        // date. Empty or non-numeric days leaves -1, keeping the due date, but
                        // setDirty is still called.
                        HashMap<String, String> hashMap = (HashMap<String, String>) spinnerTerms.getSelectedItem();
                        String strDays = hashMap.get("days");
                        int days = -1;
                        if (!TextUtils.isEmpty(strDays)) {
                            try {
                                days = Integer.parseInt(strDays);
                            } catch (Exception e) {
                            }
                        }
                        if (days >= 0) {
                            // Copying invoiceDate first makes the due date count from the current
                            // invoice date instead of adding to the previous due date.
                            invoiceDueDate.setTime(invoiceDate.getTime());
                            invoiceDueDate.add(Calendar.DAY_OF_MONTH, days);
                            btnSelectDueDate.setText(DateUtils.displayDateFormat.format(invoiceDueDate.getTime()));
                        }
                        setDirty(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // From here on, the spinner and radio listeners also call setDirty.
            dirtyWatcher = true;
        }, 1000L);
    }

    private void calculateTotalTaxableAmount() {
        try {
            JSONArray lineArray = invoiceHeaderJSON.optJSONArray("inv_d");
            if (lineArray != null) {
                int count = lineArray.length();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        JSONObject itemJSONObject = lineArray.optJSONObject(i);
                        double qty = itemJSONObject.optDouble("qty", 0);
                        double price = itemJSONObject.optDouble("price", 0);
                        double amount = qty * price;
                        boolean ifTaxable = (itemJSONObject.optInt("taxable") == 1);
                        if (ifTaxable) {
                            totalTaxable += amount;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes the two date buttons to the shared date picker with their own listener and calendar;
     * the plus button opens the add-job screen for the header's customer, and onActivityResult
     * handles the reply.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSelectDate:
                showDatePicker(invoiceDateListener, invoiceDate);
                break;
            case R.id.btnSelectDueDate:
                showDatePicker(invoiceDueDateListener, invoiceDueDate);
                break;
            case R.id.plusButton:
                Intent intent = new Intent(this, JobsFragmentActivity.class);
                intent.putExtra("fragment_name", JobAddEditFragment.class.getName());
                intent.putExtra("customer_id", String.valueOf(invoiceHeaderJSON.optString("cust")));
                startActivityForResult(intent, REQUEST_NEW_JOB);
                break;
        }
    }

    /**
     * After a new job is saved with RESULT_OK, rebuilds the job list with the same customer filter
     * as onCreate and selects the id returned in the "job" extra; other request codes and results
     * are ignored. The first entry always uses the newItem_none text, because disableAll hides the
     * plus button on read-only screens.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_NEW_JOB && resultCode == RESULT_OK) {
            HashMap<String, String> firstItem = new HashMap<>();
            firstItem.put("label", getString(R.string.newItem_none));
            firstItem.put("value", "0");
            String[] from = new String[]{"label"};
            int[] to = new int[]{R.id.txtSpinner};
            String appendWhere = "JOBS_Customer_ID=" + invoiceHeaderJSON.optString("cust") + " AND JOBS_Active=1 AND JOBS_deleted != 1";
            List<? extends Map<String, ?>> data2 = CommonsDAO.getSpinnerValues("Jobs", "JOBS_Description", "JOBS_Job_ID", appendWhere, "JOBS_Description", firstItem);
            SimpleAdapter adapter = new SimpleAdapter(this, data2, R.layout.spinner_layout, from, to);
            spinnerJobs.setAdapter(adapter);
            CommonsDAO.setSpinnerValue(spinnerJobs, data.getStringExtra("job"), true);
        }
    }

    /**
     * Shared by the tax-rate and promotion spinners and told apart by view id; onCreate attaches
     * it to both through post.
     */
    private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> hashMap;
            switch (parent.getId()) {
                // Re-selecting the invoice's original rate id keeps its stored value even if the
                // rate list now differs, unless that stored value was "0" and the list has a
                // non-zero rate. Any other id takes the list's rate. Example: original id 5 at
                // "7.5" with the list now "8" keeps "7.5"; choosing id 6 at "5" stores "5".
                case R.id.spinnerTaxRate:
                    if (position > 0) {
                        hashMap = (HashMap<String, String>) spinnerTaxRate.getSelectedItem();
                        if (hashMap != null) {
                            String id2 = hashMap.get("value");
                            try {
                                if (!TextUtils.isEmpty(previousTaxRateId)
                                        && !TextUtils.isEmpty(previousTaxRateValue)
                                        && previousTaxRateId.equals(id2)) {
                                    if ("0".equals(previousTaxRateValue) && !"0".equals(hashMap.get("tax_rate"))) {
                                        invoiceHeaderJSON.put("tax_rate_val", hashMap.get("tax_rate"));
                                        invoiceHeaderJSON.put("tax_rate", id2);
                                    } else {
                                        invoiceHeaderJSON.put("tax_rate_val", previousTaxRateValue);
                                        invoiceHeaderJSON.put("tax_rate", previousTaxRateId);
                                    }
                                } else {
                                    invoiceHeaderJSON.put("tax_rate_val", hashMap.get("tax_rate"));
                                    invoiceHeaderJSON.put("tax_rate", id2);
                                }
                            } catch (Exception e) {
                            }
                        }
                        updateTaxBasedOnDiscount();
                    } else {
                        // Position 0 stores rate "0" and shows zero tax; the recalculation then
                        // yields zero tax while the taxable figure still reflects the discount.
                        try {
                            editTaxTotal.setText(NumberUtil.currencyFormat.format(0));
                            try {
                                invoiceHeaderJSON.put("tax_rate_val", "0");
                                invoiceHeaderJSON.put("tax_rate", "0");
                            } catch (Exception e) {
                            }
                            updateTaxBasedOnDiscount();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case R.id.spinnerPromotion:
                    // Position 0 leaves the discount fields as they are. A promotion fills the
                    // field that matches its discount_type ("A" for amount, any other value for
                    // percent) and derives the other field; an unparseable discount_value becomes
                    // 0.
                    if (position > 0) {
                        hashMap = (HashMap<String, String>) spinnerPromotion.getSelectedItem();
                        if (hashMap != null) {
                            double discontValue = 0.0;
                            if (hashMap.get("discount_type").equalsIgnoreCase("A")) {
                                radioAmount.setChecked(true);
                                try {
                                    discontValue = Double.parseDouble(hashMap.get("discount_value"));
                                } catch (Exception e) {
                                }
                                editDiscountAmount.setText(NumberUtil.decimalFormater.format(discontValue));
                                editDiscountPercent.setText(getPers(discontValue));
                            } else {
                                radioPercent.setChecked(true);
                                try {
                                    discontValue = Double.parseDouble(hashMap.get("discount_value"));
                                } catch (Exception e) {
                                }
                                editDiscountPercent.setText(String.valueOf(discontValue));
                                editDiscountAmount.setText(getAmount(discontValue));
                            }
                        }
                        updateTaxBasedOnDiscount();
                    }
                    break;
                default:
            }
            if (dirtyWatcher) {
                setDirty(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Unchecked events return at once, so only the newly checked button's branch runs. The tax
     * recalculation is posted to handler instead of being run inline.
     */
    private final CompoundButton.OnCheckedChangeListener radioCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                return;
            }
            switch (buttonView.getId()) {
                case R.id.radioAmount:
                    editDiscountAmount.setEnabled(true);
                    editDiscountAmount.requestFocus();
                    editDiscountPercent.setEnabled(false);
                    break;
                case R.id.radioPercent:
                    editDiscountAmount.setEnabled(false);
                    editDiscountPercent.setEnabled(true);
                    editDiscountPercent.requestFocus();
                    break;
                default:
            }
            if (dirtyWatcher) {
                setDirty(true);
            }
            handler.post(() -> {
                updateTaxBasedOnDiscount();
            });
        }
    };

    /**
     * Percent mode takes the percentage straight off totalTaxable; amount mode scales the amount
     * discount by the taxable share of the header total. Example: taxable 150, total 200, rate 8:
     * 10 percent gives 150 − 15 = 135 and tax 10.8; an amount of 20 gives share 0.75, 15 off, 135
     * and 10.8 as well. Unparseable discount text counts as 0.
     */
    private void updateTaxBasedOnDiscount() {
        if (editTaxableTotal == null) {
            return;
        }
        // tax_rate_val is a percentage, kept current in the header by onCreate and the tax-rate
        // listener; a missing value counts as 0.
        double dTaxRate = invoiceHeaderJSON.optDouble("tax_rate_val", 0);
        double dTaxableTotalAfterDescount = 0;
        double dtaxTl = 0;
        if (radioPercent.isChecked()) {
            double dDiscount = 0;
            try {
                dDiscount = Double.parseDouble(editDiscountPercent.getText().toString().trim());
            } catch (Exception e) {
            }
            dTaxableTotalAfterDescount = totalTaxable - (dDiscount / 100 * totalTaxable);
            dtaxTl = (dTaxableTotalAfterDescount * dTaxRate) / 100;
            try {
                // The tax passes through round3 and then round, in that order, in both modes.
                dtaxTl = NumberUtil.round3(dtaxTl);
                dtaxTl = NumberUtil.round(dtaxTl);
            } catch (Exception e) {
            }
        } else {
            double total = invoiceHeaderJSON.optDouble("total", 0);
            double per = 0;
            // With a total of 0 or less, amount mode skips the calculation and both shown figures
            // become 0.
            if (total > 0) {
                try {
                    per = totalTaxable / total;
                    double dDiscount = 0;
                    try {
                        dDiscount = Double.parseDouble(editDiscountAmount.getText().toString().trim());
                    } catch (Exception e) {
                    }
                    double discPr = dDiscount * per;
                    dTaxableTotalAfterDescount = totalTaxable - discPr;
                } catch (Exception e) {
                }
                try {
                    dtaxTl = (dTaxableTotalAfterDescount * dTaxRate) / 100;
                    dtaxTl = NumberUtil.round3(dtaxTl);
                    dtaxTl = NumberUtil.round(dtaxTl);
                } catch (Exception e) {
                }
            }
        }
        // doSave parses these two texts back with currencyFormat to store tax_tot and taxable.
        editTaxableTotal.setText(NumberUtil.currencyFormat.format(dTaxableTotalAfterDescount));
        editTaxTotal.setText(NumberUtil.currencyFormat.format(dtaxTl));
    }

    /**
     * Returns false to keep the screen open after a validation failure. Any other exception is
     * logged and shown, and also returns false, so the screen stays open with the edits kept.
     */
    private boolean doSave() {
        // A read-only screen sends RESULT_CANCELED and returns true, so the Close item finishes
        // without sending data back.
        if (isReadOnly) {
            setResult(RESULT_CANCELED);
            return true;
        } else {
            try {
                // Date
                invoiceHeaderJSON.put("date", DateUtils.apiDateFormat.format(invoiceDate.getTime()));
                // The due date is written only for "I" documents whose button shows a real date;
                // otherwise the stored due_date is left as it was.
                if (invoiceHeaderJSON.optString("trans_t").equals("I") && !btnSelectDueDate.getText().toString().equals(getString(R.string.no_due_date))) {
                    // Due Date, check due date is not before the invoice date
                    if (invoiceDueDate.getTime().before(invoiceDate.getTime())) {
                        showMessage(getString(R.string.due_date_invalid));
                        return false;
                    } else {
                        invoiceHeaderJSON.put("due_date", DateUtils.apiDateFormat.format(invoiceDueDate.getTime()));
                    }
                }
                // PO No
                if (editPONumber != null) {
                    // An empty required PO number stops the save without a message; the error set
                    // on the field in onCreate is the only hint shown.
                    if (SystemPreference.usePONo.equalsIgnoreCase("r")) {
                        if (editPONumber.getText().length() == 0) {
                            return false;
                        }
                    }
                    invoiceHeaderJSON.put("po_no", editPONumber.getText().toString().trim());
                }
                // Company
                if (spinnerCompany != null) {
                    // Position 0 is the none entry, so a visible company spinner must have a real
                    // company.
                    if (spinnerCompany.getSelectedItemPosition() == 0) {
                        showMessage(getString(R.string.company_required));
                        return false;
                    }
                    invoiceHeaderJSON.put("comp", CommonsDAO.getSpinnerValue(spinnerCompany));
                }
                // discount
                if (spinnerPromotion != null) {
                    invoiceHeaderJSON.put("disc_id", CommonsDAO.getSpinnerValue(spinnerPromotion));
                    // When checkMaxLimit returns false, the amount field gets focus and nothing is
                    // saved.
                    if (!CommonsDAO.checkMaxLimit(this, editDiscountAmount)) {
                        editDiscountAmount.requestFocus();
                        return false;
                    }
                    // Amount discounts pass through NumberUtil.round before being stored with
                    // disc_t "A"; percent discounts are stored as the typed text with disc_t "P".
                    if (radioAmount.isChecked()) {
                        invoiceHeaderJSON.put("disc_v", String.valueOf(NumberUtil.round(Double.parseDouble(editDiscountAmount.getText().toString().trim()))));
                        invoiceHeaderJSON.put("disc_t", "A");
                    } else {
                        invoiceHeaderJSON.put("disc_v", editDiscountPercent.getText().toString().trim());
                        invoiceHeaderJSON.put("disc_t", "P");
                    }
                }
                // job
                if (spinnerJobs != null) {
                    invoiceHeaderJSON.put("job", CommonsDAO.getSpinnerValue(spinnerJobs));
                }
                // Sales Rep
                invoiceHeaderJSON.put("csr", CommonsDAO.getSpinnerValue(spinnerSalesRep));
                // status
                invoiceHeaderJSON.put("status", CommonsDAO.getSpinnerValue(spinnerStatus));
                // flag void
                invoiceHeaderJSON.put("void", CommonsDAO.toString(checkBoxVoid.isChecked()));

                // The totals are parsed back from the shown text; a parse failure keeps the
                // header's earlier tax_tot or taxable.
                if (spinnerTaxRate != null) {
                    try {
                        double dtax = NumberUtil.currencyFormat.parse(editTaxTotal.getText().toString().trim()).doubleValue();
                        invoiceHeaderJSON.put("tax_tot", String.valueOf(dtax));
                    } catch (Exception e) {
                    }
                    // taxable
                    try {
                        double taxable = NumberUtil.currencyFormat.parse(editTaxableTotal.getText().toString().trim()).doubleValue();
                        invoiceHeaderJSON.put("taxable", String.valueOf(taxable));
                    } catch (Exception e) {
                    }
                }
                // shipping
                if (editShipping != null) {
                    invoiceHeaderJSON.put("ship", editShipping.getText());
                }
                // term
                if (spinnerTerms != null) {
                    invoiceHeaderJSON.put("terms", CommonsDAO.getSpinnerValue(spinnerTerms));
                }
                invoiceHeaderJSON.put("note", editNote.getText().toString().trim());

                // The whole header, including fields this screen did not touch, goes back as the
                // json_data extra.
                Intent intent = new Intent();
                intent.putExtra("json_data", invoiceHeaderJSON.toString());
                setResult(RESULT_OK, intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                showMessage(getString(R.string.err_invalid_format));
                return false;
            }
        }
    }

    /**
     * Turns an amount into a percentage of the header total: 25 against 200 gives 12.5. With a
     * total of 0 or none, the division is infinite or NaN and "0.00" is returned.
     */
    private String getPers(double discount) {
        double totalInvd = invoiceHeaderJSON.optDouble("total", 0);
        double per = (discount * 100) / (totalInvd);
        if (Double.isInfinite(per) || Double.isNaN(per)) {
            return "0.00";
        }
        return NumberUtil.numberFormatMax2.format(NumberUtil.round3(per));
    }

    /**
     * Turns a percentage into an amount of the header total: 10 percent of 200 gives 20. An
     * infinite or NaN product returns "0.00"; a zero total gives 0 formatted.
     */
    private String getAmount(double per) {
        double totalInvd = invoiceHeaderJSON.optDouble("total", 0);
        per = per / 100;
        double amount = totalInvd * per;
        if (Double.isInfinite(amount) || Double.isNaN(amount)) {
            return "0.00";
        }
        return NumberUtil.numberFormatMax2.format(NumberUtil.round3(amount));
    }

    /**
     * Adds a single always-shown menu item whose label is Close on read-only screens and Done
     * otherwise; both route to doSave.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(
                menu.add(0, ID_ACTION_SAVE, 0, getString(isReadOnly ? R.string.strClose : R.string.strDone))
                        .setIcon(R.drawable.ic_action_save),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    /**
     * The screen finishes only when doSave returns true; the item is still passed to super
     * afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ID_ACTION_SAVE) {
            if (doSave()) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when isDirty() is false; with unsaved changes it calls promptForSave and
     * returns false.
     */
    @Override
    public boolean onBackButtonClick() {
        if (isDirty()) {
            promptForSave();
        } else {
            return true;
        }
        return false;
    }

    /**
     * The previous tax values are saved only when an id exists; onCreate reads them back when it
     * gets a saved bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(previousTaxRateId)) {
            outState.putString("previousTaxRateId", previousTaxRateId);
            outState.putString("previousTaxRateValue", previousTaxRateValue);
        }
    }

}
