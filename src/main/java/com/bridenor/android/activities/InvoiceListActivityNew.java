/*
 * Shows one transaction type's records split into filter tabs, each tab a list fragment that the
 * pager adapter builds from the activity's current type, customer, sort, query and summary mode.
 * Later changes to sort, query or filter, and update broadcasts, reach the live fragments through
 * a local broadcast sent by reload. Changes to the summary mode or the row layout rebuild the
 * whole adapter instead. Callers report each tab's count and amount through updateSummaryCount and
 * updateSummaryTotal, which cache the values per tab and display only those of the selected tab.
 * Typed search text is debounced by a Timer whose task hands the query back through handler before
 * reloading.
 */
package com.bridenor.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.InvoiceDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.fragments.InvoiceFilterDialog;
import com.bridenor.android.fragments.InvoiceListFragment;
import com.bridenor.android.fragments.InvoiceSortDialog;
import com.bridenor.android.fragments.OnFilterListener;
import com.bridenor.android.fragments.OnSortListener;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.Constants.DB;
import com.bridenor.android.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invoices, estimates or credits (trans_type I/E/C) in tabs of InvoiceListFragment; the twin of
 * PaymentListActivityNew.
 */
public class InvoiceListActivityNew extends BaseTransactionActivity implements
        View.OnClickListener, SearchView.OnQueryTextListener, OnFilterListener, OnSortListener {

    /**
     * Menu item ids. ID_EXPAND_VIEW and ID_COMPACT_VIEW are the two states of one toggle, and only
     * one of them is added to the menu at a time.
     */
    private static final int ID_SEARCH = 1;
    private static final int ID_ADD_NEW = 2;
    private static final int ID_EXPAND_VIEW = 3;
    private static final int ID_COMPACT_VIEW = 4;

    /**
     * Request code shared by the new-record editor and the detail screen, so onActivityResult
     * handles results from both in the same way.
     */
    private static final int ACTION_ADD_EDIT_INVOICE = 2;

    private ViewPager pager;
    private MyPagerAdapter adapter;

    /**
     * Set only when the intent carries a cust_id other than -1. While it is null the list is not
     * tied to a customer, and the editor is opened without one.
     */
    private JSONObject customerJson;

    private TextView txtTotalCount;
    private TextView txtTotalAmount;
    private Button buttonAdvanceSearch;

    private TextView btnFilter;
    private String transType;
    /**
     * Sort column and order are restored from preferences in onCreate and saved again in onSort.
     * New fragments receive them through getItem, and live fragments through reload.
     */
    private String sortBy = null;
    private DB.SortOrder sortOrder = DB.SortOrder.DESC;
    /**
     * -1 means no customer filter; the value is passed unchanged to every tab fragment.
     */
    private long customerID;

    /**
     * Current search text, null when no search is active. SearchTask writes it from the timer
     * thread.
     */
    private String query;

    /**
     * The contextual action mode and the list position of the row it was opened for. onDelete
     * refreshes search results only when both are set.
     */
    private ActionMode mMode;
    private int position = -1;

    /**
     * Read from the intent's arg_search_mode. It hides the search view and the add button, and it
     * routes saved records into the searched-invoice cache.
     */
    private boolean isSearchResultMode;

    /**
     * When true, the tabs summarize open balances instead of grand totals. Tapping the total
     * toggles it, and the value is persisted.
     */
    private boolean showBalanceAsSummary;

    @Override
    public void onDelete() {
        // In search mode a delete refreshes only if an action mode and a row position exist;
        // otherwise every tab reloads.
        if (isSearchResultMode) {
            if (mMode != null && position >= 0)
                refreshSearchAfterDelete(position);
        } else {
            reload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        Bundle args = getIntent().getExtras();

        // Extras are required here. trans_type selects the tab set, the last-tab preference key
        // and the editor type.
        transType = args.getString("trans_type");
        sortBy = SharedPreferenceUtil.getString("invoice_saved_sort_by_2", InvoiceSortDialog.SORT_INVOICE_NO);
        // The saved order is read back by name with valueOf, matching what onSort stores through
        // toString. DESC is the default.
        sortOrder = DB.SortOrder.valueOf(SharedPreferenceUtil.getString("invoice_saved_sort_order_2",
                DB.SortOrder.DESC.toString()));

        showBalanceAsSummary = SharedPreferenceUtil.getBoolean("invoice_show_balance_as_summay", false);

        // -1 is the no-customer marker. Only a real id triggers the customer lookup that supplies
        // the title and the editor's customer.
        customerID = args.getLong("cust_id", -1);
        if (customerID != -1)
            customerJson = CustomerDAO.getCustomerDetail(String.valueOf(customerID), true);

        String title = null;
        isSearchResultMode = args.getBoolean("arg_search_mode", false);
        // The title comes out as "First Last (Company)", or "First Last" when the company is
        // empty. With neither search mode nor a customer, the title stays null.
        if (isSearchResultMode) {
            title = SEARCH;
        } else if (customerJson != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(customerJson.optString("CUST_First_Name")).append(" ")
                    .append(customerJson.optString("CUST_Last_Name"));
            String compan = customerJson.optString("CUST_Company");
            if (compan.length() > 0)
                sb.append(" (").append(compan).append(")");
            title = sb.toString();
        }
        showActionbarQuickNavigationList(transType, title, customerID);

        View view = setActivityLayout(R.layout.activity_dash_3);

        TabLayout tabs = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);
        tabs.setupWithViewPager(pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Each tab change saves the index under a per-type key. It then shows the count and total
        // the adapter has cached for that tab, which stay zero until that tab reports.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                SharedPreferenceUtil.putValue(getLastTabKey(), pos);
                SharedPreferenceUtil.save();
                if (adapter != null) {
                    updateSummaryCount(String.valueOf(adapter.totalCount[pos]));
                    updateSummaryTotal(adapter.totalAmount[pos]);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        btnFilter = view.findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(this);
        // The filter state lives in a shared preference that the filter dialog changes. Only the
        // active look is applied at start-up.
        if (SharedPreferenceUtil.getBoolean("invoice_filter_on", false)) {
            btnFilter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_filter_checked, 0, 0, 0);
            btnFilter.setText(R.string.title_filter_active);
        }

        TextView btnSort = view.findViewById(R.id.btnSort);
        btnSort.setOnClickListener(this);

        txtTotalCount = view.findViewById(R.id.txtTotalCount);
        txtTotalAmount = view.findViewById(R.id.txtTotalAmount);
        txtTotalAmount.setOnClickListener(this);

        buttonAdvanceSearch = view.findViewById(R.id.buttonAdvanceSearch);
        buttonAdvanceSearch.setOnClickListener(this);

        // The saved tab is restored only if the current type has that many tabs. For example, a
        // saved 4 is kept with 5 invoice tabs, while any value at or beyond the count falls back
        // to 0.
        int lastTab = SharedPreferenceUtil.getInt(getLastTabKey(), 0);
        pager.setCurrentItem(lastTab < adapter.getCount() ? lastTab : 0);
    }

    private String getLastTabKey() {
        // Each type keeps its own last-tab key because the tab sets differ in length: E has 3
        // tabs, C has 4 and any other type has 5.
        if (transType.equals("E")) {
            return "invoice_saved_last_tab_estimate";
        } else if (transType.equals("C")) {
            return "invoice_saved_last_tab_credit";
        }
        return "invoice_saved_last_tab_invoice";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFilter:
                InvoiceFilterDialog.show(this);
                break;
            case R.id.btnSort:
                InvoiceSortDialog.show(this, sortBy, sortOrder, transType);
                break;
            case R.id.txtTotalAmount:
                // Switches the summary between grand totals and open balances.
                showBalanceAsSummary = !showBalanceAsSummary;
                if (showBalanceAsSummary) {
                    Toast.makeText(this, R.string.show_balance, Toast.LENGTH_SHORT).show();
                }
                // reloadFull is needed here because the balance flag reaches fragments only
                // through their creation arguments, never through the reload broadcast.
                SharedPreferenceUtil.putValue("invoice_show_balance_as_summay", showBalanceAsSummary);
                SharedPreferenceUtil.save();
                reloadFull();
                break;
            case R.id.buttonAdvanceSearch: {
                // Advanced search is opened for the same type, and with the fixed customer when
                // there is one.
                Intent i = new Intent(this, InvoiceSearchActivity.class);
                i.putExtra("trans_type", transType);
                if (customerJson != null)
                    i.putExtra("jsonCustomer", customerJson.toString());
                startActivity(i);
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // No search view is added in search mode, so the expand and collapse listeners below exist
        // only outside it.
        if (!isSearchResultMode) {
            ActionBar actionBar = getSupportActionBar();
            Context context = actionBar != null ? actionBar.getThemedContext() : this;

            SearchView searchView = new SearchView(context);
            searchView.setQueryHint(CommonsDAO.postfixTransType(this, transType, getString(R.string.hint_search_invoice)));
            searchView.setOnQueryTextListener(this);

            MenuItem item = menu.add(Menu.NONE, ID_SEARCH, Menu.NONE, getString(R.string.action_menu_search)).setIcon(
                    R.drawable.ic_action_search);
            MenuItemCompat.setActionView(item, searchView);
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    buttonAdvanceSearch.setVisibility(View.VISIBLE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing drops any pending debounced search and clears the query, then
                    // reloads so every tab shows the unfiltered list.
                    buttonAdvanceSearch.setVisibility(View.GONE);
                    if (timer != null)
                        timer.cancel();
                    query = null;
                    reload();
                    timer = null;
                    return true;
                }
            });
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // Adds whichever item switches away from the current layout: the expand item in compact
        // mode, the compact item otherwise.
        if (SharedPreferenceUtil.getBoolean("invoice_list_compact_view", false)) {
            MenuItem mi = menu.add(Menu.NONE, ID_EXPAND_VIEW, Menu.NONE, getString(R.string.expand_view)).setIcon(
                    R.drawable.ic_action_view_expand);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItem mi = menu.add(Menu.NONE, ID_COMPACT_VIEW, Menu.NONE, getString(R.string.compact_view)).setIcon(
                    R.drawable.ic_action_view_compact);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (!isSearchResultMode) {
            MenuItem newInvoice = menu.add(Menu.NONE, ID_ADD_NEW, Menu.NONE, getString(R.string.action_add_new))
                    .setIcon(R.drawable.ic_ab_add);
            MenuItemCompat.setShowAsAction(newInvoice,
                    MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    /**
     * Opens the contextual action bar for a long-pressed row; the tag carries the transaction id
     * as obj_id for the delete action.
     */
    public void invoiceOptionMenu(String custId, String name, String transId, String number, int position) {
        // Rejects a null or non-numeric customer id before any action mode opens.
        if (custId == null || !TextUtils.isDigitsOnly(custId)) {
            showMessage(getString(R.string.invalid_customer_id));
            return;
        }
        // startSupportActionMode can return null; in that case no tag or position is stored.
        mMode = startSupportActionMode(new CustomerActions(this, "INVH"));
        if (mMode != null) {
            mMode.setTitle(number);
            mMode.setSubtitle(name);
            // This position is what onDelete later uses to refresh search results.
            this.position = position;
            Map<String, String> mode = new HashMap<>(3);
            mode.put("cust_id", custId);
            mode.put("obj_id", transId);
            mode.put("cust_name", name);
            mMode.setTag(mode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_ADD_NEW:
                newInvoice();
                break;
            case ID_EXPAND_VIEW:
            case ID_COMPACT_VIEW:
                // The stored preference is true exactly when the compact item was chosen.
                // invalidateOptionsMenu rebuilds the menu so the opposite toggle appears, and
                // reloadFull rebuilds the pager's fragments.
                SharedPreferenceUtil.putValue("invoice_list_compact_view", item.getItemId() == ID_COMPACT_VIEW);
                SharedPreferenceUtil.save();
                invalidateOptionsMenu();
                reloadFull();
                break;
        }
        // Every item is still passed on to super, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == ACTION_ADD_EDIT_INVOICE) {
            if (resultCode == RESULT_OK) {
                // Search results live in the cached table, so the saved record is written there too.
                if (isSearchResultMode && data != null) {
                    try {
                        JSONArray array = new JSONArray();
                        // json_data must hold one JSON object. A parse failure is only logged, and
                        // the reload below still runs.
                        array.put(new JSONObject(data.getStringExtra("json_data")));
                        InvoiceDAO.saveSearchedInvoices(array);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Outside a search-mode delete, both result paths reload the tabs 250 ms later
                // through handler.
                handler.postDelayed(() -> reload(), 250);
            } else if (resultCode == RESULT_DELETE) {
                if (isSearchResultMode) {
                    // postion is the list position that doDetail sent to the detail screen,
                    // returned here on delete.
                    refreshSearchAfterDelete(data.getIntExtra("postion", -1));
                } else {
                    handler.postDelayed(() -> reload(), 250);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both looks are set here because the dialog can switch the filter either way; reload then
     * lets the tabs apply it.
     */
    private void updateFilterStatus() {
        if (SharedPreferenceUtil.getBoolean("invoice_filter_on", false)) {
            btnFilter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_filter_checked, 0, 0, 0);
            btnFilter.setText(R.string.title_filter_active);
        } else {
            btnFilter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_filter, 0, 0, 0);
            btnFilter.setText(R.string.title_filter_inactive);
        }
        reload();
    }

    @Override
    public void onSort(String sortColumn, DB.SortOrder order) {
        // The fields are updated before reload so the broadcast carries the new values. They are
        // then persisted for the next onCreate.
        this.sortBy = sortColumn;
        this.sortOrder = order;
        reload();
        SharedPreferenceUtil.putValue("invoice_saved_sort_by_2", sortBy);
        SharedPreferenceUtil.putValue("invoice_saved_sort_order_2", order.toString());
        SharedPreferenceUtil.save();
    }

    public void reloadFull() {
        // A new adapter makes the pager create fresh fragments whose arguments carry the current
        // fields. The page index is restored without animation. The cached counts and totals start
        // again at zero in the new adapter.
        int pageNo = pager.getCurrentItem();
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(pageNo, false);
    }

    /**
     * The position argument is not used; the result is a plain reload.
     */
    private void refreshSearchAfterDelete(int position) {
        reload();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit applies the query at once, without the debounce. Returning false leaves the
        // default submit handling to the SearchView.
        this.query = query;
        reload();
        return false;
    }

    /**
     * Debounce timer for typed text. It is non-null while a search is pending and stays non-null
     * after the search runs, until the text is cleared or the view collapses.
     */
    private Timer timer;

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the text resets the query only if a timer exists, that is, if something was
        // typed before; otherwise the change is ignored.
        if (newText.length() == 0) {
            if (timer == null)
                return false;
            timer.cancel();
            query = null;
            reload();
            timer = null;
            return false;
        }
        // Each keystroke cancels the previous timer, so a search runs only for text left unchanged
        // for 400 ms. For example, typing a, ab and abc within 400 ms runs one search for abc.
        if (timer != null)
            timer.cancel();
        // The new timer is assigned before SearchTask is built because the task captures the timer
        // field as its owner.
        timer = new Timer();
        timer.schedule(new SearchTask(newText), 400);
        return true;
    }

    /**
     * Opens the editor for a new record; with a fixed customer it is passed on, otherwise the
     * editor asks for one.
     */
    public void newInvoice() {
        // Only invoices are checked against the invoice limit; estimates and credits skip it.
        if (transType.equals("I") && SystemPreference.overInvoiceLimit) {
            CommonsDAO.showUpgradeScreen(this, getString(R.string.invoiceLimitExceeded));
            return;
        }
        Intent i = InvoiceDetailListActivity.getIntentForNewRecord(this, transType);
        if (customerJson != null)
            i.putExtra("jsonCustomer", customerJson.toString());
        startActivityForResult(i, ACTION_ADD_EDIT_INVOICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so update broadcasts that arrive while
        // paused are not seen. The two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(onUpdateReceiver,
                new IntentFilter(UPDATE_BROADCAST));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUpdateReceiver);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }

    @Override
    public void onFilter() {
        updateFilterStatus();
    }

    /**
     * titles and tabFilter are parallel arrays: index i gives tab i's label and filter. The count
     * and amount caches have the same length.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        private int[] titles;
        private DB.InvoiceTabs[] tabFilter;

        private int[] totalCount;
        private double[] totalAmount;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
            // The tab set depends on the type: estimates get 3 tabs, credits 4 and invoices (any
            // other type) 5.
            if (transType.equals("E")) {
                titles = new int[] {R.string.title_tab_recent, R.string.title_tab_not_sent, R.string.invoice_tab_sent};
                tabFilter = new DB.InvoiceTabs[] {DB.InvoiceTabs.Recent, DB.InvoiceTabs.NotSent, DB.InvoiceTabs.Sent};
            } else if (transType.equals("C")) {
                titles = new int[] {R.string.title_tab_recent, R.string.title_tab_not_sent, R.string.invoice_tab_unapplied, R.string.common_applied};
                tabFilter = new DB.InvoiceTabs[] {DB.InvoiceTabs.Recent, DB.InvoiceTabs.NotSent, DB.InvoiceTabs.UnApplied, DB.InvoiceTabs.Paid};
            } else {
                titles = new int[] {R.string.title_tab_recent, R.string.title_tab_not_sent, R.string.title_tab_open, R.string.overdue_status, R.string.common_paid};
                tabFilter = new DB.InvoiceTabs[] {DB.InvoiceTabs.Recent, DB.InvoiceTabs.NotSent, DB.InvoiceTabs.Open, DB.InvoiceTabs.Overdue, DB.InvoiceTabs.Paid};
            }
            totalCount = new int[titles.length];
            totalAmount = new double[titles.length];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int i) {
            // Every tab fragment gets the full current state as arguments. The query is added only
            // when set, so a null query leaves the key absent.
            Bundle bundle = new Bundle();
            bundle.putBoolean("arg_search_mode", isSearchResultMode);
            bundle.putLong("arg_cust_id", customerID);
            bundle.putString("arg_trans_type", transType);
            bundle.putString("arg_sort_by", sortBy);
            bundle.putSerializable("arg_sort_order", sortOrder);
            bundle.putSerializable("arg_tab_filter", tabFilter[i]);
            bundle.putInt("arg_tab_position", i);
            bundle.putBoolean("arg_balance_as_summary", showBalanceAsSummary);
            bundle.putInt("arg_tab_title", titles[i]);
            if (query != null)
                bundle.putString("arg_query", query);
            return InvoiceListFragment.newInstance(bundle);
        }
    }

    /**
     * Any UPDATE_BROADCAST received while resumed triggers the same reload used for sort and query
     * changes.
     */
    private BroadcastReceiver onUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /**
     * The tab fragments receive every change of sort or query through this local broadcast.
     */
    private void reload() {
        // Unlike getItem, this always puts the query key, so a null query is sent as well. The
        // balance flag, customer and tab filter are not part of this broadcast.
        Bundle bundle = new Bundle();
        bundle.putString("arg_sort_by", sortBy);
        bundle.putSerializable("arg_sort_order", sortOrder);
        bundle.putString("arg_query", query);
        Intent broadcast = new Intent(InvoiceListFragment.INVOICE_FRAGMENT_FILTER);
        broadcast.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The list position travels under the extra name postion and comes back on delete. Because the
     * editor uses the same request code, saved edits here also reload the tabs.
     */
    public void doDetail(long transId, int listPosition, String transactionNo, String customerName) {
        Intent intent = new Intent(this, InvoiceDetailListActivity.class);
        intent.putExtra("inv_id", String.valueOf(transId));
        intent.putExtra("trans_type", transType);
        intent.putExtra("postion", listPosition);
        intent.putExtra("arg_search_mode", isSearchResultMode);
        startActivityForResult(intent, ACTION_ADD_EDIT_INVOICE);
    }

    /**
     * Stores the count for tab pos and shows it only when that tab is selected. The tab listener
     * shows the stored value later, on a switch.
     */
    public void updateSummaryCount(int pos, int totalCount) {
        adapter.totalCount[pos] = totalCount;
        if (pos == pager.getCurrentItem()) {
            updateSummaryCount(String.valueOf(totalCount));
        }
    }

    /**
     * Same caching rule as the count: the amount is stored per tab and shown only for the selected
     * tab.
     */
    public void updateSummaryTotal(int pos, double totalAmount) {
        adapter.totalAmount[pos] = totalAmount;
        if (pos == pager.getCurrentItem()) {
            updateSummaryTotal(totalAmount);
        }
    }

    protected void updateSummaryTotal(double amount) {
        String formattedString = NumberUtil.currencyFormat.format(amount);
        txtTotalAmount.setText(formattedString);
        // Text shrinks from 16sp to 13sp once the formatted amount reaches 10 characters. For
        // example, a 9-character string stays at 16sp, while a 10-character one drops to 13sp.
        txtTotalAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, formattedString.length() < 10 ? 16 : 13);
    }

    protected void updateSummaryCount(String totalCount) {
        txtTotalCount.setText(totalCount);
        // The count always uses 14sp, whatever its length.
        txtTotalCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    /**
     * Runs on the Timer's own thread, so it only writes query and posts reload to handler instead
     * of touching views.
     */
    private class SearchTask extends TimerTask {
        private final String searchText;
        /**
         * Holds the timer that was current when the task was built. Cancelling it after the run
         * ends that timer's thread, because each timer carries exactly one task.
         */
        private final Timer owner = timer;

        SearchTask(String s) {
            searchText = s;
        }

        @Override
        public void run() {
            query = searchText;
            handler.post(() -> reload());
            if (owner != null)
                owner.cancel();
        }
    }
}
