/*
 * Lists items with their prices for a category, price level and optional search text, loaded
 * through a cursor loader, and lets the user open, pick or count them depending on the Mode passed
 * in the arguments. The host must be a NewItemPickActivity, since its selectedItems map is adopted
 * in onActivityCreated and it is called back after changes. In DETAIL mode a tap opens the editor
 * and a long press starts an action mode; in SINGLE_SELECT a tap returns the item as the activity
 * result and a long press switches the host to multi mode; in MULTI_SELECT taps open an add dialog
 * and the row's add button counts up. While resumed, one local broadcast reloads or just refreshes
 * the list and another toggles quantity edit mode. In that mode taps open a dialog, and the
 * minus/plus buttons change per-item offsets in the shared itemQuantitiesEdited array.
 */
package com.bridenor.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.bridenor.android.R;
import com.bridenor.android.activities.NewItemPickActivity.Mode;
import com.bridenor.android.activities.NewItemPickActivity.SelectedItem;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.ItemDAO;
import com.bridenor.android.fragments.AddItemDialogFragment;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.NumberUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

import static com.bridenor.android.activities.NewItemPickActivity.getItemQuantities;
import static com.bridenor.android.activities.NewItemPickActivity.getItemQuantitiesNullSafe;
import static com.bridenor.android.activities.NewItemPickActivity.itemQuantitiesEdited;
import static com.bridenor.android.util.NumberUtil.currencyFormat;

