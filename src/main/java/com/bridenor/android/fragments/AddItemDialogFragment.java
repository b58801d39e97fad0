/*
 * Shows an add-item dialog for a SelectedItem passed in the arguments, letting the user edit
 * description, price, quantity, the taxable flag and, when SystemPreference.showCost is set, cost.
 * onCreateDialog inflates the layout and builds the AlertDialog. onActivityCreated then binds the
 * views, fills them from the item and attaches a watcher that recomputes the displayed total. Add
 * validates the fields, copies them back into the same SelectedItem, hands it to the host activity
 * if it implements OnDoneListener and hides the keyboard. Cancel only hides the keyboard.
 */
package com.bridenor.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.bridenor.android.R;
import com.bridenor.android.activities.NewItemPickActivity;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.util.NumberUtil;
import com.bridenor.android.widget.NumberPicker;

public class AddItemDialogFragment extends DialogFragment implements View.OnClickListener {

  public static final String TAG = "AddItemDialogFragment";
  private static final String ARG_ITEM = "arg_item";
  private NewItemPickActivity.SelectedItem selectedItem;
  private EditText editDesc;
  private EditText editPrice;
  private TextView tvTotal;
  private NumberPicker editQuantity;
  private AppCompatCheckBox cbTaxable;
  private EditText editItemCost;

  private View view;


  /**
   * Only the item goes into the arguments, so it survives fragment recreation and is read back
   * from ARG_ITEM.
   */
  public static AddItemDialogFragment newInstance(NewItemPickActivity.SelectedItem selectedItem, int type) {
    Bundle args = new Bundle();
    args.putSerializable(ARG_ITEM, selectedItem);
    AddItemDialogFragment fragment = new AddItemDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Cancelability is off on both the fragment and the builder, so the back key and outside
    // touches do not close it; only the buttons do.
    setCancelable(false);
    selectedItem = (NewItemPickActivity.SelectedItem) getArguments().getSerializable(ARG_ITEM);
    Activity activity = getActivity();
    if (activity == null) {
      return super.onCreateDialog(savedInstanceState);
    }

    // The inflated view is kept in a field because onActivityCreated, which runs after
    // onCreateDialog, looks up its children there.
    view = activity.getLayoutInflater().inflate(R.layout.dialog_add_invoice_item, null);
    return new AlertDialog.Builder(activity).setTitle(selectedItem.getName())
        .setPositiveButton(R.string.add, (dialog, which) -> doAdd())
        .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel())
        .setCancelable(false).setView(view).create();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments();
    editDesc = view.findViewById(R.id.edit_comment);
    editQuantity = view.findViewById(R.id.v_number_picker);
    editPrice = view.findViewById(R.id.edit_price);
    cbTaxable = view.findViewById(R.id.cb_taxable);
    tvTotal = view.findViewById(R.id.tv_total);

    // editItemCost stays null when cost is hidden, and later code uses that null to skip all cost
    // handling.
    if (SystemPreference.showCost) {
      view.findViewById(R.id.v_item_cost).setVisibility(View.VISIBLE);
      editItemCost = view.findViewById(R.id.edit_item_cost);
      // When cost is shown but not editable, the field is disabled and only displays the item's
      // existing cost.
      if (!SystemPreference.editCost) {
        editItemCost.setEnabled(false);
        editItemCost.setOnKeyListener(null);
      }
    } else {
      view.findViewById(R.id.v_item_cost).setVisibility(View.GONE);
    }
    selectedItem = (NewItemPickActivity.SelectedItem) args.getSerializable(ARG_ITEM);

