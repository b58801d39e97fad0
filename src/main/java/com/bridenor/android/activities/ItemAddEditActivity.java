/*
 * Edits one item through a form prefilled from ItemDAO for an existing id, or for a new item from
 * the price rows read for item "0". Each price level gets one price field, and priceRows and
 * priceEdits are kept index-aligned. On save it checks code and description, builds the item JSON
 * with only the price rows that are new or changed, stores it locally, copies it into a queued
 * server request and asks the queue dispatcher to sync now. It then finishes with RESULT_OK.
 * Saving runs only from the save menu item.
 */
package com.bridenor.android.activities;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.ItemDAO;
import com.bridenor.android.dao.ItemDetailKey;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.sync.QueueDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds (extra _ID absent) or edits (extra _ID) one item with a price per price level. Saves
 * locally through ItemDAO.saveItemDetail and queues "nt" (new, item_id "0" plus item_id_bb) or
 * "et" as {"item": {..., "item_price": [{action, price_id | price_id_bb, price_l_id, price}]}}.
 */
public class ItemAddEditActivity extends BridenorBaseActivity {

    private static final int ID_ACTION_SAVE = 1;

    /**
     * -1 when the _ID extra is missing; any value above 0 means edit mode, and doSave treats 0 or
     * less as a new item.
     */
    private long itemId;
    private EditText editCode;
    private EditText editDesc;
    private EditText editCost;
    private SwitchCompat switchTaxable;
    private SwitchCompat switchActive;
    private Spinner spinnerCategory;
    /**
     * Parallel lists: index i of priceRows is the level row behind the field at index i of
     * priceEdits.
     */
    private final List<JSONObject> priceRows = new ArrayList<>();
    private final List<EditText> priceEdits = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        View view = setActivityLayout(R.layout.activity_item_add_edit);
        editCode = view.findViewById(R.id.edit_item_code);
        editDesc = view.findViewById(R.id.edit_item_desc);
        editCost = view.findViewById(R.id.edit_item_cost);
        switchTaxable = view.findViewById(R.id.switch_taxable);
        switchActive = view.findViewById(R.id.switch_active);
        spinnerCategory = view.findViewById(R.id.spinner_category);

        // "None" entry with value "0", so an item may have no category.
        HashMap<String, String> none = new HashMap<>();
        none.put("label", getString(R.string.newItem_none));
        none.put("value", "0");
        spinnerCategory.setAdapter(new SimpleAdapter(this, CommonsDAO.getSpinnerValues("Category", "CAT_Description",
                "CAT_Category_ID", null, "CAT_Sort", none), R.layout.spinner_layout,
                new String[] {"label"}, new int[] {R.id.txtSpinner}));
        // Cost is hidden when not shown and read-only when shown but not editable; doSave still
        // reads the field and sends "0" if it is empty.
        if (!SystemPreference.showCost) {
            editCost.setVisibility(View.GONE);
        } else if (!SystemPreference.editCost) {
            editCost.setEnabled(false);
        }