public class ItemListFragment extends ListFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

    /**
     * Static, so every instance shares them; each onLoadFinished refreshes them from its cursor
     * before the listeners and getSelectedItem read rows with them.
     */
    private static int columnIndexName;
    private static int columnIndexDesc;
    private static int columnIndexPrice;
    private static int columnIndexTaxable;
    /**
     * When positive in MULTI_SELECT, onLoadFinished looks for the row whose first column equals
     * this id, scrolls to it and then resets it to 0, so it takes effect once.
     */
    long defaultSelectItemID = 0L;
    /**
     * When positive, every onLoadFinished scrolls the list to this position; 0 leaves the list
     * where it is.
     */
    int defaultPos = 0;
    /**
     * Action of the local broadcast handled by quantityReceiver, which carries
     * EXTRA_QUANTITY_EDIT_MODE.
     */
    static final String ITEM_FRAGMENT_QUANTITY = "com.bridenor.android.fragments.ItemListFragment.Quantity";
    private int columnIndexCost;
    /**
     * Bundle keys shared by newInstance, load and onCreateLoader; a key must read exactly the same
     * in all of them or the loader gets null.
     */
    private static final String ARG_CATEGORY_ID = "arg_cateogry";
    private static final String ARG_PRICE_LEVEL = "arg_price_level";
    static final String ARG_SEARCH_TEXT = "searc_text";

    /**
     * Action handled by receiver: a full reload, or only a row refresh when the intent has a
     * "notifyOnly" extra, as sent by the quantity dialog.
     */
    static final String ITEM_FRAGMENT_INTENT_FILTER = "com.bridenor.android.fragments.ItemListFragment";
    /**
     * Never set by callers; load computes it from mode and activeOnly just before each query.
     */
    private static final String ARG_ACTIVE_ONLY = "arg_active_only";
    private static final String ARG_POSITION = "arg_postion";

    /**
     * The one loader this fragment uses, so a restart replaces the earlier query instead of adding
     * another.
     */
    private static final int LOADER_ID = 1;
    static final String EXTRA_QUANTITY_EDIT_MODE = "extra_quanitity_edit_mode";

    private ListView listView;
    private Mode mode;
    private SimpleCursorAdapter adapter;

    /**
     * The host activity's map from item id to chosen item, adopted in onActivityCreated; edits
     * made here are what the host's updateSummary sees.
     */
    private LinkedHashMap<Long, SelectedItem> selectedItems = null;

    /**
     * Click handler for a row's add button in MULTI_SELECT; on the first tap it builds the entry
     * from the tapped cursor row and stores it, and each tap then adds one to its quantity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item id as a Long, put there by the checkbox case of viewBinder.
            long itemId = (Long) v.getTag();
            SelectedItem item = selectedItems.get(itemId);
            if (item == null) {
                item = new SelectedItem();
                item.setId(itemId);
                Cursor cursor = adapter.getCursor();
                // the row position is stored under the add button's id as tag key
                cursor.moveToPosition((Integer) v.getTag(R.id.add));
                item.setName(cursor.getString(columnIndexName));
                item.setDesc(cursor.getString(columnIndexDesc));
                item.setPrice(cursor.getDouble(columnIndexPrice));
                item.setTaxable(CommonsDAO.toBoolean(cursor.getString(columnIndexTaxable)));
                item.setCost(cursor.getDouble(columnIndexCost));
                selectedItems.put(itemId, item);
            }
            // The refresh rebinds the checkbox cell so the new count and highlight show, and the
            // host then recomputes its summary.
            item.setQuantity(item.getQuantity() + 1);
            adapter.notifyDataSetChanged();
            if (getActivity() != null) {
                ((NewItemPickActivity) getActivity()).updateSummary();
            }
        }
    };

    private boolean activeOnly;
    /**
     * Handles the minus and plus buttons shown in quantity edit mode by changing the stored
     * offset, not the base quantity; e.g. base 5 with no offset, tapping minus twice stores -2 and
     * the quantity cell shows 3.
     */
    private View.OnClickListener quantityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // SparseIntArray keys are ints, so the Long id is narrowed, as everywhere else these
            // offsets are read.
            int itemId = (int) ((long) (Long) v.getTag());
            // SparseIntArray.get returns 0 for a missing key, and the null and empty checks also
            // give 0, so an unedited item starts from no offset.
            int editedQty = itemQuantitiesEdited != null && itemQuantitiesEdited.size() > 0 ?  itemQuantitiesEdited.get(itemId) : 0;
            final int i = v.getId();
            // Any view other than minus counts as plus.
            if(i == R.id.minus) {
                editedQty--;
                Toast.makeText(getContext(), "Minus...", Toast.LENGTH_SHORT).show();
            }else {
            editedQty++;
            Toast.makeText(getContext(), "Add...", Toast.LENGTH_SHORT).show();
        }
        // Created on the first edit; the array is static in NewItemPickActivity and is read by the
        // quantity cell binder and the quantity dialog.
        if(itemQuantitiesEdited == null){
            itemQuantitiesEdited = new SparseIntArray();
        }
        itemQuantitiesEdited.put(itemId, editedQty);
        // Only rebinds rows with the new offsets; the loader is not rerun.
        adapter.notifyDataSetChanged();

        }
    };

    /**
     * Unless the intent carries "notifyOnly", merges its extras into the fragment's own arguments
     * and restarts the loader. Because the arguments bundle itself is changed, a new
     * ARG_SEARCH_TEXT sent this way also holds for later reloads in onResume.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = getArguments();
            if(intent.hasExtra("notifyOnly")){
                adapter.notifyDataSetChanged();
                return;
            }
        // An intent without extras still reloads, using the existing arguments.
        if (intent.getExtras() != null) {
            bundle.putAll(intent.getExtras());
        }
        load(true, bundle);
        }
    };

    /**
     * Packs the arguments. "active" is stored only for DETAIL, so other modes read the default
     * true, and a null or empty search text is left out so onCreateLoader gets null.
     */
    public static ItemListFragment newInstance(String customerId, int position, String categoryId, Mode mode, String priceLevel, boolean active, String searchText) {
        ItemListFragment fragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putString("cust_id", customerId);
        args.putString(ARG_CATEGORY_ID, categoryId);
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_PRICE_LEVEL, priceLevel);
        args.putSerializable("arg_multi_mode", mode);
        if (mode == Mode.DETAIL)
            args.putBoolean("active", active);
        if (!TextUtils.isEmpty(searchText)) {
            args.putString(ARG_SEARCH_TEXT, searchText);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Maps cursor columns to row views; "_id" appears three times because the checkbox, quantity
     * and minus/plus cells are bound by viewBinder, which only needs the row's id. The adapter
     * starts without a cursor until onLoadFinished supplies one, and mode is read here before
     * onResume's first load uses it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_details_row_sq, null, new String[]{"ITEM_Item_Code", "ITEM_Description", "ITEM_Taxable", "Price", "_id", "_id", "_id"}, new int[]{R.id.item_number_txt, R.id.item_desc_txt, R.id.taxable_txt, R.id.price_txt, R.id.checkbox, R.id.item_qty_txt, R.id.minus_plus}, 0);
        listView = getListView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        adapter.setViewBinder(viewBinder);
        // The cast fails unless the host is a NewItemPickActivity.
        selectedItems = ((NewItemPickActivity) getActivity()).selectedItems;
        colorDarkGray = ContextCompat.getColor(getContext(),R.color.darkGray);
        colorLightGray = ContextCompat.getColor(getContext(),R.color.lightGray);
        colorSelectedItem = ContextCompat.getColor(getContext(),R.color.selected_item);
        Bundle args = getArguments();
        mode = (Mode) args.getSerializable("arg_multi_mode");
        // Defaults to true when "active" was not stored, which is every mode except DETAIL.
        activeOnly = args.getBoolean("active", true);
    }

    /**
     * Quantity edit mode takes priority over the mode: the tap opens the quantity dialog with a
     * fresh quantity-1 item built from the row. Otherwise DETAIL opens the editor, and other modes
     * reuse the chosen entry or build one from the row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (quantityEditMode) {
           RedeemViaCodeDialogFragment dialogFragment = new RedeemViaCodeDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("item", getSelectedItem(position, id));
            dialogFragment.setArguments(bundle);
            dialogFragment.show(getFragmentManager(), "add_item");
        } else {
            SelectedItem selItem = selectedItems.get(id);
            if (mode == Mode.DETAIL) {
                // Ends the action mode left open by a DETAIL long press before leaving for the
                // editor.
                if (mMode != null) {
                    mMode.finish();
                    mMode = null;
                }
                Intent intent = new Intent(getActivity(), ItemAddEditActivity.class);
                intent.putExtra("_ID", id);
                startActivity(intent);
                return;
            }
            if (selItem == null) {
                selItem = getSelectedItem(position, id);
            }
            if (mode == Mode.MULTI_SELECT) {
                AddItemDialogFragment.newInstance(selItem, position).show(getFragmentManager(), AddItemDialogFragment.TAG);
            } else {
                // Any mode other than DETAIL and MULTI_SELECT, such as SINGLE_SELECT, returns the
                // item under "result_data" and closes the host; if putExtra throws, RESULT_OK is
                // still set, without the item.
                Intent intent = new Intent();
                try {
                    intent.putExtra("result_data", selItem);
                } catch (Exception ignore) {
                }
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Builds a new quantity-1 item from the cursor row at position without adding it to
     * selectedItems; it moves the adapter's shared cursor.
     */
    private SelectedItem getSelectedItem(int position, long id) {
        SelectedItem selItem = new SelectedItem();
        selItem.setId(id);
        selItem.setQuantity(1);
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        selItem.setName(cursor.getString(columnIndexName));
        selItem.setDesc(cursor.getString(columnIndexDesc));
        selItem.setPrice(cursor.getDouble(columnIndexPrice));
        selItem.setTaxable(CommonsDAO.toBoolean(cursor.getString(columnIndexTaxable)));
        selItem.setCost(cursor.getDouble(columnIndexCost));
        return selItem;
    }

    /**
     * The contextual action mode from the latest DETAIL long press; onItemClick ends it and sets
     * it back to null.
     */
    private ActionMode mMode;

    /**
     * DETAIL starts an action mode titled with the row's code and description, tagged with
     * "obj_id" holding the id as a string. SINGLE_SELECT makes sure the item is in selectedItems,
     * with quantity 1 if it is new, then asks the host to switch to multi mode, passing the first
     * visible position.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mode == Mode.DETAIL) {
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            mMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new CustomerActions((BridenorBaseActivity) getActivity(), "ITEM"));
            mMode.setTitle(cursor.getString(columnIndexName));
            mMode.setSubtitle(cursor.getString(columnIndexDesc));
            HashMap<String, String> tag = new HashMap<>(1);
            tag.put("obj_id", String.valueOf(id));
            mMode.setTag(tag);
            return true;
        } else if (mode == Mode.SINGLE_SELECT) {
            SelectedItem selItem = selectedItems.get(id);
            if (selItem == null) {
                selItem = new SelectedItem();
                selItem.setId(id);
                selItem.setQuantity(1);
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                selItem.setName(cursor.getString(columnIndexName));
                selItem.setDesc(cursor.getString(columnIndexDesc));
                selItem.setPrice(cursor.getDouble(columnIndexPrice));
                selItem.setTaxable(CommonsDAO.toBoolean(cursor.getString(columnIndexTaxable)));
                selItem.setCost(cursor.getDouble(columnIndexCost));
            }
            // Putting an id that is already in a LinkedHashMap keeps its first insertion order.
            selectedItems.put(id, selItem);
            if (getActivity() != null) {
                ((NewItemPickActivity) getActivity()).switchToMultiMode(listView.getFirstVisiblePosition());
            }
            return true;
        }
        // Other modes return false, so the press is not reported as consumed.
        return false;
    }

    /**
     * ARG_ACTIVE_ONLY is true in every mode but DETAIL, where it follows activeOnly; e.g. DETAIL
     * built with active false queries with false. The flag is written into the bundle passed in,
     * which both callers take from the fragment's arguments.
     */
    private void load(boolean restart, Bundle args) {
        args.putBoolean(ARG_ACTIVE_ONLY, mode != Mode.DETAIL || activeOnly);
        if (restart) {
            getLoaderManager().restartLoader(LOADER_ID, args, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, args, this);
        }

    }

    /**
     * Every filter comes from the bundle built by newInstance and updated by load and receiver; an
     * absent search text is passed as null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ItemDAO.getItemsWithPriceByCateogory(getActivity(), args.getString(ARG_PRICE_LEVEL), args.getString(ARG_CATEGORY_ID), args.getString(ARG_SEARCH_TEXT), args.getBoolean(ARG_ACTIVE_ONLY));
    }
    /**
     * adapter is only created in onActivityCreated, hence the check; changeCursor closes the
     * cursor it replaces.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    /**
     * The indices are read before the cursor is handed to the adapter, so binding and the click
     * handlers use this cursor's columns; getColumnIndex gives -1 for a column the query lacks.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        columnIndexName = data.getColumnIndex("ITEM_Item_Code");
        columnIndexDesc = data.getColumnIndex("ITEM_Description");
        columnIndexPrice = data.getColumnIndex("Price");
        columnIndexTaxable = data.getColumnIndex("ITEM_Taxable");
        columnIndexCost = data.getColumnIndex("ITEM_Cost");
        adapter.changeCursor(data);
        setListShown(true);
        if (defaultPos > 0) {
            getListView().setSelection(defaultPos);
        }

        // Scans row by row, treating column 0 as the item id as viewBinder does; the reset stops
        // later reloads, one per onResume, from scrolling again.
        if (defaultSelectItemID > 0 && mode == Mode.MULTI_SELECT) {
            if (data.moveToFirst()) {
                int pos = 0;
                do {
                    if (data.getLong(0) == defaultSelectItemID) {
                        listView.setSelection(pos);
                        if(getActivity() != null){
                            ((NewItemPickActivity) getActivity()).updateSummary();
                        }
                        break;
                    }
                    pos++;
                } while (data.moveToNext());
            }
            defaultSelectItemID = 0;
        }
    }

    /**
     * Reruns the query each time the fragment resumes, for example after the editor opened from a
     * DETAIL tap finishes, and listens for both broadcasts only while resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        load(true, getArguments());
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, new IntentFilter(ITEM_FRAGMENT_INTENT_FILTER));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(quantityReceiver, new IntentFilter(ITEM_FRAGMENT_QUANTITY));
    }

    /**
     * Unregisters from the same application-context manager used in onResume, so broadcasts sent
     * while paused are not received.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(quantityReceiver);
    }
    /**
     * Set only by quantityReceiver; when true, taps open the quantity dialog and the minus/plus
     * cell is shown.
     */
    private boolean quantityEditMode;
    private BroadcastReceiver quantityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A broadcast without this extra turns edit mode off, since getBoolean defaults to
            // false.
            quantityEditMode = bundle.getBoolean(EXTRA_QUANTITY_EDIT_MODE);
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Resolved in onActivityCreated before any row is bound.
     */
    private static int colorDarkGray;
    private static int colorLightGray;
    private int colorSelectedItem;

    /**
     * Binds cells by view id, taking column 0 as the item id, and returns true for the cells it
     * handles so the adapter skips its own binding; false leaves the rest, such as the item
     * number, to the default text binding.
     */
    private SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            switch (view.getId()) {
                // Prefers the chosen entry's description over the cursor's.
                case R.id.item_desc_txt:
                    final long id1 = cursor.getLong(0);
                    TextView descView = (TextView) view;
                    SelectedItem item1 = selectedItems.get(id1);
                    if (item1 != null) {
                        descView.setText( item1.getDesc());
                    } else {
                        descView.setText(cursor.getString(columnIndex));
                    }
                    return true;
                case R.id.price_txt:
                    final long id = cursor.getLong(0);
                    TextView priceView = (TextView) view;

                    // Any exception while reading or formatting shows a zero price.
                    try {
                        SelectedItem item = selectedItems.get(id);
                        if (item != null) {
                            priceView.setText(currencyFormat.format(item.getPrice()));
                        } else {
                            priceView.setText(currencyFormat.format(cursor.getDouble(columnIndex)));
                        }
                    } catch (Exception e) {
                        priceView.setText(currencyFormat.format(0L));
                    }
                    return true;
                // Visible only when the item is taxable, judged from the chosen entry when there
                // is one, otherwise from the cursor column.
                case R.id.taxable_txt:
                    long itemId = cursor.getLong(0);
                    SelectedItem item = selectedItems.get(itemId);
                    if (item != null) {
                        if (item.isTaxable()) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (CommonsDAO.toBoolean(cursor.getString(columnIndex))) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    }
                    return true;
                // In MULTI_SELECT a chosen item shows its quantity in dark gray on the highlight
                // color, and an unchosen one shows "0" in light gray on a clear background; both
                // are set each time because row views are reused. The add button gets the id and,
                // under R.id.add as key, the cursor position that clickListener needs.
                case R.id.checkbox:
                    long itemId1 = cursor.getLong(0);
                    if (mode == Mode.MULTI_SELECT) {
                        TextView qty = view.findViewById(R.id.qty_text);
                        SelectedItem selItem = selectedItems.get(itemId1);
                        if (selItem != null) {
                            qty.setText(NumberUtil.decimalFormater.format(selItem.getQuantity()));
                            qty.setTextColor(colorDarkGray);
                            view.setBackgroundColor(colorSelectedItem);
                        } else {
                            qty.setText("0");
                            qty.setTextColor(colorLightGray);
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                        View add = view.findViewById(R.id.add);
                        add.setTag(itemId1);
                        add.setTag(R.id.add, cursor.getPosition());
                        add.setOnClickListener(clickListener);
                    } else {
                        view.findViewById(R.id.popup_menu_cell).setVisibility(View.GONE);
                        view.findViewById(R.id.add).setVisibility(View.GONE);
                    }
                    return true;
                // Shown only when the host has base quantities; the cell displays base plus
                // offset, e.g. base 4 with offset -1 shows 3 on the edited background, and a zero
                // offset keeps the red one.
                case R.id.item_qty_txt:
                    if (getItemQuantities() != null) {
                        int itemId2 = cursor.getInt(0);
                        int qty = getItemQuantitiesNullSafe().get(itemId2);
                        int editedQty = itemQuantitiesEdited != null && itemQuantitiesEdited.size() > 0 ? itemQuantitiesEdited.get(itemId2) : 0;
                        if(editedQty != 0) {
                            view.setBackgroundResource(R.drawable.circular_edited);
                            qty = qty + editedQty;
                        } else {
                            view.setBackgroundResource(R.drawable.circular_red);
                        }
                        ((TextView) view).setText(String.valueOf(qty));
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                // Visibility follows quantityEditMode, and both buttons are tagged with the row id
                // as a Long for quantityClickListener.
                case R.id.minus_plus:
                    if (quantityEditMode) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    long id2 = cursor.getLong(0);
                    view.findViewById(R.id.minus).setTag(id2);
                    view.findViewById(R.id.minus).setOnClickListener(quantityClickListener);
                    view.findViewById(R.id.plus).setTag(id2);
                    view.findViewById(R.id.plus).setOnClickListener(quantityClickListener);
                    return true;
            }
            return false;
        }
    };

    /**
     * Dialog for typing an item's total quantity; on apply it stores the difference from the base
     * quantity as the item's offset and asks the list to refresh. It is a static nested class so
     * the framework can recreate it without an outer fragment.
     */
    public static class RedeemViaCodeDialogFragment extends DialogFragment implements View.OnClickListener {
        public AppCompatEditText editCode;
        private TextInputLayout inputLayout;
        private SelectedItem item = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The item placed in the arguments by onItemClick while in quantity edit mode.
            this.item = (SelectedItem) getArguments().getSerializable("item");
            Context context = getContext();
            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inputLayout = new TextInputLayout(context);
            editCode = new AppCompatEditText(context);
            inputLayout.addView(editCode, params);
            // Signed numbers are accepted, so a negative total can be entered.
            editCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            int pxPadding = CommonUtils.convertDpToPixel(20f, context);

            layout.setPadding(pxPadding, 0, pxPadding, pxPadding);
            layout.addView(inputLayout, params);

            editCode.requestFocus();
            // Prefills the total shown in the list: base 5 with offset 2 gives "7".
            int editedQty = itemQuantitiesEdited != null && itemQuantitiesEdited.size() > 0 ? itemQuantitiesEdited.get((int) item.id) : 0;
            int qty = getItemQuantitiesNullSafe().get((int) item.id);
            editCode.setText(String.valueOf(qty + editedQty));
            // Puts the cursor after the prefilled digits.
            editCode.setSelection(editCode.getText().length());
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(item.name).setMessage(R.string.message_item_qty).setPositiveButton(R.string.apply, null).setNegativeButton(R.string.cancel, null).setView(layout).create();
            // getButton returns null until the dialog is shown, so it is shown here first.
            dialog.show();
            AlertDialog alertDialog = (AlertDialog) dialog;
            // Replacing the button's listener stops AlertDialog from dismissing on its own, so
            // invalid input keeps the dialog open with an error.
            alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(this);
            alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    dismiss();
                }
            });
            return dialog;
        }

        /**
         * Does nothing when the field has no window token.
         */
        private void hideKeyboard() {
            if (editCode.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editCode.getWindowToken(), 0);
                }
            }
        }

        /**
         * Stores typed total minus base as the offset: base 5, typed 3 gives -2, and the list then
         * shows 3. Empty input, or text Integer.parseInt rejects such as a value beyond int range,
         * shows the error and leaves the dialog open.
         */
        @Override
        public void onClick(View v) {
            hideKeyboard();
            String qtyString = editCode.getText().toString().trim();
            // The array is created even when the input then turns out invalid.
            if(itemQuantitiesEdited == null){
                itemQuantitiesEdited = new SparseIntArray();
            }
            if (!TextUtils.isEmpty(qtyString)) {
                try {
                    int itemId = (int) item.id;
                    int qty = Integer.parseInt(qtyString);
                    int originalQty = getItemQuantitiesNullSafe().get(itemId);
                    int adj = qty - originalQty;
                    itemQuantitiesEdited.put(itemId, adj);

                    // ask the list to refresh without reloading
                    Intent intent = new Intent(ITEM_FRAGMENT_INTENT_FILTER);
                    // receiver looks only for this key's presence, so its value does not matter.
                    intent.putExtra("notifyOnly",true);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    inputLayout.setError(getString(R.string.enter_detail_info));
                    return;
                }
                // Reached only after the offset was stored and the refresh sent.
                dismiss();
            } else {
                inputLayout.setError(getString(R.string.enter_detail_info));
            }
        }
    }
}
