/*
 * Hosts a tabbed pager of PaymentListFragment pages for one transaction type ("P" or "R"),
 * optionally limited to one customer or shown as search results, with a footer that shows the
 * selected tab's count and total. Sort, search text and the unapplied-total flag live in this
 * activity. Fragments get them as arguments when MyPagerAdapter creates them, and reload() sends
 * the current sort and query later by local broadcast. Flags that only fragment arguments carry go
 * through reloadFull(), which replaces the adapter. Per-tab counts and totals arrive through the
 * two-argument updateSummary methods and are cached in the adapter.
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
import com.bridenor.android.dao.CommonKey;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.fragments.OnFilterListener;
import com.bridenor.android.fragments.OnSortListener;
import com.bridenor.android.fragments.PaymentFilterDialog;
import com.bridenor.android.fragments.PaymentListFragment;
import com.bridenor.android.fragments.PaymentSortDialog;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.Constants.DB;
import com.bridenor.android.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentListActivityNew extends BaseTransactionActivity implements
        View.OnClickListener, SearchView.OnQueryTextListener, OnFilterListener, OnSortListener {

    /**
     * Menu item IDs added in onCreateOptionsMenu and matched in onOptionsItemSelected; ID_SEARCH's
     * expand and collapse go to its own listener.
     */
    private static final int ID_SEARCH = 1;
    private static final int ID_ADD_NEW = 2;
    private static final int ID_EXPAND_VIEW = 3;
    private static final int ID_COMPACT_VIEW = 4;

    /**
     * Request code shared by new payments, edits and doDetail, so every result from the payment
     * screens goes through the same branch of onActivityResult.
     */
    private static final int ACTION_ADD_EDIT_PAYMENT = 2;

    private ViewPager pager;
    private MyPagerAdapter adapter;

    private JSONObject customerJson;

    private TextView txtTotalCount;
    private TextView txtTotalAmount;
    private Button buttonAdvanceSearch;

    private TextView btnFilter;
    private String transType;
    private String sortBy = null;
    private DB.SortOrder sortOrder = DB.SortOrder.DESC;
    private long customerID;

    private String query; // Query string typed by the user in the search view.

    private ActionMode mMode;
    /**
     * List position of the row whose action mode is open; -1 means none has been picked yet.
     */
    private int position = -1;

    private boolean isSearchResultMode; // Set when the list shows search results.

    /**
     * Persisted toggle flipped by tapping the total; it reaches fragments only through their
     * arguments, so changing it needs reloadFull().
     */
    private boolean showUnappliedAsSummary;

    @Override
    public void onDelete() {
        // In search mode the delete is handled only when an action mode was started and a row
        // position was stored by invoiceOptionMenu; outside search mode every listening fragment
        // is told to reload.
        if (isSearchResultMode) {
            int position = this.position;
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

        // The launching intent must carry extras, including "trans_type", which later chooses the
        // tabs and the last-tab preference key.
        transType = args.getString("trans_type");
        sortBy = SharedPreferenceUtil.getString("payment_saved_sort_by_2", "round(PAYH_Payment_No)");
        // onSort stores order.toString(), and valueOf needs a constant name, so the two must match
        // or this line throws IllegalArgumentException.
        sortOrder = DB.SortOrder.valueOf(SharedPreferenceUtil.getString("payment_saved_sort_order_2",
                DB.SortOrder.DESC.toString()));

        showUnappliedAsSummary = SharedPreferenceUtil.getBoolean("payment_show_unapplied_as_summay", false);

        customerID = args.getLong("cust_id", -1);
        // A cust_id of -1 means no fixed customer, so customerJson stays null and newPayment()
        // first opens customer selection.
        if (customerID != -1)
            customerJson = CustomerDAO.getCustomerDetail(String.valueOf(customerID), true);

        String title = null;
        isSearchResultMode = args.getBoolean("arg_search_mode", false);
        // Search mode takes precedence over a customer title; with neither, title stays null. For
        // first name "A", last name "B" and company "C" the title is "A B (C)", and with an empty
        // company just "A B".
        if (isSearchResultMode) {
            title = "search_result";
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
        // Each tab change saves the position under a key for the current trans type and shows that
        // tab's cached count and total, which stay 0 until a fragment reports them.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                if (transType.equals("P")) {
                    SharedPreferenceUtil.putValue("payment_saved_last_tab_payment", pos);
                } else if (transType.equals("R")) {
                    SharedPreferenceUtil.putValue("payment_saved_last_tab_refund", pos);
                }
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

        // Restores the filter button's active look from the saved flag without triggering a
        // reload, unlike updateFilterStatus.
        if (SharedPreferenceUtil.getBoolean("payment_filter_on", false)) {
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

        // Set the current tab
        int lastTab = 0;
        if (transType.equals("P")) {
            lastTab = SharedPreferenceUtil.getInt("payment_saved_last_tab_payment", 0);
        } else if (transType.equals("R")) {
            lastTab = SharedPreferenceUtil.getInt("payment_saved_last_tab_refund", 0);
        }
        // This must run after txtTotalCount and txtTotalAmount are found, because selecting a tab
        // other than the current one fires the listener above, which writes to both views.
        pager.setCurrentItem(lastTab);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFilter:
                PaymentFilterDialog.show(this);
                break;
            case R.id.btnSort:
                PaymentSortDialog.show(this, sortBy, sortOrder, transType);
                break;
            case R.id.txtTotalAmount:
                // The flag is saved right away and the pages are rebuilt, since existing fragments
                // read it only from their creation arguments.
                showUnappliedAsSummary = !showUnappliedAsSummary;
                Toast.makeText(this,
                        showUnappliedAsSummary ? R.string.show_unapplied_total : R.string.show_available_total,
                        Toast.LENGTH_SHORT).show();
                SharedPreferenceUtil.putValue("payment_show_unapplied_as_summay", showUnappliedAsSummary);
                SharedPreferenceUtil.save();
                reloadFull();
                break;
            // Opens the separate search screen, passing the customer when this list is limited to
            // one.
            case R.id.buttonAdvanceSearch: {
                Intent i = new Intent(this, PaymentSearchActivity.class);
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

        // Search view and the add button exist only outside search mode, so a results list cannot
        // be searched again or add payments.
        if (!isSearchResultMode) {
            ActionBar actionBar = getSupportActionBar();
            Context context;
            if (actionBar != null) {
                // The action bar's themed context makes the search view match the bar's styling
                // instead of the activity's.
                context = actionBar.getThemedContext();
            } else {
                context = this;
            }

            SearchView searchView = new SearchView(context);
            searchView.setQueryHint(CommonsDAO.postfixTransType(this, transType, getString(R.string.hint_search_invoice)));
            searchView.setOnQueryTextListener(this);

            MenuItem item = menu.add(Menu.NONE, ID_SEARCH, Menu.NONE, getString(R.string.action_menu_search)).setIcon(
                    R.drawable.ic_action_search);
            MenuItemCompat.setActionView(item, searchView);
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // The advanced search button is shown only while the search field is expanded.
                    buttonAdvanceSearch.setVisibility(View.VISIBLE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    buttonAdvanceSearch.setVisibility(View.GONE);
                    // Collapsing drops any pending debounced search, clears the query and reloads,
                    // so the lists go back to unfiltered content.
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

        // Offers the opposite of the saved view mode: compact shows "expand", otherwise "compact".
        if (SharedPreferenceUtil.getBoolean("payment_list_compact_view", false)) {
            MenuItem mi = menu.add(Menu.NONE, ID_EXPAND_VIEW, Menu.NONE, getString(R.string.expand_view)).setIcon(
                    R.drawable.ic_action_view_expand);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItem mi = menu.add(Menu.NONE, ID_COMPACT_VIEW, Menu.NONE, getString(R.string.compact_view)).setIcon(
                    R.drawable.ic_action_view_compact);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (!isSearchResultMode) {
            MenuItem newPayment = menu.add(Menu.NONE, ID_ADD_NEW, Menu.NONE, getString(R.string.action_add_new_payment))
                    .setIcon(R.drawable.ic_ab_add);
            MenuItemCompat.setShowAsAction(newPayment,
                    MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }
    /**
     * Starts an action mode for one row, titled with its number and customer name, and stores the
     * row position for onDelete. The tag map carries cust_id, obj_id and cust_name; String.valueOf
     * turns a null email into "null". A non-numeric or null id shows an error and starts nothing.
     */
    public void invoiceOptionMenu(String id, String name, String email, String number,int position) {

        if (id == null || !TextUtils.isDigitsOnly(id)) {
            showMessage(getString(R.string.invalid_customer_id));
            return;
        }
        mMode = startSupportActionMode(new CustomerActions(this,"PAYH"));
        if (mMode != null) {
            mMode.setTitle(number);
            mMode.setSubtitle(name);

            this.position = position;
            Map<String, String> mode = new HashMap<>(3);
            mode.put("cust_id", id);
            mode.put("obj_id", String.valueOf(email));
            mode.put("cust_name", name);
            mMode.setTag(mode);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After handled items the call still falls through to super, so the base class also sees
        // them.
        switch (item.getItemId()) {
            case ID_ADD_NEW:
                newPayment();
                break;
            case ID_EXPAND_VIEW:
                SharedPreferenceUtil.putValue("payment_list_compact_view", false);
                SharedPreferenceUtil.save();
                // invalidateOptionsMenu re-runs onCreateOptionsMenu so the opposite toggle
                // appears, and reloadFull rebuilds the pages in the new mode.
                invalidateOptionsMenu();
                reloadFull();
                break;
            case ID_COMPACT_VIEW:
                SharedPreferenceUtil.putValue("payment_list_compact_view", true);
                SharedPreferenceUtil.save();
                invalidateOptionsMenu();
                reloadFull();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the edit screen in new mode with empty payment data "{}" and the given customer JSON;
     * its result comes back as ACTION_ADD_EDIT_PAYMENT.
     */
    private void callNewPaymentActivity(String customerJson) {
        Intent i = new Intent(this, PaymentAddEditActivity.class);
        i.putExtra("trans_type", transType);
        i.putExtra("isNew", true);
        i.putExtra("jsonCustomer", customerJson);
        i.putExtra("json_data", "{}");
        startActivityForResult(i, ACTION_ADD_EDIT_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The edit screen reports success with RESULT_OK and a deletion with RESULT_DELETE,
        // which carries the deleted row position under the extra "postion".
        switch (requestCode) {
            case ACTION_ADD_EDIT_PAYMENT:
                if (resultCode == RESULT_OK) {
                    // Search results come from a local store, so the saved payment is wrapped in a
                    // one-element array and written through PaymentDAO.saveSearchedPayments to
                    // show up after the reload. A parse failure is only printed, and the reload
                    // still runs.
                    if (isSearchResultMode) {
                        try {
                            String jsonData = data.getStringExtra("json_data");
                            JSONArray array = new JSONArray();
                            array.put(new JSONObject(jsonData));

                            PaymentDAO.saveSearchedPayments(array);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The reload is posted on the handler after 250 ms instead of running at once
                    // inside onActivityResult.
                    handler.postDelayed(() -> reload(), 250);
                }else if(resultCode==RESULT_DELETE){
                    if (isSearchResultMode) {
                        refreshSearchAfterDelete(data.getIntExtra("postion",-1));
                    }else {
                        handler.postDelayed(() -> reload(), 250);
                    }
                }
                break;
            // Request code ACTION_SELECT_CUSTOMER returns the customer picked in selection mode; its
            // JSON is passed straight on to start a new payment.
            case CommonKey.ACTION_SELECT_CUSTOMER: // customer picked for a new payment
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    String jsonCustomer = b.getString("jsonCustomer");
                    callNewPaymentActivity(jsonCustomer);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Syncs the filter button's icon and label with the saved flag, then reloads the lists.
     */
    private void updateFilterStatus() {
        if (SharedPreferenceUtil.getBoolean("payment_filter_on", false)) {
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
        // The fields are set before reload() because the broadcast reads sortBy and sortOrder from
        // them; persisting afterwards only affects later launches.
        this.sortBy = sortColumn;
        this.sortOrder = order;
        reload();
        SharedPreferenceUtil.putValue("payment_saved_sort_by_2", sortBy);
        SharedPreferenceUtil.putValue("payment_saved_sort_order_2", order.toString());
        SharedPreferenceUtil.save();
    }

    /**
     * A new adapter makes the pager create fresh fragments through getItem, so their arguments
     * pick up the current flags, sort and query. The visible page index is kept and restored
     * without animation, and the cached per-tab totals start again at zero.
     */
    public void reloadFull() {
        int pageNo = pager.getCurrentItem();
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(pageNo, false);
    }


    private void refreshSearchAfterDelete(int position) {
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting searches at once with the typed text, without the debounce used in
        // onQueryTextChange.
        this.query = query;
        reload();
        return false;
    }

    /**
     * Debounce timer for typed searches; a new one replaces any pending one on each keystroke, and
     * it is set back to null when the text is cleared or the search view collapses.
     */
    private Timer timer;

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the text reloads only when a debounced search was started, so an empty field
        // with no earlier typing changes nothing.
        if (newText.length() == 0) {
            if (timer == null)
                return false;
            timer.cancel();
            query = null;
            reload();
            timer = null;
            return false;
        }
        // Typing "a", "ab", "abc" within 400 ms cancels the first two timers, so only "abc" is
        // searched, 400 ms after the last keystroke.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new SearchTask(newText), 400);
        return true;
    }

    /**
     * With a fixed customer the payment form opens directly; otherwise the user must first pick a
     * customer, and the result comes back as request ACTION_SELECT_CUSTOMER.
     */
    public void newPayment() {
        if (customerJson != null) {
            callNewPaymentActivity(customerJson.toString());
        } else {
            Intent i = new Intent(this, CustomerListActivity.class);
            i.putExtra("is_select_mode", true);
            startActivityForResult(i, CommonKey.ACTION_SELECT_CUSTOMER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so update and delete broadcasts trigger a
        // reload only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(onUpdateReceiver,
                new IntentFilter("BridenorBaseActivity.UPDATE_DELETE_ACTION"));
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
     * Builds one PaymentListFragment per tab. titles and tabFilter are parallel arrays indexed by
     * tab position, and totalCount and totalAmount cache what each tab last reported so a tab
     * switch can show it at once.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        private int[] titles = null;
        private DB.PaymentTabs[] tabFilter = null;

        private int[] totalCount = null;
        private double[] totalAmount = null;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
            // "P" and "R" get the same four tabs: Recent, NotSent, Open and Closed.
            if (transType.equals("P")) {
                titles = new int[] {R.string.title_tab_recent, R.string.title_tab_not_sent, R.string.title_tab_open, R.string.title_tab_closed};
                tabFilter = new DB.PaymentTabs[] {DB.PaymentTabs.Recent, DB.PaymentTabs.NotSent, DB.PaymentTabs.Open, DB.PaymentTabs.Closed};
            } else if (transType.equals("R")) {
                titles = new int[] {R.string.title_tab_recent, R.string.title_tab_not_sent, R.string.title_tab_open, R.string.title_tab_closed};
                tabFilter = new DB.PaymentTabs[] {DB.PaymentTabs.Recent, DB.PaymentTabs.NotSent, DB.PaymentTabs.Open, DB.PaymentTabs.Closed};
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

        /**
         * Called only when the pager creates a fragment, so the sort and query in its arguments
         * are those at that moment; later changes reach it through reload().
         */
        @Override
        public Fragment getItem(int i) {
            return PaymentListFragment.newInsatnce(getBundle(sortBy, sortOrder, tabFilter[i], i));
        }

        void setTotalCount(int position, int count) {
            totalCount[position] = count;
        }

        void setTotalAmount(int position, double amount) {
            totalAmount[position] = amount;
        }

        /**
         * Packs all list state into the fragment's arguments, including the unapplied flag and tab
         * title, which reload() does not send.
         */
        private Bundle getBundle(String sortBy, DB.SortOrder sortOrder, DB.PaymentTabs tabFilter, int tabPosition) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("arg_search_mode", isSearchResultMode);
            bundle.putLong("arg_cust_id", customerID);
            bundle.putString("arg_trans_type", transType);
            bundle.putString("arg_sort_by", sortBy);
            bundle.putSerializable("arg_sort_order", sortOrder);
            bundle.putSerializable("arg_tab_filter", tabFilter);
            bundle.putSerializable("arg_tab_position", tabPosition);
            bundle.putBoolean("arg_unapplied_as_summary", showUnappliedAsSummary);
            bundle.putInt("arg_tab_title", titles[tabPosition]);
            bundle.putString("arg_query", query);
            return bundle;
        }
    }

    /**
     * Any broadcast with the update/delete action makes every listening list reload with the
     * current sort and query.
     */
    private BroadcastReceiver onUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /**
     * Sends only sort and query to receivers of the
     * "com.bridenor.android.fragments.PaymentListFragment" action; other state needs reloadFull().
     */
    private void reload() {
        Bundle bundle = new Bundle();
        bundle.putString("arg_sort_by", sortBy);
        bundle.putSerializable("arg_sort_order", sortOrder);
        bundle.putString("arg_query", query);

        Intent broadcast = new Intent("com.bridenor.android.fragments.PaymentListFragment");
        broadcast.putExtras(bundle);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Opens the payment detail screen with the given row data and the current search mode; its
     * result uses ACTION_ADD_EDIT_PAYMENT, so edits and deletes there reload the list like the
     * add/edit screen does.
     */
    public void doDetail(long customerID, int listPosition, String transactionNo, String customerName) {
        Intent intent = new PaymentLoadActivity.Builder().setId(String.valueOf(customerID))
                .setTransactionNo(transactionNo).setTransType(transType).setPosition(listPosition)
                .setCustomerName(customerName).setSearchResultMode(isSearchResultMode).build(this);
        startActivityForResult(intent, ACTION_ADD_EDIT_PAYMENT);
    }

    /**
     * Always caches the count for tab pos, but writes the footer only when pos is the visible
     * page; other tabs' counts show when the user switches to them.
     */
    public void updateSummaryCount(int pos, int totalCount) {
        adapter.setTotalCount(pos, totalCount);
        if (pos == pager.getCurrentItem()) {
            updateSummaryCount(String.valueOf(totalCount));
        }
    }

    /**
     * Same as updateSummaryCount: cache for tab pos, write the footer only for the visible page.
     */
    public void updateSummaryTotal(int pos, double totalAmount) {
        adapter.setTotalAmount(pos, totalAmount);
        if (pos == pager.getCurrentItem()) {
            updateSummaryTotal(totalAmount);
        }
    }

    protected void updateSummaryTotal(double amount) {
        // The amount is formatted with NumberUtil.currencyFormat, and the text size is chosen from
        // the formatted length so long totals fit the footer.
        String formattedString = NumberUtil.currencyFormat.format(amount);
        if (showUnappliedAsSummary) {
            txtTotalAmount.setText(formattedString);
        } else {
            txtTotalAmount.setText(formattedString);
        }
        txtTotalAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, getPreferredFontSize(formattedString));
    }

    protected void updateSummaryCount(String totalCount) {
        txtTotalCount.setText(totalCount);
        txtTotalCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    private float getPreferredFontSize(String string) {
        // Shorter strings get larger text. An 8-character string such as "1,234.56" falls under
        // the "< 10" test and gets 15 sp, and lengths 18 to 20 get 10 sp.
        int stringLength = string.length();
        if (stringLength < 7)
            return 17;
        if (stringLength < 8)
            return 16;
        if (stringLength < 10)
            return 15;
        if (stringLength < 12)
            return 14;
        if (stringLength < 14)
            return 13;
        if (stringLength < 16)
            return 12;
        if (stringLength < 18)
            return 11;
        if (stringLength < 21)
            return 10;
        return 15;
    }

    /**
     * Debounced search run on the Timer's background thread. It stores the text as the query,
     * posts reload() to the handler for the UI thread, and then cancels its own Timer so the
     * thread ends.
     */
    private class SearchTask extends TimerTask {
        private String searchText;
        /**
         * Captured when the task is built; onQueryTextChange assigns the new Timer before building
         * the task, so this is the Timer that runs it.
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
