/*
 * Hosts an item list fragment filtered by category and search text, and talks to it mostly through
 * local broadcasts rather than direct calls. onCreate resets the static stock maps, takes the
 * price level from the customer or the system default, and builds the category spinner. Each
 * category change or switch to multi select replaces the fragment. Items confirmed in the add-item
 * dialog collect in selectedItems and drive the summary total. In DETAIL mode a menu item toggles
 * stock editing: editStock fetches quantities and saveStock sends the nonzero changes, both on a
 * network thread, and both finish on the main thread by broadcasting the quantity mode and
 * rebuilding the menu.
 */
package com.bridenor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.ItemDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.fragments.AddItemDialogFragment;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.NumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Item list by category (ItemListFragment). DETAIL opens items for editing, SINGLE_SELECT returns
 * the tapped item, MULTI_SELECT (reached by a long press) collects items with quantities and
 * returns them as a list; the result extra is result_data.
 */
public class NewItemPickActivity extends BridenorBaseActivity implements AddItemDialogFragment.OnDoneListener {

    public enum Mode {DETAIL, SINGLE_SELECT, MULTI_SELECT}

    /**
     * Menu item ids, checked in onOptionsItemSelected.
     */
    private static final int ID_SEARCH = 1;
    private static final int ID_ADD_NEW = 2;
    private static final int ID_STOCK = 3;

    /**
     * Stock quantities by item id, read with "sl" when the stock is edited (DETAIL mode); null
     * until then, so the list shows no quantity badges. itemQuantitiesEdited holds the changes
     * that "sa" saves.
     */
    private static SparseIntArray itemQuantities;
    static SparseIntArray itemQuantitiesEdited;

    /**
     * Keyed by item id, so picking an item again replaces its entry; LinkedHashMap keeps
     * first-pick order, which is the order of the returned list.
     */
    public LinkedHashMap<Long, SelectedItem> selectedItems = new LinkedHashMap<>();

    private Mode mode;
    private String customerId;
    private String priceLevel;
    /**
     * Starts at "-1", the value of the "All" entry, so the spinner's first selection event does
     * not rebuild the list.
     */
    private String categoryId = "-1";
    /**
     * Kept so that a list rebuilt by showList starts with the current filter.
     */
    private String searchText;
    private View layoutSummary;
    private TextView txtSummary;
    private boolean stockMode;

    /**
     * May return null while stock has not been read in this screen.
     */
    static SparseIntArray getItemQuantities() {
        return itemQuantities;
    }