        itemId = getIntent().getLongExtra("_ID", -1);
        JSONArray prices = null;
        if (itemId > 0) {
            setTitle(R.string.item_title_edit);
            JSONObject item = ItemDAO.getItemDetail(String.valueOf(itemId));
            // If no detail is found, the form stays empty but itemId is still positive, so a save
            // is sent as an update "U".
            if (item != null) {
                editCode.setText(item.optString(ItemDetailKey.item_c));
                editDesc.setText(item.optString(ItemDetailKey.desc));
                editCost.setText(item.optString(ItemDetailKey.cost));
                switchTaxable.setChecked(CommonsDAO.toBoolean(item.optString(ItemDetailKey.tax)));
                switchActive.setChecked(CommonsDAO.toBoolean(item.optString(ItemDetailKey.active)));
                CommonsDAO.setSpinnerValue(spinnerCategory, item.optString(ItemDetailKey.cat), true);
                prices = item.optJSONArray(ItemDetailKey.item_price);
            }
        } else {
            setTitle(R.string.item_title_new);
            switchActive.setChecked(true);
            try {
                // Price rows read for item "0" supply the level names for a new item's fields.
                prices = ItemDAO.getPriceDetail(DatabaseUtil.getDatabaseInstance(), "0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One price field per price level; only the default level without multiple prices.
        LinearLayout layoutPrices = view.findViewById(R.id.layout_prices);
        for (int i = 0; prices != null && i < prices.length(); i++) {
            JSONObject price = prices.optJSONObject(i);
            // Without multiple prices only the default level gets a field; e.g. levels 1, 2 and 3
            // with defSystemPrice 1 give one field.
            if (!SystemPreference.enableMultiplePrice
                    && price.optInt(ItemDetailKey.Detail.price_l_id) != SystemPreference.defSystemPrice)
                continue;
            EditText edit = new EditText(this);
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            edit.setHint(getString(R.string.item_price_for_level, price.optString(ItemDetailKey.Detail.price_l_name)));
            // A JSON null price leaves the field empty so the level hint shows.
            if (!price.isNull(ItemDetailKey.Detail.price))
                edit.setText(price.optString(ItemDetailKey.Detail.price));
            layoutPrices.addView(edit);
            priceRows.add(price);
            priceEdits.add(edit);
        }
    }

    private void doSave() {
        String code = editCode.getText().toString().trim();
        if (code.length() == 0) {
            editCode.setError(getString(R.string.err_field_required));
            editCode.requestFocus();
            return;
        }
        if (editDesc.getText().toString().trim().length() == 0) {
            editDesc.setError(getString(R.string.err_field_required));
            editDesc.requestFocus();
            return;
        }
        boolean isNew = itemId <= 0;
        // New items get a generated local id; edits keep their own id.
        String id = isNew ? String.valueOf(CommonsDAO.generateID()) : String.valueOf(itemId);
        try {
            String cost = editCost.getText().toString().trim();
            JSONObject item = new JSONObject().put(ItemDetailKey.item_id, id)
                    .put(ItemDetailKey.item_c, code)
                    .put(ItemDetailKey.desc, editDesc.getText().toString().trim())
                    .put(ItemDetailKey.tax, CommonsDAO.toString(switchTaxable.isChecked()))
                    .put(ItemDetailKey.active, CommonsDAO.toString(switchActive.isChecked()))
                    .put(ItemDetailKey.cat, CommonsDAO.getSpinnerValue(spinnerCategory))
                    .put(ItemDetailKey.cost, cost.length() == 0 ? "0" : cost)
                    .put(ItemDetailKey.action, isNew ? "A" : "U");
            JSONArray itemPrices = new JSONArray();
            for (int i = 0; i < priceRows.size(); i++) {
                JSONObject row = priceRows.get(i);
                String price = priceEdits.get(i).getText().toString().trim();
                String priceId = row.optString(ItemDetailKey.Detail.price_id);
                // A price row already exists only in edit mode and when its price_id is neither
                // empty nor the text "null", which optString returns for a JSON null.
                boolean exists = !isNew && !TextUtils.isEmpty(priceId) && !"null".equals(priceId);
                // Empty fields, a lone ".", and existing prices whose text is unchanged are not
                // sent; the comparison is textual, so "10" against a stored "10.00" is sent as an
                // update.
                if (price.length() == 0 || price.equals(".") || (exists && price.equals(row.optString(ItemDetailKey.Detail.price))))
                    continue;
                JSONObject p = new JSONObject().put(ItemDetailKey.Detail.item_id, id)
                        .put(ItemDetailKey.Detail.price_l_id, row.optString(ItemDetailKey.Detail.price_l_id))
                        .put(ItemDetailKey.Detail.price, price);
                if (exists) {
                    p.put(ItemDetailKey.action, "U").put(ItemDetailKey.Detail.price_id, priceId);
                } else {
                    // Adding i + 1 gives the new rows of one save distinct ids from the same base;
                    // e.g. base 5000 with i 0 and 2 gives 5001 and 5003. The same id is also sent
                    // as price_id_bb.
                    String newId = String.valueOf(CommonsDAO.generateID() + i + 1);
                    p.put(ItemDetailKey.action, "A").put(ItemDetailKey.Detail.price_id, newId)
                            .put(ItemDetailKey.Detail.price_id_bb, newId);
                }
                itemPrices.put(p);
            }
            item.put(ItemDetailKey.item_price, itemPrices);
            // Stored locally before queuing, so the item shows at once even if the sync has not
            // run.
            ItemDAO.saveItemDetail(item);

            // A copy made through toString, so the item_id changes for a new item do not touch the
            // object just saved.
            JSONObject request = new JSONObject(item.toString());
            if (isNew)
                request.put(ItemDetailKey.item_id, "0").put(ItemDetailKey.item_id_bb, id);
            // Queued under "Item" keyed by the local id; a new item uses "nt", an edit "et".
            QueueDAO.addToQueue("Item", StreetInvoiceAPI.getNewSIRequest(isNew ? "nt" : "et",
                    new JSONObject().put(ItemDetailKey.item, request)).toString(), id);
            // Starts sending the queue immediately rather than waiting for the next sync.
            QueueDispatcher.syncNow(this);
            setResult(RESULT_OK);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(0, ID_ACTION_SAVE, 0, getString(R.string.common_save))
                .setIcon(R.drawable.ic_action_save), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ID_ACTION_SAVE) {
            doSave();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
