/*
 * Edits one line item of an invoice, estimate or credit that is passed as JSON in the "json_data"
 * extra, whose "inv_d" array holds the lines. A "pos" extra selects an existing line. Without it,
 * position stays -1 and a new line starts from the customer's default item or from an item picked
 * in NewItemPickActivity. Edits to price, quantity and cost recompute the total and profit as they
 * happen. Saving writes the item into the header JSON in place and returns the whole JSON as the
 * activity result. The JSON, the position and the chosen item are kept across recreation through
 * onSaveInstanceState.
 */
package com.bridenor.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.bridenor.android.R;
import com.bridenor.android.activities.NewItemPickActivity.SelectedItem;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.InvoiceDetailKey;
import com.bridenor.android.dao.ItemDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.dao.User;
import com.bridenor.android.fragments.AlertDialogFragment;
import com.bridenor.android.fragments.OnAlertDialogClickListener;
import com.bridenor.android.util.NumberUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceAddEditActivity extends BridenorBaseActivity implements
		View.OnClickListener, OnAlertDialogClickListener {
	public static final String TYPE_CREDIT = "C";

	/**
	 * Read from the header's "trans_t"; it builds the title and is forwarded to the item picker.
	 */
	private String transType;

	private TextView editTotal;
	private TextView txtProfit;

	private SwitchCompat cbTaxable;
	private EditText editQuantity;
	private EditText editPrice;
	private EditText editDesc;
	private EditText editItemCost;

	/**
	 * The full header, including the "inv_d" line array. Saves change it in place, so lines added
	 * with Add More build up in the one object that is finally returned.
	 */
	private JSONObject invoiceHeaderJSON;
	/**
	 * Index into "inv_d" for the line being edited, or -1 for a new line that will be appended.
	 */
	private int position;
	private String customerID;

	/**
	 * Extra key under which the item picker returns either a single SelectedItem or a list of
	 * them.
	 */
	public static final String RESULT_DATA = "result_data";

	public static final String TYPE_INVOICE = "I";
	public static final String TYPE_ESTIMATE = "E";

	private static final String SAVED_SELECTED_ITEM = "saved_selected_item";
	public static final String KEY_DEFAULT_ITEM = "def_item";
	
	private Bundle bundle;

	/**
	 * Static, so it is shared by every instance. It is added to generated line ids during a
	 * multi-item pick so ids created in one loop differ, and it is reset to 0 afterwards so single
	 * saves use the plain id.
	 */
	private static int salt = 0;

	@Override
	public boolean onBackButtonClick() {
		// With unsaved edits the prompt takes over and false is returned so the screen stays open;
		// otherwise true lets the back action continue.
		if (isDirty()) {
			promptForSave();
			return false;
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		addChangeListener(editDesc);
		addChangeListener(editPrice);
		addChangeListener(editQuantity);
		addChangeListener(cbTaxable);
		// The cost field is only looked up when SystemPreference.showCost is set, so it stays null
		// otherwise and every use of it is guarded.
		if(editItemCost!=null){
			addChangeListener(editItemCost);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setActivityLayout(R.layout.item_add_edit);

		editPrice = findViewById(R.id.editPrice);
		editQuantity = findViewById(R.id.editQuantity);
		editDesc = findViewById(R.id.editDesc);
		editTotal = findViewById(R.id.txtTotal);
		txtProfit = findViewById(R.id.txtProfit);
		
		cbTaxable = findViewById(R.id.cbTaxable);
		
		
		if(SystemPreference.showCost){
			editItemCost = findViewById(R.id.editItemCost);
			editItemCost.setVisibility(View.VISIBLE);
			// When cost may be shown but not edited, the field is disabled so it displays the
			// item's cost without accepting input.
			if(!SystemPreference.editCost){
				editItemCost.setEnabled(false);
				editItemCost.setOnKeyListener(null);
			}
			editPrice.setNextFocusDownId(R.id.editItemCost);
		}else{
			findViewById(R.id.editItemCost).setVisibility(View.GONE);
			findViewById(R.id.t_8).setVisibility(View.GONE);
		}

		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnAddMore).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnChange).setOnClickListener(this);

		txtItemName = findViewById(R.id.txtItemName);

		bundle = getIntent().getExtras();

		// The customer id is needed both for the default item and for the picker, so it is read
		// before either branch.
		customerID = bundle.getString("cust_id");
		if (savedInstanceState == null) {

			String jsonStr = bundle.getString("json_data");
			position = bundle.getInt("pos", -1);
			try {
				invoiceHeaderJSON = new JSONObject(jsonStr);

				transType = invoiceHeaderJSON.optString("trans_t");

				// A new line starts from the customer's default item with quantity 1. If there is
				// none, the picker is opened below.
				if (position == -1) {
					selectedItem = ItemDAO.getCustomerDefaultItem(customerID);
					if (selectedItem != null) {
						selectedItem.setQuantity(1);
					}
				} else {
					JSONArray lineItems = invoiceHeaderJSON
							.optJSONArray("inv_d");
					JSONObject lineItemJSON = lineItems
							.getJSONObject(position);
					selectedItem = new SelectedItem();
					selectedItem.setId(lineItemJSON.optLong("item"));
					selectedItem.setDesc(lineItemJSON.optString("item_desc"));
					selectedItem.setName(lineItemJSON.optString("item_name"));
					// Missing price, quantity or cost fall back to 0 instead of throwing.
					selectedItem.setPrice(lineItemJSON.optDouble("price", 0));
					selectedItem.setQuantity(lineItemJSON.optDouble("qty", 0));
					selectedItem.setTaxable(CommonsDAO.toBoolean(lineItemJSON
							.optString("taxable")));
					selectedItem.setCost(lineItemJSON.optDouble(InvoiceDetailKey.cost, 0));
				}

				if (null != selectedItem) {
					txtItemName.setText(selectedItem.getName());
					editPrice.setText(NumberUtil.decimalFormater
							.format(selectedItem.getPrice()));
					editQuantity.setText(NumberUtil.decimalFormater
							.format(selectedItem.getQuantity()));
					editDesc.setText(selectedItem.getDesc());
					cbTaxable.setChecked(selectedItem.isTaxable());
					if(editItemCost!=null){
						editItemCost.setText(NumberUtil.decimalFormater.format(selectedItem.getCost()));
					}
					// Called directly because the TextWatcher is attached only after this initial
					// fill.
					updateTotal();
				} else {
					askToSelectItem();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// On recreation the header and position come from the saved state, which may already
			// hold lines saved with Add More, rather than from the original intent. Only the item
			// name is set here; the input fields are not refilled by this code.
			String jsonStr = savedInstanceState.getString("json_data");
			position = savedInstanceState.getInt("pos", -1);
			if (savedInstanceState.containsKey(SAVED_SELECTED_ITEM)) {
				selectedItem = (SelectedItem) savedInstanceState
						.getSerializable(SAVED_SELECTED_ITEM);
				txtItemName.setText(selectedItem.getName());
			}
			try {
				invoiceHeaderJSON = new JSONObject(jsonStr);
				transType = invoiceHeaderJSON.optString("trans_t");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Edit mode depends on whether the intent carried "pos", not on the current position. An
		// existing line gets Update and Delete but no Add More.
		if (bundle.containsKey("pos")) {
			setItemNumberTitle();
			((Button) findViewById(R.id.btnSave)).setText(getString(R.string.btn_update));
			findViewById(R.id.btnAddMore).setVisibility(View.GONE);
			findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
		} else {
			setItemNumberTitle();
		}

		// Recomputes total and profit on every keystroke in price, quantity and cost, but not
		// description or taxable, which do not affect either figure.
		TextWatcher watcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateTotal();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
		editPrice.addTextChangedListener(watcher);
		editQuantity.addTextChangedListener(watcher);
		if(editItemCost!=null){
			editItemCost.addTextChangedListener(watcher);
		}
		// RESULT_CANCELED is returned if the user leaves without saving.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("json_data", invoiceHeaderJSON.toString());
		outState.putInt("pos", position);
		if (selectedItem != null) {
			outState.putSerializable(SAVED_SELECTED_ITEM, selectedItem);
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: an item is selected, the price is
	 * neither empty nor a lone ".", the price passes the max limit check, then the same two checks
	 * for quantity, then the header exists, then the cost passes the max limit check. Only then
	 * are the fields copied into selectedItem and written to the JSON. The OK result replaces the
	 * default cancel, and it stays in place even if the user later cancels after Add More.
	 */
	public boolean doSave() {
		if (selectedItem == null) {
			showMessage(getString(R.string.select_item_alert));
			return false;
		}
		String priceStr = editPrice.getText().toString();
		String qtyStr = editQuantity.getText().toString();

		boolean okPrice = false;
		boolean okQtr = false;
		if (priceStr.length() == 0 || priceStr.equals(".")) {
			editPrice.setError(getString(R.string.price_cant_be_empty_alert));
			editPrice.requestFocus();
		} else {
			okPrice = CommonsDAO.checkMaxLimit(this, editPrice);
		}

		if (!okPrice) {
			return false;
		}

		if (qtyStr.length() == 0 || qtyStr.equals(".")) {
			editQuantity.setError(getString(R.string.qty_cant_be_empty_alert));
			editQuantity.requestFocus();
		} else {
			okQtr = CommonsDAO.checkMaxLimit(this, editQuantity);
		}

		if (!okQtr) {
			return false;
		}

		if (invoiceHeaderJSON == null) {
			showMessage(getString(R.string.invalid_invoice_header_alert));
			return false;
		}

		if (null != editItemCost) {
			if(!CommonsDAO.checkMaxLimit(this, editItemCost)){
				editItemCost.requestFocus();
				return false;
			}
		}

		// If parsing fails here, the item keeps the price or quantity it already had.
		try {
			selectedItem.setPrice(Double.parseDouble(priceStr));
		} catch (Exception e) {
		}
		try {
			selectedItem.setQuantity(Double.parseDouble(qtyStr));
		} catch (Exception e) {
		}
		selectedItem.setDesc(editDesc.getText().toString().trim());
		selectedItem.setTaxable(cbTaxable.isChecked());
		// Cost is reset first, so a blank or "." cost field saves as 0 rather than keeping the
		// item's previous cost.
		selectedItem.setCost(0);
		if(editItemCost!=null){
			String itemCostStr = editItemCost.getText().toString().trim();
			if(itemCostStr.length()>0 && !itemCostStr.equals(".")){
				try{
					selectedItem.setCost(Double.parseDouble(itemCostStr));
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		

		addItemToInvoice(selectedItem);

		Intent okIntent = new Intent();
		okIntent.putExtra("json_data", invoiceHeaderJSON.toString());
		setResult(RESULT_OK, okIntent);
		return true;
	}

	private void addItemToInvoice(SelectedItem selectedItem) {
		JSONArray jsonArray = invoiceHeaderJSON.optJSONArray("inv_d");
		JSONObject lineItemJSON;
		try {
			// A new line object is put into the array before it is filled. Because the array holds
			// the same object, the fields added below still end up in the array.
			if (position == -1) {
				lineItemJSON = new JSONObject();
				jsonArray.put(lineItemJSON);
				lineItemJSON.put("id",
						String.valueOf(CommonsDAO.generateID() + (salt)));
				// Lines of a header that is not marked "isNew" are tagged "A" when added and "U"
				// when changed. A line already tagged "A" keeps that tag so it is still treated as
				// an addition.
				if (!invoiceHeaderJSON.optBoolean("isNew", false)) {
					lineItemJSON.put("action", "A");
				}
			} else {
				lineItemJSON = jsonArray.getJSONObject(position);
				if (!invoiceHeaderJSON.optBoolean("isNew", false)
						&& !lineItemJSON.optString("action").equals("A")) {
					lineItemJSON.put("action", "U");
				}
			}

			// Numbers are stored as formatted strings, matching how the line is read back with
			// optDouble.
			String priceStr = NumberUtil.decimalFormater.format(selectedItem
					.getPrice());
			String qtyStr = NumberUtil.decimalFormater.format(selectedItem
					.getQuantity());
			lineItemJSON.put("invh_id", invoiceHeaderJSON.optString("id"));
			lineItemJSON.put("item", String.valueOf(selectedItem.getId()));
			lineItemJSON.put("item_desc", selectedItem.getDesc());
			lineItemJSON.put("price", priceStr);
			lineItemJSON.put("qty", qtyStr);
			lineItemJSON.put("item_name", selectedItem.getName());
			lineItemJSON.put(InvoiceDetailKey.cost, NumberUtil.decimalFormater.format(selectedItem.getCost()));
			lineItemJSON.put("taxable",
					CommonsDAO.toString(selectedItem.isTaxable()));
			lineItemJSON.put("db",
					User.getInstance().getDbVer());
			// The array length is read after the append, so lines are numbered from 1. For
			// example, with two existing lines the new one gets "3".
			if (position == -1) {
				lineItemJSON.put("line", String.valueOf(jsonArray.length()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPositiveClick(DialogInterface dialog, int which) {
		super.onPositiveClick(dialog, which);

	}

	/**
	 * The only dialog shown here comes from showSelectedItem, and by the time it is answered
	 * selectedItem already holds the newly picked item. This handler therefore applies that item's
	 * price and description. A formatted price of "0" leaves the price field blank so a price has
	 * to be typed.
	 */
	@Override
	public void onNegativeClick(DialogInterface dialog, int which) {
		if (selectedItem != null) {
			String defPrice = NumberUtil.decimalFormater.format(selectedItem
					.getPrice());
			if (!"0".equals(defPrice)) {
				editPrice.setText(defPrice);
			} else {
				editPrice.setText("");
			}
			editDesc.setText(selectedItem.getDesc());
		}
	}

	@Override
	public void onNeutralClick(DialogInterface dialog, int which) {
	}

	/**
	 * total = price × qty and profit = total − cost × qty. For example, price 12.5, qty 4 and cost
	 * 10 give a total of 50 and a profit of 10. If price or quantity fails to parse, both figures
	 * show 0. An unparsable cost counts as 0, and profit stays 0 when the cost field is hidden.
	 */
	private void updateTotal() {
		double result = 0;
		double price = 0;
		double qty = 0;
		double profit = 0;
		try {
			price = Double.parseDouble(editPrice.getText().toString().trim());
			qty = Double.parseDouble(editQuantity.getText().toString().trim());
			result = price * qty;
			if(editItemCost!=null){
				double cost = 0;
				try {
					cost = Double.parseDouble(editItemCost.getText().toString().trim());
				} catch (Exception e) {
				}
				profit = result - (cost * qty);
			}
		} catch (Exception e) {

		}
		editTotal.setText(NumberUtil.currencyFormat.format(result));
		txtProfit.setText(NumberUtil.currencyFormat.format(profit));
	}

	private void setItemNumberTitle() {
		String transTypeString = CommonsDAO
				.getValueByType(this, transType);
		if (position == -1) {
			setTitle(getString(R.string.new_item_title, transTypeString));
		} else {
			// The position is shown counted from 1, so the line at index 0 is titled as item 1.
			setTitle(getString(R.string.item_ordinal_number, transTypeString,
					position + 1));
		}
	}

	/**
	 * Prepares the screen for the next new line after Add More. Position -1 makes the next save
	 * append a line, and the null item means that cancelling the picker now closes the screen. The
	 * result set by the earlier save still returns the lines saved so far.
	 */
	private void clearFields() {
		position = -1;
		editDesc.setText("");
		editPrice.setText("");
		editQuantity.setText("1");
		editTotal.setText("");
		txtProfit.setText("");
		if(editItemCost!=null){
			editItemCost.setText("0");
		}
		selectedItem = null;
		txtItemName.setText(getString(R.string.txt_item_name_default));
		setItemNumberTitle();
	}

	@Override
	public void onClick(View v) {
		
		// The keyboard is hidden before any button action, including ones that finish the
		// activity.
		View view = getWindow().getCurrentFocus();
        if (view != null) {  
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
		
		switch (v.getId()) {
		case R.id.btnSave:
			if (doSave()) {
				finish();
			}
			break;
		case R.id.btnAddMore:
			if (doSave()) {
				clearFields();
				askToSelectItem();
			}
			break;
		case R.id.btnChange:
			askToSelectItem();
			break;
		case R.id.btnCancel:
			finish();
			break;
		// Returns only the line index, under the extra key "postion" as spelled here, with
		// RESULT_DELETE. Removing the line is left to the caller.
		case R.id.btnDelete: {
			Intent deleteIntent = new Intent();
			deleteIntent.putExtra("postion", position);
			setResult(RESULT_DELETE, deleteIntent);
			finish();
			break;
		}
		}
	}

	private static final int REQUEST_SELECT_ITEM = 10;

	private SelectedItem selectedItem = null;

	private TextView txtItemName = null;

	/**
	 * Asks for a single item, although onActivityResult also handles a list coming back.
	 */
	private void askToSelectItem() {
		Intent iac = new Intent(this, NewItemPickActivity.class);
		iac.putExtra("cust_id", customerID);
		iac.putExtra("arg_multi_mode",
				NewItemPickActivity.Mode.SINGLE_SELECT);
		iac.putExtra("arg_invoice_number", invoiceHeaderJSON.optString("inv_no"));
		iac.putExtra("arg_trans_type", transType);
		startActivityForResult(iac, REQUEST_SELECT_ITEM);
		Toast.makeText(this, R.string.select_item, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SELECT_ITEM) {
			if (resultCode == RESULT_OK) {
				Serializable extra = data
						.getSerializableExtra(RESULT_DATA);
				// A single item replaces the one being edited and marks the screen dirty. A list
				// is written straight into the JSON by addItemToInvoice, with salt giving offsets
				// +1, +2 and so on to the generated ids. The JSON is then returned and the screen
				// closes.
				if (extra instanceof SelectedItem) {
					setDirty(true);
					showSelectedItem((SelectedItem) extra);
				}else{
					ArrayList<SelectedItem> extras = (ArrayList<SelectedItem>) extra;
					if(extras!=null && extras.size()>0){
						for(SelectedItem item : extras){
							salt=salt+1;
							addItemToInvoice(item);
						}
						salt=0;
						Intent okIntent = new Intent();
						okIntent.putExtra("json_data", invoiceHeaderJSON.toString());
						setResult(RESULT_OK, okIntent);
						finish();
					}
				}
			} else {
				// If the picker is cancelled while no item is selected there is nothing to edit,
				// so the screen closes. The result is whatever was last set.
				if (selectedItem == null) {
					finish();
				}
			}
		}
	}

	private void setPrice(double price) {
		editPrice.setText(NumberUtil.decimalFormater.format(price));
	}

	/**
	 * When an item was already shown, ItemDAO compares the typed price and description against the
	 * previous item's id. If they differ, a dialog decides whether to keep them, and the fields
	 * are left untouched until then. Otherwise the new item's description and price are filled in.
	 * Quantity always resets to 1, while taxable and cost come from the new item. selectedItem is
	 * replaced before the dialog can be answered.
	 */
	private void showSelectedItem(SelectedItem item) {
		boolean priceUpdated = false;
		txtItemName.setText(item.getName());
		if (selectedItem != null) {
			priceUpdated = ItemDAO.isPriceOrDescUpdate(selectedItem.getId(),
					editPrice.getText().toString(), editDesc.getText()
							.toString().trim());
		} else {
			editDesc.setText(item.getDesc());
			setPrice(item.getPrice());
		}

		if (priceUpdated) {
			AlertDialogFragment
					.getInstance(0, getString(R.string.title_change_price),
							getString(R.string.msg_change_price),
							getString(R.string.keep_old),
							getString(R.string.update_price), true).show(
							getSupportFragmentManager(), null);
		} else {
			editDesc.setText(item.getDesc());
			setPrice(item.getPrice());
		}

		// A price error left over from a failed save would otherwise remain after the price is
		// refilled.
		if (editPrice.getError() != null) {
			editPrice.setError(null);
		}
		

		editQuantity.setText("1");
		cbTaxable.setChecked(item.isTaxable());
		if(editItemCost!=null){
			editItemCost.setText(NumberUtil.decimalFormater.format(item.getCost()));
		}
		selectedItem = item;
		updateTotal();
	}
}