    /**
     * Returns a new empty map when nothing is loaded, so writes to that map are not kept.
     */
    static SparseIntArray getItemQuantitiesNullSafe() {
        return itemQuantities != null ? itemQuantities : new SparseIntArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        View view = setActivityLayout(R.layout.activity_new_item_pick);
        // A missing arg_multi_mode extra means single select.
        mode = (Mode) getIntent().getSerializableExtra("arg_multi_mode");
        if (mode == null)
            mode = Mode.SINGLE_SELECT;
        customerId = getIntent().getStringExtra("cust_id");
        // Static maps are reset so quantities from an earlier screen are not shown.
        itemQuantities = null;
        itemQuantitiesEdited = null;
        // A customer's own price level is used when a customer id is given; otherwise the system
        // default level.
        priceLevel = String.valueOf(customerId != null ? ItemDAO.getCustPriceLevel(customerId)
                : SystemPreference.defSystemPrice);
        setTitle(mode == Mode.DETAIL ? R.string.items : R.string.select_item);

        layoutSummary = view.findViewById(R.id.layout_summary);
        txtSummary = view.findViewById(R.id.txt_summary);
        view.findViewById(R.id.btn_done).setOnClickListener(v -> {
            Intent data = new Intent();
            // Copied into an ArrayList, which is Serializable, in the map's pick order.
            data.putExtra("result_data", new ArrayList<>(selectedItems.values()));
            setResult(RESULT_OK, data);
            finish();
        });

        HashMap<String, String> all = new HashMap<>();
        all.put("label", getString(R.string.STR_ALL));
        all.put("value", "-1");
        List<HashMap<String, String>> categories = CommonsDAO.getSpinnerValues("Category", "CAT_Description",
                "CAT_Category_ID", null, "CAT_Sort", all);
        Spinner spinnerCategory = view.findViewById(R.id.spinner_category);
        spinnerCategory.setAdapter(new SimpleAdapter(this, categories, R.layout.spinner_layout,
                new String[] {"label"}, new int[] {R.id.txtSpinner}));
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String selected = CommonsDAO.getSpinnerValue(spinnerCategory);
                // Re-selecting the current category does not rebuild the list.
                if (!selected.equals(categoryId)) {
                    categoryId = selected;
                    showList(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showList(0);
        updateSummary();
    }

    private void showList(int firstVisiblePos) {
        // Each call builds a new fragment that carries the current category, mode, price level and
        // search text.
        ItemListFragment fragment = ItemListFragment.newInstance(customerId, 0, categoryId, mode, priceLevel,
                true, searchText);
        fragment.defaultPos = firstVisiblePos;
        getSupportFragmentManager().beginTransaction().replace(R.id.item_list_container, fragment).commit();
    }

    /**
     * Called on a long press in single select mode: the list is shown again in multi select mode
     * at the same scroll position.
     */
    public void switchToMultiMode(int firstVisiblePos) {
        mode = Mode.MULTI_SELECT;
        showList(firstVisiblePos);
        updateSummary();
    }

    public void updateSummary() {
        // The summary bar is shown only in multi select mode.
        layoutSummary.setVisibility(mode == Mode.MULTI_SELECT ? View.VISIBLE : View.GONE);
        double total = 0;
        for (SelectedItem item : selectedItems.values()) {
            // Total is price times quantity summed; e.g. 5.00 x 3 plus 2.50 x 2 gives 20.00.
            total += item.getPrice() * item.getQuantity();
        }
        txtSummary.setText(getString(R.string.item_pick_summary, selectedItems.size(),
                NumberUtil.currencyFormat.format(total)));
    }

    @Override
    public void onDone(SelectedItem selectedItem) {
        selectedItems.put(selectedItem.getId(), selectedItem);
        // Tells the list that the selection changed, with the notifyOnly extra set.
        Intent intent = new Intent(ItemListFragment.ITEM_FRAGMENT_INTENT_FILTER);
        intent.putExtra("notifyOnly", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        updateSummary();
    }

    @Override
    public void onDelete() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ItemListFragment.ITEM_FRAGMENT_INTENT_FILTER));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar's themed context is used when there is one, so the search view matches
        // its style.
        Context context = getSupportActionBar() != null ? getSupportActionBar().getThemedContext() : this;
        SearchView searchView = new SearchView(context);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is left to the default handling; filtering already follows every text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change is stored and broadcast, so the current list filters live and a
                // rebuilt list starts filtered.
                searchText = newText;
                Intent intent = new Intent(ItemListFragment.ITEM_FRAGMENT_INTENT_FILTER);
                intent.putExtra(ItemListFragment.ARG_SEARCH_TEXT, newText);
                LocalBroadcastManager.getInstance(NewItemPickActivity.this).sendBroadcast(intent);
                return true;
            }
        });
        MenuItem search = menu.add(Menu.NONE, ID_SEARCH, Menu.NONE, getString(R.string.action_menu_search))
                .setIcon(R.drawable.ic_action_search);
        MenuItemCompat.setActionView(search, searchView);
        MenuItemCompat.setShowAsAction(search,
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if (mode == Mode.DETAIL && SystemPreference.allowAddEditItem) {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, ID_ADD_NEW, Menu.NONE, getString(R.string.action_add_new))
                    .setIcon(R.drawable.ic_ab_add), MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (mode == Mode.DETAIL) {
            // The label follows stockMode; showStockMode calls invalidateOptionsMenu, so it
            // switches between edit and save.
            menu.add(Menu.NONE, ID_STOCK, Menu.NONE, getString(stockMode ? R.string.item_stock_save : R.string.item_stock_edit));
        }
        return true;
    }

    /** Reads the stock ("sl") and shows the list with quantities and +/- buttons. */
    private void editStock() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            JSONObject reply = null;
            try {
                reply = CommonsDAO.verifyResponse(this, StreetInvoiceAPI.fetchItemQuantity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On an exception or a failed response the screen simply stays out of stock mode.
            if (reply == null)
                return;
            SparseIntArray quantities = new SparseIntArray();
            JSONArray det = reply.optJSONArray("det");
            for (int i = 0; det != null && i < det.length(); i++) {
                // Quantities are keyed by the integer item id.
                quantities.put(det.optJSONObject(i).optInt("item_id"), det.optJSONObject(i).optInt("qty"));
            }
            // The maps are swapped in on the main thread, where the menu and broadcasts also run.
            AppExecutors.getInstance().mainThread().execute(() -> {
                itemQuantities = quantities;
                itemQuantitiesEdited = new SparseIntArray();
                showStockMode(true);
            });
        });
    }

    /** Saves the changed quantities ("sa", one adjustment per item) and leaves the stock mode. */
    private void saveStock() {
        JSONArray det = new JSONArray();
        try {
            for (int i = 0; itemQuantitiesEdited != null && i < itemQuantitiesEdited.size(); i++) {
                // Items whose change is 0 are not sent.
                if (itemQuantitiesEdited.valueAt(i) != 0)
                    det.put(new JSONObject().put("item_id", String.valueOf(itemQuantitiesEdited.keyAt(i)))
                            .put("qty", String.valueOf(itemQuantitiesEdited.valueAt(i))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppExecutors.getInstance().networkIO().execute(() -> {
            // With nothing to send no request is made, and the empty reply still ends stock mode.
            JSONObject reply = det.length() == 0 ? new JSONObject()
                    : CommonsDAO.verifyResponse(this, StreetInvoiceAPI.saveInventory(det));
            // A failed save leaves stock mode on and keeps the edits, so they can be saved again.
            if (reply == null)
                return;
            JSONArray saved = reply.optJSONArray("det");
            AppExecutors.getInstance().mainThread().execute(() -> {
                for (int i = 0; saved != null && i < saved.length(); i++) {
                    // Each quantity the server returns overwrites the local one for that item.
                    itemQuantities.put(saved.optJSONObject(i).optInt("item_id"), saved.optJSONObject(i).optInt("qty"));
                }
                // Edits are cleared only after the server accepted them.
                itemQuantitiesEdited = new SparseIntArray();
                showStockMode(false);
            });
        });
    }

    private void showStockMode(boolean on) {
        // Broadcasts the mode to the list and rebuilds the menu so the stock item's label matches.
        stockMode = on;
        Intent intent = new Intent(ItemListFragment.ITEM_FRAGMENT_QUANTITY);
        intent.putExtra(ItemListFragment.EXTRA_QUANTITY_EDIT_MODE, on);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ID_ADD_NEW) {
            startActivity(new Intent(this, ItemAddEditActivity.class));
        } else if (item.getItemId() == ID_STOCK) {
            if (stockMode) {
                saveStock();
            } else {
                editStock();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }

    /**
     * One picked item; the fields id and name are read directly by ItemListFragment.
     */
    public static class SelectedItem implements Serializable {
        /**
         * id and name are package-private, so code in this package reads them without the getters.
         */
        long id;
        String name;
        private String desc;
        /**
         * price and quantity feed the summary total in updateSummary.
         */
        private double price;
        private double quantity;
        private double cost;
        private boolean taxable;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public double getQuantity() {
            return quantity;
        }

        public void setQuantity(double quantity) {
            this.quantity = quantity;
        }

        public double getCost() {
            return cost;
        }

        public void setCost(double cost) {
            this.cost = cost;
        }

        public boolean isTaxable() {
            return taxable;
        }

        public void setTaxable(boolean taxable) {
            this.taxable = taxable;
        }
    }
}
