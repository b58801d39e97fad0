/*
 * Builds a three-section customer form (basic details, send options, invoice preferences), fills
 * it from a stored customer or from system defaults, and on save writes the customer locally and
 * queues it for sync. onCreate inflates all three sections into one wrapper and the tab listener
 * only toggles which one is visible, so every field keeps its value while the user switches tabs.
 * displayData or the default branch fills the widgets, and loadEmails rebuilds the send-via-email
 * spinner from the two email fields whenever they change. The contact-import path runs
 * assertContactPermission, then chooseContact, then onActivityResult, then importContact.
 * sentStmtMailPost is shared by the monthly-statement spinner, displayMonthlyStmtStatus, the saved
 * instance state and doSave. Change listeners added in onStart, some after a one second delay,
 * mark the form dirty so the back button can prompt to save.
 */
package com.bridenor.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener;
import com.google.android.material.tabs.TabLayout.Tab;
import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.sync.QueueDispatcher;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add/edit screen for one customer; custID decides between add (negative) and edit, and doSave
 * produces a JSON record that goes both to CustomerDAO and to the sync queue.
 */
public class CustomerAddEditActivity extends BridenorBaseActivity {

    /**
     * Result code set by doSave just before finish; the returned intent carries "cust_id" taken
     * from the locally generated id, which is empty for an edited customer.
     */
    public static final int RESULT_UPDATED = 1;
    /**
     * Menu item id that onOptionsItemSelected maps to doSave.
     */
    private static final int ID_ACTION_SAVE = 1;
    /**
     * Request code shared by both permission request paths in assertContactPermission and checked
     * in onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACT_PERMISSION = 100;
    /**
     * Tab indices must match the tab order in the layout; the send-options tab is index 1 and
     * invoice preferences is index 2.
     */
    private static final int TAB_BASIC = 0;
    private static final int TAB_INVOICE_PREFERENCE = 2;
    /**
     * Text of the last spinner entry in the send-via-email list; both the item listener and doSave
     * compare the selected item's text against it to decide when to use the free-typed address.
     */
    public static String OTHER_EMAIL = "Other";
    /**
     * Placeholder shown when neither email field has a value; onCreate replaces it with the
     * localized string, and because it is static the replacement is seen by every instance.
     */
    private static String NO_EMAIL_ADDED = "No email entered";
    private static final int TAB_SEND_OPTION = 1;
    /**
     * Bundle key under which sentStmtMailPost survives a configuration change.
     */
    private static final String SAVED_STMT_MAIL_POST = "saved_stmp_mail_post";
    /**
     * Customer id read from the "_id" extra; negative means a new customer, and it stays 0 when
     * the intent has no extras.
     */
    private long custID;
    private View layoutBasic, layoutSend, layoutInvoicePref;
    private ScrollView scrollView;
    /**
     * The section that is visible right now; the tab listener hides it before replacing it, so it
     * must be set before the first tab change.
     */
    private View currentLayout;
    private TabLayout tabLayout;
    private EditText editStreet;
    private EditText editHouseNo;
    private EditText editSuite;
    private EditText editCity;
    private EditText editState;
    private EditText editZip;
    private EditText editCountry;
    private EditText editEmail2;
    private EditText editNote;
    private EditText editCompany;
    private EditText editPhoneWork;
    private EditText editPhoneHome;
    private EditText editEmail;
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editTitle;
    private EditText editCreditLimit;
    private EditText editTaxExempt;
    private EditText editSendViaFaxNo;
    private EditText editSendEmailAddressOther;
    private EditText editPhoneFax;
    private EditText editPhoneMobile;
    private SwitchCompat cbCustomerActive;
    private CheckBox cbSendInvoice;
    private CheckBox cbSendPayment;
    private CheckBox cbSendStatement;
    private CheckBox cbSendEmail;
    private Spinner spinnerSendViaEmailAddress;
    private CheckBox cbSendMail;
    private CheckBox cbSendFax;
    private SwitchCompat cbTaxExempt;
    private SwitchCompat cbUseJobs;
    /**
     * Null unless multi-company is enabled and the company list has more than two entries; every
     * use checks for null.
     */
    private Spinner spinnerCompany;
    private Spinner spinnerTerms;
    private Spinner spinnerDefaultItem;
    // optional
    private Spinner spinnerPriceLevel;
    /**
     * Spinners below get their adapters in onCreate from CommonsDAO lookups, and their selected
     * values are read back in doSave with CommonsDAO.getSpinnerValue.
     */
    private Spinner spinnerStatus;
    private Spinner spinnerSalesRep;
    private Spinner spinnerReferredBy;
    private RadioGroup radioGroup;
    private Spinner spinnerMonthlyStatements;
    /**
     * One of "D", "Y" or "N", matching spinner positions 0, 1 and 2 through getPosition and
     * getValue; displayMonthlyStmtStatus turns null into "D".
     */
    private String sentStmtMailPost;
    private View btnImportContact;
    /**
     * Company lookup rows, each with "label" and "value" keys, built with the "please select"
     * option; doSave reads index 1 when the company spinner is hidden.
     */
    private List<HashMap<String, String>> companies;

