/*
 * Creates or edits one row of a generic lookup table whose kind arrives as an object code such as
 * "TAX", "TERMS", "DISC" or "PAYM" in the intent extras. onCreate shows the input section for that
 * code. When a row JSON is passed, it fills the fields and locks them if the row's "change" flag
 * is "n". Save and delete first validate, then call the server on the network executor. On the
 * disk executor they update or delete the local copy only after a 200 reply. They post the reply
 * through a LiveData observed on the main thread, which finishes with RESULT_OK on success.
 */
package com.bridenor.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.NumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericTableAddEditActivity extends BridenorBaseActivity {

    /**
     * Result extra key carrying the server-assigned id of the saved row back to the caller.
     */
    protected static final String NEW_RECORD_ID = "new_record_id";
    private static final int ID_ACTION_SAVE = 10;
    /**
     * Extra key for the row JSON, carried as text; its presence puts onCreate into edit mode.
     */
    private static final String ARG_OBJ_DETAIL_JSON = "arg_obj";
    /**
     * Id of the row being edited. It stays null for a new row and drives the title, the delete
     * item and the "A"/"E" save action.
     */
    private String id = null;
    private String objCode = null;
    private EditText editGenericDesc;
    private EditText editGenericSortOrder;
    private EditText editGenericValue;
    private TextView txtGenericValue;
    private Spinner spinnerGenericDiscountType;
    private Spinner spinnerGenericPaymentMethod;
    /**
     * Starts false and becomes true only for a passed row whose "change" is not "n". A new row
     * keeps false, yet Save still reaches doSave because its id is empty.
     */
    private boolean editable = false;

    /**
     * detailJSON must be non-null; it travels as its toString text and is parsed again in
     * onCreate. The bundle should hold ARG_OBJ_CODE and ARG_TITLE as the list screen passes them.
     */
    public static Intent getIntent(Context context, Bundle bundle, JSONObject detailJSON) {
        Intent intent = new Intent(context, GenericTableAddEditActivity.class);
        intent.putExtras(bundle);
        intent.putExtra(ARG_OBJ_DETAIL_JSON, detailJSON.toString());
        return intent;
    }

    /**
     * Without ARG_OBJ_DETAIL_JSON the screen opens in create mode with empty fields.
     */
    public static Intent getIntentForNew(Context context, Bundle bundle) {
        Intent intent = new Intent(context, GenericTableAddEditActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        setActivityLayout(R.layout.activity_add_edit_generic_data);
        editGenericDesc = findViewById(R.id.genericDesc);
        editGenericSortOrder = findViewById(R.id.genericSort);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A switch on a null String throws NullPointerException, so ARG_OBJ_CODE must be present.
        // Codes not listed below show only the description and sort fields.
        objCode = extras.getString(GenericTableListActivity.ARG_OBJ_CODE);
        switch (objCode) {
            // TAX and TERMS share the same numeric input and differ only in its label.
            case "TAX":
                findViewById(R.id.viewGenericTaxLayout).setVisibility(View.VISIBLE);
                editGenericValue = findViewById(R.id.genericTaxRate);
                txtGenericValue = findViewById(R.id.txt_generic_tax_label);
                txtGenericValue.setText(getString(R.string.label_generic_tax_rate));
                break;
            case "TERMS":
                findViewById(R.id.viewGenericTaxLayout).setVisibility(View.VISIBLE);
                editGenericValue = findViewById(R.id.genericTaxRate);
                txtGenericValue = findViewById(R.id.txt_generic_tax_label);
                txtGenericValue.setText(getString(R.string.label_number_of_days));
                break;
            case "DISC":
                findViewById(R.id.viewGenericDiscLayout).setVisibility(View.VISIBLE);
                spinnerGenericDiscountType = findViewById(R.id.genericDiscType);
                editGenericValue = findViewById(R.id.genericTaxRate);
                txtGenericValue = findViewById(R.id.txt_generic_tax_label);
                // Position 0 hides the value input. Position 1 labels it with the currency symbol
                // and position 2 with "%"; these are the positions getDiscountType maps to "A" and
                // "P".
                spinnerGenericDiscountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position == 0) {
                            findViewById(R.id.viewGenericTaxLayout).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.viewGenericTaxLayout).setVisibility(View.VISIBLE);
                            if (position == 1) {
                                txtGenericValue.setText(getString(R.string.label_generic_discount_value, NumberUtil.currencySymbol));
                            } else if (position == 2) {
                                txtGenericValue.setText(getString(R.string.label_generic_discount_value, "%"));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                break;
            case "PAYM":
                findViewById(R.id.viewGenericPayType).setVisibility(View.VISIBLE);
                spinnerGenericPaymentMethod = findViewById(R.id.genericPaymentType);
                break;
        }

        if (extras.containsKey(ARG_OBJ_DETAIL_JSON)) {
            try {
                // A JSONException here leaves the fields empty and id null, so the screen falls
                // back to create mode.
                JSONObject rec = new JSONObject(extras.getString(ARG_OBJ_DETAIL_JSON));
                id = rec.optString("id");
                editGenericDesc.setText(rec.optString("desc"));
                editGenericSortOrder.setText(rec.optString("sort"));
                // A missing "change" counts as "y", so only an explicit "n" locks the row.
                editable = !rec.optString("change", "y").equals("n");
                if (!editable) {
                    editGenericDesc.setEnabled(false);
                    editGenericSortOrder.setEnabled(false);
                    // Key listeners are removed as well as disabling the fields, so a locked row
                    // cannot be typed into.
                    editGenericDesc.setOnKeyListener(null);
                    editGenericSortOrder.setOnKeyListener(null);
                }
                switch (objCode) {
                    case "TERMS":
                    case "TAX":
                        // "aux_number" defaults to "0" when the row lacks it.
                        editGenericValue.setText(rec.optString("aux_number", "0"));
                        if (!editable) {
                            editGenericValue.setOnKeyListener(null);
                            editGenericValue.setEnabled(false);
                        }
                        break;
                    case "DISC":
                        // optString gives "" rather than null for a missing key, so
                        // setDiscountType gets a non-null value and leaves the default selection.
                        setDiscountType(rec.optString("aux_alpha"));
                        editGenericValue.setText(rec.optString("aux_number", "0"));
                        if (!editable) {
                            spinnerGenericDiscountType.setEnabled(false);
                            editGenericValue.setOnKeyListener(null);
                            editGenericValue.setEnabled(false);
                        }
                        break;
                    case "PAYM":
                        // As with discounts, a missing "aux_alpha" arrives as "" and matches no
                        // case in setPaymentType.
                        setPaymentType(rec.optString("aux_alpha"));
                        if (!editable) {
                            spinnerGenericPaymentMethod.setEnabled(false);
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A passed row without "id" gives "" here and is titled as new.
        if (TextUtils.isEmpty(id))
            setTitle(getString(R.string.title_generic_data_new, extras.getString(GenericTableListActivity.ARG_TITLE)));
        else
            setTitle(getString(R.string.title_generic_data_edit, extras.getString(GenericTableListActivity.ARG_TITLE)));
    }

    /**
     * Maps the selected position to a code: 1 gives "A" and 2 gives "P". Position 0, or no spinner
     * for this object code, gives null, which doSave rejects for "DISC".
     */
    private String getDiscountType() {
        if (spinnerGenericDiscountType != null) {
            int pos = spinnerGenericDiscountType.getSelectedItemPosition();
            if (pos == 1)
                return "A";
            else if (pos == 2)
                return "P";
        }
        return null;
    }

    /**
     * Inverse of getDiscountType; any value other than "A" or "P" keeps the current selection.
     */
    private void setDiscountType(String type) {
        if (type.equals("A")) {
            spinnerGenericDiscountType.setSelection(1);
        } else if (type.equals("P")) {
            spinnerGenericDiscountType.setSelection(2);
        }
    }

    /**
     * Maps positions 1, 2 and 3 to "A", "H" and "R"; position 0 or no spinner gives null, which
     * doSave rejects for "PAYM".
     */
    private String getPaymentType() {
        if (spinnerGenericPaymentMethod != null) {
            int pos = spinnerGenericPaymentMethod.getSelectedItemPosition();
            if (pos == 1)
                return "A";
            else if (pos == 2)
                return "H";
            else if (pos == 3)
                return "R";
        }
        return null;
    }

    /**
     * type must be non-null for the switch; onCreate passes optString output, which never is.
     */
    private void setPaymentType(String type) {
        switch (type) {
            case "A":
                spinnerGenericPaymentMethod.setSelection(1);
                break;
            case "H":
                spinnerGenericPaymentMethod.setSelection(2);
                break;
            case "R":
                spinnerGenericPaymentMethod.setSelection(3);
                break;
        }
    }

    /**
     * Always returns true, with no unsaved-change prompt, unlike FeedbackActivity.
     */
    @Override
    public boolean onBackButtonClick() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is offered only for existing, editable rows; ID_ACTION_DELETE is handled in
        // onOptionsItemSelected.
        if (!TextUtils.isEmpty(id) && editable)
            menu.add(Menu.NONE, ID_ACTION_DELETE, Menu.NONE, getString(R.string.title_delete))
                    .setIcon(R.drawable.baseline_delete_white_24)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, ID_ACTION_SAVE, Menu.NONE, getString(R.string.label_save))
                .setIcon(R.drawable.baseline_save_white_24)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    /**
     * The observer is registered before the work starts and is bound to this activity's lifecycle.
     * postValue hands the reply from the disk thread to the main thread, where progress is hidden
     * and the screen closes on success.
     */
    private void doDelete() {
        showProgress(getString(R.string.loading_wait), getString(R.string.loading_server_data));
        MutableLiveData<Response> resultLiveData = new MutableLiveData<>();
        resultLiveData.observe(GenericTableAddEditActivity.this, (Observer<Response>) response -> {
            hideProgress();
            if (response == null || response.getCode() != 200) {
                CommonUtils.showServerError(GenericTableAddEditActivity.this, response);
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        AppExecutors.getInstance().networkIO().execute(() -> {
            Response response = StreetInvoiceAPI.deleteGenericData(objCode, id);
            // The local copy is removed only after the server confirms the delete with a 200 reply.
            AppExecutors.getInstance().diskIO().execute(() -> {
                if (response != null && response.getCode() == 200)
                    CommonsDAO.deleteFromGeneric(objCode, id);
                // The reply is posted on failure too, so the observer always hides the progress
                // dialog.
                resultLiveData.postValue(response);
            });
        });
    }

    /**
     * Checks run in order and the first failure returns before any progress is shown: description
     * first, then the fields of the current object code.
     */
    private void doSave() {
        String desc = editGenericDesc.getText().toString().trim();
        if (desc.length() == 0) {
            editGenericDesc.setError(getString(R.string.error_required));
            return;
        }
        switch (objCode) {
            case "TAX":
                if (editGenericValue.getText().toString().trim().length() == 0) {
                    editGenericValue.setError(getString(R.string.error_required));
                    return;
                }
                break;
            case "TERMS":
                if (editGenericValue.getText().toString().trim().length() == 0) {
                    editGenericValue.setError(getString(R.string.error_required));
                    return;
                }
                break;
            case "DISC":
                // For "DISC" the type must be chosen before the value is checked.
                if (getDiscountType() == null) {
                    showMessage(getString(R.string.disc_invalid_type));
                    return;
                }
                if (editGenericValue.getText().toString().trim().length() == 0) {
                    editGenericValue.setError(getString(R.string.error_required));
                    return;
                }
                break;
            case "PAYM":
                if (getPaymentType() == null) {
                    showMessage(getString(R.string.error_payment_type_invalid));
                    return;
                }
                break;
        }
        // A blank sort order is sent as "0".
        String sort = editGenericSortOrder != null ? editGenericSortOrder.getText().toString().trim() : null;
        if (TextUtils.isEmpty(sort))
            sort = "0";
        showProgress(getString(R.string.loading_saving_wait), getString(R.string.loading_server_data));
        JSONObject object = new JSONObject();
        try {
            object.put("obj_code", objCode)
                    .put("desc", desc)
                    .put("sort", sort);
            switch (objCode) {
                case "TAX":
                    object.put("aux_number", editGenericValue.getText().toString().trim());
                    break;
                case "TERMS":
                    object.put("aux_number", editGenericValue.getText().toString().trim());
                    break;
                case "DISC":
                    object.put("aux_alpha", getDiscountType());
                    object.put("aux_number", editGenericValue.getText().toString().trim());
                    break;
                case "PAYM":
                    object.put("aux_alpha", getPaymentType());
                    break;
            }
            // "A" adds a row; "E" edits the row named by "obj_id".
            if (TextUtils.isEmpty(id)) {
                object.put("action", "A");
            } else {
                object.put("action", "E")
                        .put("obj_id", id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MutableLiveData<Response> resultLiveData = new MutableLiveData<>();
        // Same flow as doDelete, but success also returns the saved row's id under NEW_RECORD_ID.
        resultLiveData.observe(GenericTableAddEditActivity.this, (Observer<Response>) response -> {
            hideProgress();
            if (response == null || response.getCode() != 200) {
                CommonUtils.showServerError(GenericTableAddEditActivity.this, response);
            } else {
                Intent intent = new Intent();
                // On a 200 reply the row id comes from the response data; optString yields "" if
                // it is absent.
                intent.putExtra(NEW_RECORD_ID, response.getData().optString("id"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        AppExecutors.getInstance().networkIO().execute(() -> {
            Response response = StreetInvoiceAPI.saveGenericData(object);
            // The local tables are written on the disk executor before the result is posted, so
            // they are updated by the time the caller sees RESULT_OK.
            AppExecutors.getInstance().diskIO().execute(() -> {
                if (response != null && response.getCode() == 200)
                    updateLocalRecord(response);
                resultLiveData.postValue(response);
            });
        });
    }

    /**
     * Wraps the server's saved row in a one-element array and adds the field names each SyncDAO
     * save method reads for that row's "obj_code". The writes are bracketed by initSync and
     * finishSync, and finishSync runs from finally even when a save throws. For example, a "DISC"
     * row with desc "Staff", aux_alpha "P" and aux_number "10" gains "Desc" "Staff", "amt_pct" "P"
     * and "val" "10". Codes not listed write nothing between the two calls.
     */
    public void updateLocalRecord(Response r) {
        try {
            JSONArray data = new JSONArray();
            JSONObject newRecord = r.getData();
            // The array holds a reference to newRecord, so fields added below are also seen
            // through data.
            data.put(newRecord);
            // The code comes from the server's row, not from this screen's field, so any code
            // listed below is handled.
            String objCode = newRecord.optString("obj_code");
            SyncDAO.initSync();
            switch (objCode) {
                case "CAT":
                    newRecord.put("Desc", newRecord.optString("desc"));
                    SyncDAO.saveCategory(data);
                    break;
                case "PAYM":
                    newRecord.put("type", newRecord.optString("aux_alpha"));
                    SyncDAO.savePaymentMethod(data);
                    break;
                case "PRILE":
                    newRecord.put("Desc", newRecord.optString("desc"));
                    SyncDAO.savePriceLevel(data);
                    break;
                case "DISC":
                    newRecord.put("Desc", newRecord.optString("desc"));
                    newRecord.put("amt_pct", newRecord.optString("aux_alpha"));
                    newRecord.put("val", newRecord.optString("aux_number"));
                    SyncDAO.saveDiscounts(data);
                    break;
                case "CUREF":
                    newRecord.put("Desc", newRecord.optString("desc"));
                    SyncDAO.saveReferred(data);
                    break;
                case "TAX":
                    newRecord.put("Desc", newRecord.optString("desc"));
                    newRecord.put("rate", newRecord.optString("aux_number"));
                    SyncDAO.saveTax(data);
                    break;
                case "TERMS":
                    newRecord.put("Desc", newRecord.optString("desc"));
                    newRecord.put("days", newRecord.optString("aux_number"));
                    SyncDAO.saveTerm(data);
                    break;
                case "CUSTS":
                    // The three status codes share saveStatus and differ only in the "l_code" list
                    // code they set.
                    newRecord.put("l_code", "CUST");
                    SyncDAO.saveStatus(data);
                    break;
                case "PAYMS":
                    newRecord.put("l_code", "PAYH");
                    SyncDAO.saveStatus(data);
                    break;
                case "INVHS":
                    newRecord.put("l_code", "INVH");
                    SyncDAO.saveStatus(data);
                    break;

            }
        } catch (Exception e) {
            // Any failure is only printed; the caller still posts the 200 reply, and the screen
            // closes with RESULT_OK.
            e.printStackTrace();
        } finally {
            try {
                SyncDAO.finishSync();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case ID_ACTION_SAVE:
                // An existing locked row cannot be saved, so Save just closes the screen.
                if (!TextUtils.isEmpty(id) && !editable) {
                    finish();
                } else {
                    doSave();
                }
                break;

            case ID_ACTION_DELETE:
                // Deleting needs confirmation; doDelete runs only from the alert's positive
                // action.
                showAlert(new AlertModel()
                        .setTitle(getString(R.string.title_delete))
                        .setMessage(getString(R.string.label_confirm_delete))
                        .setPositiveLabel(getString(R.string.label_yes))
                        .setAction(() -> doDelete())
                        .setCancelable(true));
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