    // Only onTextChanged is used, so every edit to price or quantity recomputes the total.
    TextWatcher textWatcherTotal = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        updateTotal();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    };

    editPrice.addTextChangedListener(textWatcherTotal);
    editQuantity.addTextChangedListener(textWatcherTotal);

    if (selectedItem != null) {
      editDesc.setText(selectedItem.getDesc());
      // Setting the price text fires the watcher, so the total appears as soon as the fields are
      // filled.
      editPrice.setText(NumberUtil.decimalFormater.format(selectedItem.getPrice()));
      editQuantity.setValue(selectedItem.getQuantity());
      cbTaxable.setChecked(selectedItem.isTaxable());

      if (editItemCost != null) {
        editItemCost.setText(NumberUtil.decimalFormater.format(selectedItem.getCost()));
      }
    }
  }

  private void updateTotal() {
    // Any parse failure, such as an empty or lone "." price, leaves the total at 0; for example,
    // price "2.5" with quantity 4 gives 10.0, formatted as currency.
    double price = 0;
    try {
      price = Double.parseDouble(editPrice.getText().toString())
          * Double.parseDouble(editQuantity.getValue() + "");
    } catch (Exception e) {

    }
    tvTotal.setText(NumberUtil.currencyFormat.format(price));
  }

  @Override
  public void onClick(View v) {
    // Both ids just dismiss the dialog; the AlertDialog's own buttons are handled by the lambdas
    // in onCreateDialog.
    switch (v.getId()) {
      case R.id.btn_add:
        getDialog().dismiss();
        break;
      case R.id.btn_cancel:
        getDialog().dismiss();
        break;
    }
  }

  private void onCancel() {
    try {
      if (getActivity() != null && getActivity().getCurrentFocus() != null
          && getActivity().getCurrentFocus().getWindowToken() != null) {
        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
      }
    } catch (Exception e) {

    }
  }

  private void doAdd() {

    String item_price = editPrice.getText().toString();

    // A lone "." passes the length check but cannot be parsed, so it is rejected like an empty
    // field.
    if (item_price.length() == 0 || item_price.equals(".")) {
      editPrice.setError(getString(R.string.err_field_required));
      editPrice.requestFocus();
      return;
    }
    // checkMaxLimit returning false stops the add; any message to the user comes from CommonsDAO.
    if (!CommonsDAO.checkMaxLimit(getActivity(), editPrice)) {
      return;
    }

    String quantity = editQuantity.getText();
    if (quantity.length() == 0 || quantity.equals(".")) {
      editQuantity.getEdit().setError(getString(R.string.err_field_required));
      editQuantity.getEdit().requestFocus();
      return;
    }
    if (!CommonsDAO.checkMaxLimit(getActivity(), editQuantity.getEdit())) {
      return;
    }

    // Cost is checked only when its field exists, that is, when showCost was on.
    if (editItemCost != null && !CommonsDAO.checkMaxLimit(getActivity(), editItemCost)) {
      editItemCost.requestFocus();
      return;
    }


    selectedItem.setDesc(editDesc.getText().toString().trim());
    try {
      selectedItem.setPrice(Double.parseDouble(item_price));
    } catch (Exception e) {

    }
    selectedItem.setQuantity(editQuantity.getValue());
    selectedItem.setTaxable(cbTaxable.isChecked());
    // Cost resets to 0 first, so a hidden or empty cost field does not keep the item's previous
    // cost.
    selectedItem.setCost(0);

    if (editItemCost != null) {
      String cost = editItemCost.getText().toString().trim();
      if (cost.length() > 0 && !cost.equals(".")) {
        try {
          selectedItem.setCost(Double.parseDouble(cost));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // The edited item reaches the host only when it implements OnDoneListener; otherwise the
    // changes remain only in the object itself.
    if (getActivity() instanceof OnDoneListener) {
      ((OnDoneListener) getActivity()).onDone(selectedItem);
    }


    try {
      if (getActivity() != null && getActivity().getCurrentFocus() != null
          && getActivity().getCurrentFocus().getWindowToken() != null) {
        InputMethodManager imm =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
      }
    } catch (Exception e) {

    }

  }


  /**
   * Implemented by the host activity to receive the item once Add has passed validation.
   */
  public interface OnDoneListener {
    void onDone(NewItemPickActivity.SelectedItem selectedItem);
  }
}