    /**
     * Maps a statement code to its spinner position, ignoring case: "d" gives 0, "Y" gives 1, "n"
     * gives 2; null, empty or any other code falls back to 0.
     */
    public static int getPosition(String value) {

        if (!TextUtils.isEmpty(value)) {

            if (value.equalsIgnoreCase("D")) {
                return 0;
            } else if (value.equalsIgnoreCase("Y")) {
                return 1;
            } else if (value.equalsIgnoreCase("N")) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Inverse of getPosition: 0 gives "D", 1 gives "Y", 2 gives "N", and any other position,
     * including -1, falls back to "D", so getValue(getPosition(x)) is stable.
     */
    public static String getValue(int position) {

        if (position == 0) {
            return "D";
        } else if (position == 1) {
            return "Y";
        } else if (position == 2) {
            return "N";
        }

        return "D";
    }

    /**
     * Inflates and wires the whole form, fills it for edit or add, then restores the statement
     * choice and hooks up the monthly statement spinner; it relies on findViewById results being
     * non-null for every id it looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        showBackButton(true);
        LayoutInflater inflater = LayoutInflater.from(this);

        ViewGroup view = (ViewGroup) setActivityLayout(R.layout.activity_add_edit_customer);
        // Must run before any call to loadEmails, which compares the spinner text with this
        // placeholder.
        NO_EMAIL_ADDED = getString(R.string.no_email_entered);
        scrollView = view.findViewById(R.id.scroll_view);

        // All three sections are inflated into the same wrapper so they share one ScrollView; only
        // visibility changes between tabs.
        ViewGroup layout = view.findViewById(R.id.form_wrapper);
        inflater.inflate(R.layout.customer_basic_layout, layout);
        inflater.inflate(R.layout.customer_send_options_layout, layout);
        inflater.inflate(R.layout.customer_invoice_pref_layout, layout);

        layoutBasic = layout.findViewById(R.id.form_layout_basic);
        layoutSend = layout.findViewById(R.id.form_layout_send);
        layoutInvoicePref = layout.findViewById(R.id.form_layout_invoice_pref);

        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // Hides the old section first; currentLayout is then replaced and shown again
                // below, so an unknown tab position simply re-shows the same section.
                currentLayout.setVisibility(View.GONE);
                switch (tab.getPosition()) {

                    case TAB_BASIC:
                        currentLayout = layoutBasic;
                        break;

                    case TAB_SEND_OPTION:
                        currentLayout = layoutSend;
                        break;

                    case TAB_INVOICE_PREFERENCE:
                        currentLayout = layoutInvoicePref;
                        // Each time this tab is selected the registration is posted again, so
                        // these spinners can receive addChangeListener more than once;
                        // spinnerPriceLevel is null when multiple prices are off.
                        handler.postDelayed(() -> {
                            // add change listener to handle data changes
                            addChangeListener(spinnerReferredBy);
                            addChangeListener(spinnerSalesRep);
                            addChangeListener(spinnerDefaultItem);
                            addChangeListener(spinnerPriceLevel);
                            addChangeListener(spinnerTerms);
                        }, 1000);
                        break;

                }

                currentLayout.setVisibility(View.VISIBLE);
                // Scrolls the shared ScrollView back to the top so the new section starts at its
                // first field.
                scrollView.fullScroll(View.FOCUS_UP);
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });

        // Start on the basic section with the other two hidden, matching the first tab.
        currentLayout = layoutBasic;
        layoutSend.setVisibility(View.GONE);
        layoutInvoicePref.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong returns 0 when "_id" is absent, so a bundle without it is treated like an
            // existing customer with id 0.
            custID = extras.getLong("_id");

            if (custID < 0) {

                setTitle(getString(R.string.title_add_customer));
                // In select mode the subtitle tells the user no customer is chosen yet.
                if (extras.getBoolean("select_mode", false)) {
                    getSupportActionBar().setSubtitle(R.string.cart_no_customer_selected);
                }
            } else {
                setTitle(getString(R.string.title_edit_customer));
            }
        } else {

            setTitle(getString(R.string.title_add_customer));
        }

        btnImportContact = layoutBasic.findViewById(R.id.btn_customer_import_contact);
        // Import is offered only for a new customer (custID 0 or below) and only when some app can
        // handle ACTION_PICK on the contacts URI.
        if (custID > 0 || !CommonUtils.isCallable(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), getPackageManager())) {
            btnImportContact.setVisibility(View.GONE);
        } else {

            btnImportContact.setOnClickListener(v -> {

                // When permission is not yet granted this returns false, and chooseContact runs
                // later from onRequestPermissionsResult once the user grants it.
                if (assertContactPermission()) {
                    chooseContact();
                }
            });

            btnImportContact.setVisibility(View.VISIBLE);
        }

        editFirstName = layoutBasic.findViewById(R.id.et_customer_first_name);
        editLastName = layoutBasic.findViewById(R.id.et_customer_last_name);
        editTitle = layoutBasic.findViewById(R.id.et_customer_title);
        editCompany = layoutBasic.findViewById(R.id.et_customer_company);
        editHouseNo = layoutBasic.findViewById(R.id.et_customer_house_no);
        editStreet = layoutBasic.findViewById(R.id.et_customer_street);
        editSuite = layoutBasic.findViewById(R.id.et_customer_suite);
        editCity = layoutBasic.findViewById(R.id.et_customer_city);
        editState = layoutBasic.findViewById(R.id.et_customer_state);
        editZip = layoutBasic.findViewById(R.id.et_customer_zip);
        editCountry = layoutBasic.findViewById(R.id.et_customer_country);
        editPhoneWork = layoutBasic.findViewById(R.id.et_customer_phone_work);
        editPhoneHome = layoutBasic.findViewById(R.id.et_customer_phone_home);
        editPhoneMobile = layoutBasic.findViewById(R.id.et_customer_phone_mobile);
        editPhoneFax = layoutBasic.findViewById(R.id.et_customer_phone_fax);
        editEmail = layoutBasic.findViewById(R.id.et_email);
        editEmail2 = layoutBasic.findViewById(R.id.et_email2);
        // Shared by both email fields: on losing focus a valid address rebuilds the send-via list
        // so it offers the new value.
        OnFocusChangeListener emailFieldChangeListener = (v, hasFocus) -> {

            if (!hasFocus) {

                if (validateEmailField((EditText) v, false)) {
                    loadEmails(null);
                }
            }
        };

        // Copies the fax phone into the send-via-fax number on every focus change, gaining or
        // losing, overwriting whatever was typed there.
        editPhoneFax.setOnFocusChangeListener((v, hasFocus) -> editSendViaFaxNo.setText(editPhoneFax.getText().toString().trim()));
        editEmail.setOnFocusChangeListener(emailFieldChangeListener);
        editEmail2.setOnFocusChangeListener(emailFieldChangeListener);
        cbCustomerActive = layoutBasic.findViewById(R.id.cb_customer_active);
        editNote = layoutBasic.findViewById(R.id.edit_notes);

        cbSendInvoice = layoutSend.findViewById(R.id.cb_send_invoice);
        cbSendPayment = layoutSend.findViewById(R.id.cb_send_payment);
        cbSendStatement = layoutSend.findViewById(R.id.cb_send_statement);
        cbSendEmail = layoutSend.findViewById(R.id.cb_send_email);
        spinnerSendViaEmailAddress = layoutSend.findViewById(R.id.spinner_send_via_email_address);

        editSendEmailAddressOther = layoutSend.findViewById(R.id.et_send_via_other_email);
        // The result is ignored here; doSave validates this field again while it is visible.
        editSendEmailAddressOther.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                validateEmailField(editSendEmailAddressOther, false);
            }
        });

        spinnerSendViaEmailAddress.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {

                // Only the entry whose text equals OTHER_EMAIL reveals the free-typed address
                // field and moves focus to it; any other choice hides it.
                if (spinnerSendViaEmailAddress.getSelectedItem().toString().equals(OTHER_EMAIL)) {
                    editSendEmailAddressOther.setVisibility(View.VISIBLE);
                    editSendEmailAddressOther.requestFocus();
                } else {
                    editSendEmailAddressOther.setVisibility(View.GONE);
                }
            }
        });

        cbSendMail = layoutSend.findViewById(R.id.cb_send_mail);
        cbSendFax = layoutSend.findViewById(R.id.cb_send_fax);
        editSendViaFaxNo = layoutSend.findViewById(R.id.et_send_via_fax_no);

        radioGroup = layoutInvoicePref.findViewById(R.id.radioGroup);
        editCreditLimit = layoutInvoicePref.findViewById(R.id.et_customer_credit_limit);
        cbTaxExempt = layoutInvoicePref.findViewById(R.id.cb_tax_exempt);
        editTaxExempt = layoutInvoicePref.findViewById(R.id.et_tax_exempt_no);
        cbUseJobs = layoutInvoicePref.findViewById(R.id.cb_use_jobs);

        // Extra first option for every lookup spinner; its value "0" is what doSave treats as no
        // company chosen.
        HashMap<String, String> pleaseSelectOption = new HashMap<String, String>();
        pleaseSelectOption.put("label", getString(R.string.spinner_select_option));
        pleaseSelectOption.put("value", "0");

        // Without multi-company the company group is hidden, spinnerCompany stays null, and doSave
        // falls back to the system default company.
        if (SystemPreference.enableMulitpleCompany) {
            companies = CommonsDAO.getSpinnerValues("Company", "COMP_Name", "COMP_ID", "COMP_Active=1", "COMP_Name", pleaseSelectOption);
            // perform this only if there are at least 2 companies
            if (companies.size() > 2) {
                // The size count includes the select option, so the spinner appears only with at
                // least two real companies; with one real company doSave uses the entry at index
                // 1.
                CaptionedSpinnerAdapter companyAdapter = new CaptionedSpinnerAdapter(this, companies, getString(R.string.select_company));
                spinnerCompany = layoutBasic.findViewById(R.id.spinner_customer_company);
                layoutBasic.findViewById(R.id.form_group_company).setVisibility(View.VISIBLE);
                spinnerCompany.setAdapter(companyAdapter);
            } else {
                layoutBasic.findViewById(R.id.form_group_company).setVisibility(View.GONE);
            }

        } else {
            layoutBasic.findViewById(R.id.form_group_company).setVisibility(View.GONE);
        }

        spinnerStatus = layoutBasic.findViewById(R.id.spinner_customer_status);
        // Status choices are limited to rows whose link code is CUST, ordered by their sort
        // column.
        CaptionedSpinnerAdapter statusAdapter = new CaptionedSpinnerAdapter(this, CommonsDAO.getSpinnerValues("Status", "STAT_Description", "STAT_Status_ID", "STAT_Link_Code='CUST'", "STAT_Sort", pleaseSelectOption), getString(R.string.select_status));
        spinnerStatus.setAdapter(statusAdapter);

        spinnerSalesRep = layoutInvoicePref.findViewById(R.id.spinner_sales_rep);
        CaptionedSpinnerAdapter repAdapter = new CaptionedSpinnerAdapter(this, CommonsDAO.getSpinnerValues("Sales_Rep", "CSR_Name", "CSR_ID", "CSR_Active=1", "CSR_Sort", pleaseSelectOption), getString(R.string.select_representative));
        spinnerSalesRep.setAdapter(repAdapter);

        spinnerReferredBy = layoutInvoicePref.findViewById(R.id.spinner_referred_by);
        CaptionedSpinnerAdapter referredAdapter = new CaptionedSpinnerAdapter(this, CommonsDAO.getSpinnerValues("Referred", "REF_Description", "REF_Referred_ID", null, "REF_Sort", pleaseSelectOption), getString(R.string.select_referred_by));
        spinnerReferredBy.setAdapter(referredAdapter);

        // With multiple prices off the price level row is hidden and doSave sends the system
        // default price level.
        if (SystemPreference.enableMultiplePrice) {

            spinnerPriceLevel = layoutInvoicePref.findViewById(R.id.spinner_price_level);
            CaptionedSpinnerAdapter priceLevelAdapter = new CaptionedSpinnerAdapter(this, CommonsDAO.getSpinnerValues("Price_Level", "PRIL_Description", "PRIL_Price_Level_ID", null, "PRIL_Sort", pleaseSelectOption), getString(R.string.select_price_level));
            spinnerPriceLevel.setAdapter(priceLevelAdapter);
        } else {
            layoutInvoicePref.findViewById(R.id.layout_price_level).setVisibility(View.GONE);
        }

        spinnerTerms = layoutInvoicePref.findViewById(R.id.spinner_terms);
        CaptionedSpinnerAdapter termsAdapter = new CaptionedSpinnerAdapter(this, CommonsDAO.getSpinnerValues("Terms", "TERM_Description", "TERM_ID", null, "TERM_Sort", pleaseSelectOption), getString(R.string.select_term));
        spinnerTerms.setAdapter(termsAdapter);

        spinnerDefaultItem = layoutInvoicePref.findViewById(R.id.spinner_default_item);
        // The default item list offers only items that are active and not deleted, ordered by item
        // code.
        CaptionedSpinnerAdapter itemAdapter = new CaptionedSpinnerAdapter(this, CommonsDAO.getSpinnerValues("Item", "ITEM_Item_Code", "ITEM_Item_ID", "ITEM_Active=1 AND ITEM_deleted=0", "ITEM_Item_Code", pleaseSelectOption), getString(R.string.select_default_item));
        spinnerDefaultItem.setAdapter(itemAdapter);

        String po_label = SystemPreference.po_label;
        // Puts the configured PO label into the radio group caption, or the generic PO number
        // label when none is configured.
        String usePOLabel = getString(R.string.usePO, TextUtils.isEmpty(po_label) ? getString(R.string.lbl_po_no) : po_label);
        TextView labelPONum = findViewById(R.id.lbl_po_number);
        labelPONum.setText(usePOLabel);

        // An edit loads the stored row; a new customer gets system defaults instead.
        if (custID >= 0) {
            displayData();
        } else {
            // initialize with default values
            loadEmails(null);
            // The company and price level spinners exist only when their features are on, hence
            // the null checks.
            if (spinnerCompany != null)
                CommonsDAO.setSpinnerValue(spinnerCompany, SystemPreference.defSystemCompany + "", true);

            if (spinnerPriceLevel != null)
                CommonsDAO.setSpinnerValue(spinnerPriceLevel, String.valueOf(SystemPreference.defSystemPrice), true);

            CommonsDAO.setSpinnerValue(spinnerDefaultItem, String.valueOf(SystemPreference.customerItem), true);

            // initialize use_po option
            if (SystemPreference.usePONo != null) {

                // PO mode from system preferences, ignoring case: "r" required, "o" optional, "n"
                // disabled; any other value leaves the group unchecked, and doSave then leaves out
                // use_po.
                if (SystemPreference.usePONo.equalsIgnoreCase("r")) {
                    ((RadioButton) radioGroup.findViewById(R.id.rb_po_number_required)).setChecked(true);
                } else if (SystemPreference.usePONo.equalsIgnoreCase("o")) {
                    ((RadioButton) radioGroup.findViewById(R.id.rb_po_number_optional)).setChecked(true);
                } else if (SystemPreference.usePONo.equalsIgnoreCase("n")) {
                    ((RadioButton) radioGroup.findViewById(R.id.rb_po_number_disabled)).setChecked(true);
                }
            }

            // setup use jobs
            cbUseJobs.setChecked(SystemPreference.defUseJob);
        }

        // Runs after displayData, so after rotation the user's unsaved statement choice wins over
        // the stored value.
        if (savedInstanceState != null) {
            sentStmtMailPost = savedInstanceState.getString(SAVED_STMT_MAIL_POST);
        }

        spinnerMonthlyStatements = layoutSend.findViewById(R.id.spinner_monthly_statements);
        // The order of the array resource must match getPosition and getValue: default, yes, no.
        ArrayAdapter<CharSequence> monthStmtPostAdapter = ArrayAdapter.createFromResource(this, R.array.statement_mail_array, R.layout.spinner_item);
        spinnerMonthlyStatements.setAdapter(monthStmtPostAdapter);
        // Called before the listener below is attached, so the initial selection it sets passes
        // through the listener once the spinner lays out.
        displayMonthlyStmtStatus();

        spinnerMonthlyStatements.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
                // displayMonthlyStmtStatus sets the same position again, so no further selection
                // events follow.
                sentStmtMailPost = getValue(position);
                displayMonthlyStmtStatus();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept across configuration changes; onCreate reads it back after the form is filled.
        outState.putString(SAVED_STMT_MAIL_POST, sentStmtMailPost);
    }

    /**
     * Reads the customer row through CustomerDAO and copies each column into its widget; a null
     * row leaves the form untouched.
     */
    private void displayData() {

        JSONObject row = CustomerDAO.getCustomerDetail(String.valueOf(custID), true);
        if (row != null) {

            editFirstName.setText(row.optString("CUST_First_Name"));
            editLastName.setText(row.optString("CUST_Last_Name"));
            editTitle.setText(row.optString("CUST_Title"));
            editCompany.setText(row.optString("CUST_Company"));
            editHouseNo.setText(row.optString("CUST_Address_Number"));
            editStreet.setText(row.optString("CUST_Address_Street"));
            editSuite.setText(row.optString("CUST_Address2"));
            editCity.setText(row.optString("CUST_City"));
            editState.setText(row.optString("CUST_State"));
            editZip.setText(row.optString("CUST_Zip"));
            editCountry.setText(row.optString("CUST_Country"));
            editPhoneWork.setText(row.optString("CUST_Work"));
            editPhoneHome.setText(row.optString("CUST_Home"));
            editPhoneMobile.setText(row.optString("CUST_Mobile"));
            editPhoneFax.setText(row.optString("CUST_Fax"));
            editEmail.setText(row.optString("CUST_Email1"));
            editEmail2.setText(row.optString("CUST_Email2"));
            // CommonsDAO.toBoolean turns stored flag strings into checkbox states; doSave writes
            // them back with CommonsDAO.toString.
            cbCustomerActive.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Active")));
            editNote.setText(row.optString("CUST_Note"));

            // Read before onCreate restores any saved instance value, which then takes priority.
            sentStmtMailPost = row.optString("CUST_Send_Stm");

            CommonsDAO.setSpinnerValue(spinnerStatus, row.optString("CUST_Status"), true);
            if (spinnerCompany != null) {

                // A stored company of "0" falls back to the system default company before
                // selection.
                String defCompId = row.optString("CUST_def_comp_id");
                if (defCompId == null || defCompId.equals("0"))
                    defCompId = String.valueOf(SystemPreference.defSystemCompany);

                CommonsDAO.setSpinnerValue(spinnerCompany, defCompId, true);
            }

            cbSendInvoice.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Send_Invoice")));
            cbSendPayment.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Send_Pmt_Rcpt")));
            cbSendStatement.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Send_Statements")));
            // loadEmails ticks the send-email box whenever an address exists; the next line then
            // restores the stored flag, so this order matters.
            loadEmails(row);
            cbSendEmail.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Send_Email")));
            cbSendMail.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Send_Mail")));
            cbSendFax.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Send_Fax")));
            editSendViaFaxNo.setText(row.optString("CUST_Send_Fax_No"));

            CommonsDAO.setSpinnerValue(spinnerSalesRep, row.optString("CUST_CSR_ID"), true);
            CommonsDAO.setSpinnerValue(spinnerReferredBy, row.optString("CUST_Referred"), true);
            if (spinnerPriceLevel != null)
                CommonsDAO.setSpinnerValue(spinnerPriceLevel, row.optString("CUST_Price_Level"), true);

            CommonsDAO.setSpinnerValue(spinnerTerms, row.optString("CUST_Terms"), true);
            CommonsDAO.setSpinnerValue(spinnerDefaultItem, row.optString("CUST_Default_Item"), true);
            editCreditLimit.setText(row.optString("CUST_Credit_Limit"));
            cbTaxExempt.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Tax_Exempt")));
            editTaxExempt.setText(row.optString("CUST_Tax_Exempt_No"));
            cbUseJobs.setChecked(CommonsDAO.toBoolean(row.optString("CUST_Use_Jobs")));

            // optInt gives 0 when the column is missing or not numeric, which selects disabled; 1
            // is required and 2 optional, the same codes doSave writes.
            int usePONo = row.optInt("CUST_Use_PO");

            if (usePONo == 0) {

                radioGroup.check(R.id.rb_po_number_disabled);
            } else if (usePONo == 1) {

                radioGroup.check(R.id.rb_po_number_required);
            } else if (usePONo == 2) {

                radioGroup.check(R.id.rb_po_number_optional);
            }
        }
    }

    /**
     * Rebuilds the send-via-email spinner: non-empty email 1 and email 2, or the placeholder when
     * both are empty, then OTHER_EMAIL last. With a row it reads the stored addresses; with null
     * it reads the fields and keeps the current spinner choice. It also ticks the send-email box
     * when any address exists and clears it otherwise, overriding what the user set.
     */
    private void loadEmails(JSONObject customerRow) {

        List<String> emails = new ArrayList<String>(3);

        String email1;
        String email2;
        // The address to preselect; stays null when a new list is built before the spinner has any
        // selection.
        String email3 = null;

        if (customerRow == null) {

            email1 = editEmail.getText().toString().trim();
            email2 = editEmail2.getText().toString().trim();

            // Position is -1 the first time, before any adapter is set.
            if (spinnerSendViaEmailAddress.getSelectedItemPosition() != -1) {

                String selectedEmail = spinnerSendViaEmailAddress.getSelectedItem().toString();
                // Choosing the placeholder counts as no choice, so the rebuilt list starts at
                // index 0.
                if (!selectedEmail.equals(NO_EMAIL_ADDED)) {
                    email3 = selectedEmail;
                } else
                    email3 = "";
            }
        } else {

            email1 = customerRow.optString("CUST_Email1");
            email2 = customerRow.optString("CUST_Email2");
            email3 = customerRow.optString("CUST_Send_Email_Address");
        }

        if (email1.length() > 0) {
            emails.add(email1);
        }

        if (email2.length() > 0) {
            emails.add(email2);
        }

        if (emails.size() == 0) {
            emails.add(NO_EMAIL_ADDED);
            cbSendEmail.setChecked(false);
        } else {
            cbSendEmail.setChecked(true);
        }

        emails.add(OTHER_EMAIL);

        ArrayAdapter<String> spnrAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, emails);
        spinnerSendViaEmailAddress.setAdapter(spnrAdapter);

        int idx;

        // initialize email selection
        for (idx = 0; idx < emails.size(); idx++) {
            // String equals against a null email3 is false, so the loop runs to the end and idx
            // equals the list size.
            if (emails.get(idx).equals(email3)) {
                break;
            }
        }

        if (idx == emails.size()) {
            if (email3 == null || email3.length() == 0) {
                // default to email address 1
                idx = 0;
                spinnerSendViaEmailAddress.setSelection(idx);
            } else {
                editSendEmailAddressOther.setVisibility(View.VISIBLE);
                editSendEmailAddressOther.setText(email3);
                spinnerSendViaEmailAddress.setSelection(emails.size() - 1);
            }
        } else {
            // A previous OTHER_EMAIL choice matches the last entry here, so it stays selected and
            // the typed address is kept.
            spinnerSendViaEmailAddress.setSelection(idx);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Single save action, always shown in the action bar.
        MenuItem item = menu.add(Menu.NONE, ID_ACTION_SAVE, Menu.NONE, "Save");
        item.setIcon(R.drawable.abc_ic_cab_done_holo_dark);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // doSave may already have called finish before super runs.
        if (item.getItemId() == ID_ACTION_SAVE) {

            doSave();
            return super.onOptionsItemSelected(item);
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Delegates to StringUtil; doSave always passes optional false.
     */
    private boolean validateEmailField(EditText editEmail, boolean optional) {

        return StringUtil.validateMultpleEmailField(this, editEmail, optional);
    }

    /**
     * Starts the system contact picker with request code 1; the button stays disabled and the
     * progress bar visible until onActivityResult restores them.
     */
    private void chooseContact() {

        // disable the button
        btnImportContact.setEnabled(false);

        findViewById(R.id.progress_import_contact).setVisibility(View.VISIBLE);

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        if (CommonUtils.isCallable(intent, getPackageManager())) {
            try {
                startActivityForResult(intent, 1);
            } catch (Exception ex) {
                // If launching fails, the import button is hidden for the rest of this screen.
                CommonUtils.showToast(this, "This feature is not available on this device");
                btnImportContact.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Validates the form, builds the customer JSON, saves it locally, queues it for sync and
     * closes with RESULT_UPDATED. Every failed check shows a message or focuses the bad field and
     * returns without saving.
     */
    public void doSave() {

        JSONObject customerJSON = new JSONObject();

        try {

            // A new customer sends cust_id "0" plus a locally generated cust_id_bb; an edit sends
            // only its real id.
            if (custID <= 0) {

                customerJSON.put("cust_id", "0");
                customerJSON.put("cust_id_bb", String.valueOf(CommonsDAO.generateID()));
            } else {
                customerJSON.put("cust_id", String.valueOf(custID));
            }

            // Resolves the send-via address: the placeholder gives "", OTHER_EMAIL gives the
            // trimmed typed address, and any other entry is used as is.
            int emailSpnrIdx = spinnerSendViaEmailAddress.getSelectedItemPosition();
            String sendViaEmail = "";

            if (emailSpnrIdx != -1) {

                String selectedEmailAddress = spinnerSendViaEmailAddress.getSelectedItem().toString();

                if (!selectedEmailAddress.equals(NO_EMAIL_ADDED)) {
                    if (selectedEmailAddress.equals(OTHER_EMAIL)) {
                        sendViaEmail = editSendEmailAddressOther.getText().toString().trim();
                    } else {
                        sendViaEmail = selectedEmailAddress;
                    }
                }
            }

            String fname = editFirstName.getText().toString().trim();
            String lname = editLastName.getText().toString().trim();
            String company = editCompany.getText().toString().trim();

            // At least one of first name, last name or company must be non-empty after trimming.
            if (fname.length() == 0 && lname.length() == 0 && company.length() == 0) {
                showMessage("Enter Customer Name or Company");
                return;
            }

            if (!validateEmailField(editEmail, false)) {

                // check the tab postion 0
                if (tabLayout.getSelectedTabPosition() != TAB_BASIC) {
                    // Switches to the basic tab first so the field receiving focus is visible.
                    tabLayout.getTabAt(TAB_BASIC).select();
                }
                editEmail.requestFocus();
                return;
            }

            if (!validateEmailField(editEmail2, false)) {

                // check the tab postion 0
                if (tabLayout.getSelectedTabPosition() != TAB_BASIC) {
                    tabLayout.getTabAt(TAB_BASIC).select();
                }
                editEmail2.requestFocus();
                return;
            }

            // check editSendEmailAddressOther only if visible
            if (editSendEmailAddressOther.getVisibility() == View.VISIBLE) {
                // The typed address is checked only while its field is shown, that is while
                // OTHER_EMAIL is selected or loadEmails revealed it.
                if (!validateEmailField(editSendEmailAddressOther, false)) {

                    // check the tab position 1
                    if (tabLayout.getSelectedTabPosition() != TAB_SEND_OPTION) {
                        tabLayout.getTabAt(TAB_SEND_OPTION).select();
                    }

                    editSendEmailAddressOther.requestFocus();
                    return;
                }
            }

            String defCompId;
            // Company rules: with the spinner, "0" blocks the save; without it, a one-entry list
            // uses the system default, otherwise the entry at index 1; an empty list throws on
            // get(1) and falls back to "0".
            if (SystemPreference.enableMulitpleCompany) {
                if (spinnerCompany != null) {
                    defCompId = CommonsDAO.getSpinnerValue(spinnerCompany);
                    // check if its 0
                    if (defCompId.equals("0")) {
                        showMessage("Please select a company");
                        spinnerCompany.requestFocus();
                        return;
                    }
                } else {
                    // get the company id
                    if (companies.size() == 1) { // main company
                        defCompId = String.valueOf(SystemPreference.defSystemCompany);
                    } else {
                        try {
                            HashMap<String, String> comp = companies.get(1);
                            defCompId = comp != null ? comp.get("value") : "0";
                        } catch (Exception ex) {
                            System.err.println(ex.getMessage());
                            defCompId = "0";
                        }
                    }
                }
            } else {
                defCompId = String.valueOf(SystemPreference.defSystemCompany);
            }

            // JSON keys are the short names the save and sync paths expect; every text value is
            // trimmed.
            customerJSON.put("f_name", fname);
            customerJSON.put("title", editTitle.getText().toString().trim());
            customerJSON.put("l_name", lname);
            customerJSON.put("comp", company);
            customerJSON.put("adr_no", editHouseNo.getText().toString().trim());
            customerJSON.put("adr_st", editStreet.getText().toString().trim());
            customerJSON.put("adr2", editSuite.getText().toString().trim());
            customerJSON.put("city", editCity.getText().toString().trim());
            customerJSON.put("state", editState.getText().toString().trim());
            customerJSON.put("zip", editZip.getText().toString().trim());
            customerJSON.put("country", editCountry.getText().toString().trim());
            customerJSON.put("work", editPhoneWork.getText().toString().trim());
            customerJSON.put("home", editPhoneHome.getText().toString().trim());
            customerJSON.put("mobile", editPhoneMobile.getText().toString().trim());
            customerJSON.put("fax", editPhoneFax.getText().toString().trim());
            customerJSON.put("email1", editEmail.getText().toString().trim());
            customerJSON.put("email2", editEmail2.getText().toString().trim());
            customerJSON.put("stat", CommonsDAO.getSpinnerValue(spinnerStatus));
            // Booleans go through CommonsDAO.toString, the counterpart of toBoolean used in
            // displayData.
            customerJSON.put("active", CommonsDAO.toString(cbCustomerActive.isChecked()));
            customerJSON.put("send_inv", CommonsDAO.toString(cbSendInvoice.isChecked()));
            customerJSON.put("send_rcpt", CommonsDAO.toString(cbSendPayment.isChecked()));
            customerJSON.put("send_stmnt", CommonsDAO.toString(cbSendStatement.isChecked()));
            customerJSON.put("send_email", CommonsDAO.toString(cbSendEmail.isChecked()));
            // Computed above; empty when no usable address is chosen.
            customerJSON.put("send_email_add", sendViaEmail);
            customerJSON.put("send_mail", CommonsDAO.toString(cbSendMail.isChecked()));
            customerJSON.put("send_fax", CommonsDAO.toString(cbSendFax.isChecked()));
            customerJSON.put("send_fax_no", editSendViaFaxNo.getText().toString().trim());
            customerJSON.put("csr", CommonsDAO.getSpinnerValue(spinnerSalesRep));
            customerJSON.put("referred", CommonsDAO.getSpinnerValue(spinnerReferredBy));
            // Hidden price level uses the system default price instead of a spinner value.
            customerJSON.put("price_l", spinnerPriceLevel == null ? String.valueOf(SystemPreference.defSystemPrice) : CommonsDAO.getSpinnerValue(spinnerPriceLevel));
            customerJSON.put("terms", CommonsDAO.getSpinnerValue(spinnerTerms));
            customerJSON.put("cr_lmt", editCreditLimit.getText().toString().trim());
            customerJSON.put("tax_exempt", CommonsDAO.toString(cbTaxExempt.isChecked()));
            customerJSON.put("tax_no", editTaxExempt.getText().toString().trim());
            customerJSON.put("def_item", CommonsDAO.getSpinnerValue(spinnerDefaultItem));
            customerJSON.put("use_job", CommonsDAO.toString(cbUseJobs.isChecked()));
            customerJSON.put("note", editNote.getText().toString().trim());
            // Always one of D, Y or N, since displayMonthlyStmtStatus replaces null with D before
            // any save.
            customerJSON.put("send_stm_post", sentStmtMailPost);

            // add the above values for use_po
            String usePOValue = "0";

            // Radio choice to stored code: disabled 0, required 1, optional 2, the same codes
            // displayData reads.
            switch (radioGroup.getCheckedRadioButtonId()) {

                case R.id.rb_po_number_disabled:
                    // disabled
                    break;
                case R.id.rb_po_number_required:
                    // required
                    usePOValue = "1";
                    break;
                case R.id.rb_po_number_optional:
                    // optional
                    usePOValue = "2";
                    break;
                default:
                    // With no radio checked the value is null, and org.json's put with a null
                    // value drops the use_po key rather than storing it.
                    usePOValue = null;
                    break;
            }
            //put use_po value
            customerJSON.put("use_po", usePOValue);
            // put def_comp_id
            customerJSON.put("def_comp_id", defCompId);

            // Order: local save, then a queue entry whose request type "ec" wraps the record under
            // "customer", keyed by cust_id ("0" for a new customer), then an immediate sync.
            CustomerDAO.saveCustomer(customerJSON);

            // prepare for sync
            QueueDAO.addToQueue("Customer", StreetInvoiceAPI.getNewSIRequest("ec", new JSONObject().put("customer", customerJSON)).toString(),
                    customerJSON.optString("cust_id"));

            QueueDispatcher.syncNow(this);
            Intent data = new Intent();
            // optString gives "" for an edited customer, since only new customers get cust_id_bb.
            data.putExtra("cust_id", customerJSON.optString("cust_id_bb"));
            setResult(RESULT_UPDATED, data);

            finish();

        } catch (JSONException ex) {

            // A JSON failure is only logged, so the screen stays open with nothing saved.
            ex.printStackTrace();
        }
    }

    /**
     * Runs after onCreate has filled the form, so loaded values are in place before text fields
     * start reporting changes; checkboxes, spinners and the radio group are hooked up one second
     * later.
     */
    @Override
    public void onStart() {
        super.onStart();
        addChangeListener(editCity);
        addChangeListener(editCompany);
        addChangeListener(editCreditLimit);
        addChangeListener(editEmail);
        addChangeListener(editEmail2);
        addChangeListener(editFirstName);
        addChangeListener(editHouseNo);
        addChangeListener(editLastName);
        addChangeListener(editNote);
        addChangeListener(editPhoneFax);
        addChangeListener(editPhoneHome);
        addChangeListener(editPhoneHome);
        addChangeListener(editPhoneMobile);
        addChangeListener(editPhoneWork);
        addChangeListener(editZip);
        addChangeListener(editTitle);
        addChangeListener(editTaxExempt);
        addChangeListener(editSuite);
        addChangeListener(editStreet);
        addChangeListener(editState);
        addChangeListener(editSendViaFaxNo);
        addChangeListener(editSendEmailAddressOther);

        handler.postDelayed(() -> {
            // add change listeners to the check boxes and spinners
            addChangeListener(cbCustomerActive);
            addChangeListener(cbSendEmail);
            addChangeListener(cbSendFax);
            addChangeListener(cbSendInvoice);
            addChangeListener(cbSendMail);
            addChangeListener(cbSendPayment);
            addChangeListener(cbSendStatement);
            addChangeListener(cbTaxExempt);
            addChangeListener(cbUseJobs);
            // spinnerCompany is null when the company group is hidden.
            addChangeListener(spinnerCompany);
            addChangeListener(spinnerStatus);

            // handle for radio button
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // Any radio change marks the form dirty.
                setDirty(true);
            });
        }, 1000);
    }

    /**
     * Prompts to save when anything was edited and returns false; returns true when the form is
     * clean.
     */
    @Override
    public boolean onBackButtonClick() {

        if (isDirty()) {

            promptForSave();
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request code 1 comes from chooseContact; a cancelled picker skips the import.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            importContact(data);
        }

        // enable the button
        btnImportContact.setEnabled(true);
        // hide the progress bar
        findViewById(R.id.progress_import_contact).setVisibility(View.GONE);
    }

    private void importContact(Intent data) {

        try {

            // A null intent or URI throws here and is swallowed by the outer catch, leaving the
            // form unchanged.
            Uri contactUri = data.getData();
            // query the contact
            Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
            // The empty branch just falls through to read the first contact row below.
            if (cursor != null && cursor.moveToFirst()) {

            } else {
                if (cursor != null) {
                    cursor.close();
                }
                showAlert(new AlertModel().setTitle(getString(R.string.error_contact_not_found)).setMessage(getString(R.string.error_contact_not_found)));
                return;
            }

            // The contact id keys every later query for name, phones, emails, address and company.
            String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String contactName = null;

            int contactNameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            if (contactNameColumn >= 0) {

                try {
                    contactName = cursor.getString(contactNameColumn);
                } catch (Exception ex) {

                }
            }

            // Kept for the fallback below, which splits the display name only when it came from a
            // structured name.
            int displayNameSource = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
            // HAS_PHONE_NUMBER arrives as a string; any value above 0 triggers the phone query.
            int hasNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

            cursor.close();

            // Structured name row for this contact: prefix goes to title, given name to first
            // name, family name to last name.
            cursor = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactID, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                    null);

            try {

                if (cursor != null && cursor.moveToFirst()) {

                    String title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                    String fname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    String lName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

                    editTitle.setText(title);
                    editFirstName.setText(fname);
                    editLastName.setText(lName);
                }
            } catch (Exception ignored) {

                // The display-name fallback runs only when reading the structured name throws, not
                // when no row exists.
                ignored.printStackTrace();

                // fall back to the display name
                if (displayNameSource == ContactsContract.DisplayNameSources.STRUCTURED_NAME && !TextUtils.isEmpty(contactName)) {

                    // check has comma in them
                    if (contactName.contains(",")) {

                        // "Doe, John" splits into last name "Doe" and first name "John"; a name
                        // without a comma goes whole into first name.
                        String[] tokens = contactName.split(",");

                        final String lname = tokens[0];
                        if (lname != null) {
                            editLastName.setText(lname.trim());
                        }

                        if (tokens.length > 1) {
                            final String fname = tokens[1];
                            if (fname != null) {
                                editFirstName.setText(fname.trim());
                            }
                        }
                    } else {

                        editFirstName.setText(contactName);
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // Each phone row is routed by type; other types are ignored, and repeated types are
            // joined by setPhoneValue.
            if (hasNumber > 0) {

                try {

                    cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID},
                            null);

                    if (cursor != null) {
                        while (cursor.moveToNext()) {

                            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            switch (type) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                    setPhoneValue(editPhoneFax, number);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    setPhoneValue(editPhoneHome, number);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    setPhoneValue(editPhoneMobile, number);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    setPhoneValue(editPhoneWork, number);
                                    break;
                            }
                        }

                        cursor.close();
                    }
                } catch (Exception ignored) {

                }
            }

            // load email address
            try {

                // Only the first two email rows are used, for email 1 and email 2; more are
                // ignored.
                cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactID},
                        null);

                if (cursor != null) {

                    // load email 1
                    if (cursor.moveToNext()) {

                        String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        editEmail.setText(email);
                    }

                    // load email 2
                    if (cursor.moveToNext()) {

                        String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        editEmail2.setText(email);
                    }

                    cursor.close();
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }

            // Rebuilds the send-via spinner so it offers the imported addresses.
            loadEmails(null);

            // query address
            try {

                // load address
                cursor = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactID, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                        null);

                // Only the first postal row is used, and its PO box value goes into the house
                // number field.
                if (cursor != null) {

                    if (cursor.moveToNext()) {

                        String street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String houseNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        String city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String state = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        String zip = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        String country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

                        editHouseNo.setText(houseNo);
                        editStreet.setText(street);
                        editCity.setText(city);
                        editState.setText(state);
                        editZip.setText(zip);
                        editCountry.setText(country);
                    }

                    cursor.close();
                }

                // load organization
                cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactID, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                        null);

                if (cursor != null) {

                    // The company comes from the first organization row only.
                    if (cursor.moveToFirst()) {
                        String _company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        editCompany.setText(_company);
                    }

                    cursor.close();
                }

            } catch (Exception ex) {

                ex.printStackTrace();
            }

            // hide the import contact button
            btnImportContact.setVisibility(View.GONE);
        } catch (Exception ex) {

            // Any other failure is only logged; fields already filled keep their imported values
            // and the import button stays visible.
            ex.printStackTrace();
        }
    }

    /**
     * Appends rather than overwrites, so two numbers of one type become "555 , 777".
     */
    private void setPhoneValue(EditText destEditText, String sourceValue) {

        if (destEditText.getText().length() > 0) {
            destEditText.setText(String.format("%s , %s", destEditText.getText(), sourceValue));
        } else {
            destEditText.setText(sourceValue);
        }
    }

    /**
     * Shows how monthly statements will be mailed, from the system setting and this customer's
     * choice, and syncs the spinner to sentStmtMailPost.
     */
    private void displayMonthlyStmtStatus() {

        if (sentStmtMailPost == null) {
            sentStmtMailPost = "D";
        }

        TextView labelMonthlyStmtStatus = layoutSend.findViewById(R.id.lbl_monthly_stmt_status);
        View addendum = layoutSend.findViewById(R.id.cb_addendum_show_mail_follow_sys_err);

        labelMonthlyStmtStatus.setBackgroundColor(Color.TRANSPARENT);
        // With the system setting "N" the feature is off: explanation text, hidden addendum, and a
        // button that opens UpgradeActivity; the spinner selection is not synced in this branch.
        if (SystemPreference.statementPostSend.equalsIgnoreCase("N")) {

            labelMonthlyStmtStatus.setText(R.string.po_no_mail_not_selected);
            addendum.setVisibility(View.GONE);

            View btnAddendumGoTo = layoutSend.findViewById(R.id.btn_upgrade_goto);
            btnAddendumGoTo.setVisibility(View.VISIBLE);
            btnAddendumGoTo.setOnClickListener(view -> {

                Intent upgrade = new Intent(CustomerAddEditActivity.this, UpgradeActivity.class);
                upgrade.putExtra("upgrade", true);
                upgrade.putExtra("upgrade_goto_label", "#VOICE");
                startActivity(upgrade);
            });
        } else {

            View btnAddendumGoTo = layoutSend.findViewById(R.id.btn_upgrade_goto);
            btnAddendumGoTo.setVisibility(View.GONE);

            // "D" follows the system setting, so the label explains it for "S" or "Y" on a yellow
            // background; "Y" or "N" for the customer hides the label.
            if (sentStmtMailPost.equals("D")) {

                labelMonthlyStmtStatus.setVisibility(View.VISIBLE);

                if (SystemPreference.statementPostSend.equalsIgnoreCase("S")) {

                    labelMonthlyStmtStatus.setText(R.string.po_no_mail_sending_sys);
                } else if (SystemPreference.statementPostSend.equalsIgnoreCase("Y")) {

                    labelMonthlyStmtStatus.setText(R.string.po_no_mail_sent_sys);
                }

                labelMonthlyStmtStatus.setBackgroundColor(getResources().getColor(R.color.yellow));
            } else {
                labelMonthlyStmtStatus.setVisibility(View.GONE);
            }

            // Keeps the spinner on the current code; the listener sees the same position and does
            // nothing new.
            spinnerMonthlyStatements.setSelection(getPosition(sentStmtMailPost));
        }
    }

    /**
     * Returns true only when READ_CONTACTS is already granted; otherwise it shows the rationale
     * dialog whose OK requests the permission, or requests it directly, and returns false.
     */
    private boolean assertContactPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.tt_read_contact_permission)
                        .setMessage(R.string.msg_read_contact_permission)
                        .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> ActivityCompat.requestPermissions(CustomerAddEditActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACT_PERMISSION))
                        .setCancelable(false)
                        .create()
                        .show();
                return false;
            } else {

                // request now
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACT_PERMISSION);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CONTACT_PERMISSION) {

            // Granted permission resumes the import that the button started.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                chooseContact();
            } else {

                // A denial that still allows a rationale gets a short message; otherwise,
                // typically after the user chose not to be asked again, a dialog explains how to
                // enable the permission in settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

                    showMessage(getString(R.string.msg_read_contact_permission_not_granted));
                } else {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.tt_read_contact_permission_not_granted)
                            .setMessage(getString(R.string.msg_already_denied_contact_read_permission) + getString(R.string.msg_instruction_to_enable_contact_read_permission, getString(R.string.app_name_short)))
                            .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {

                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        }
    }
}
