/*
 * Shows a list of transactions from a Cursor loader and reports the row count and a summed total
 * for each tab to the hosting InvoiceListActivityNew. Each row is bound through one of two view
 * binders, chosen by a compact-view preference. onActivityCreated builds the adapter, empty view
 * and labels, then starts the loader. onLoadFinished caches the column indexes that the binders
 * and click handlers read before it hands over the cursor. While the fragment is resumed, a local
 * broadcast merges its extras into the arguments and restarts the loader; pull-to-refresh, when
 * enabled, fetches changes on a network thread, saves them on a disk thread and posts the result
 * back.
 */
package com.bridenor.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridenor.android.R;
import com.bridenor.android.activities.InvoiceListActivityNew;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.InvoiceDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.sync.QueueDispatcher;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.util.NumberUtil;
import com.bridenor.android.widget.EmptyTransactionSearchModeView;
import com.bridenor.android.widget.EmptyTransactionView;
import com.bridenor.android.widget.PressedEffectStateListDrawable;
import com.parse.ParseInstallation;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class InvoiceListFragment extends SwipeListFragment implements
        LoaderCallbacks<Cursor>, OnItemClickListener, OnItemLongClickListener {

    /**
     * Tab index read from arg_tab_position, passed with every summary count and total sent to the
     * activity.
     */
    private int tabPosition = 0;

    private SimpleCursorAdapter cursorAdapter;
    /**
     * Action string the receiver's filter matches; a local broadcast with this action reloads the
     * list using the broadcast's extras.
     */
    public static final String INVOICE_FRAGMENT_FILTER = "com.bridenor.android.fragments.InvoiceListFragment";
    /**
     * Single loader id used by both initLoader and restartLoader, so a restart replaces the same
     * loader.
     */
    private static final int LOADER_ID = 2;
    private ActionMode mMode;

    private String poLabel;
    private String invoiceLabel;
    private Drawable drawableSent, drawableError;

    private ViewBinder compactViewBinder, expandedViewBinder;
    /**
     * Status text for paid rows, set per instance in onActivityCreated from the transaction type.
     */
    private String paidOrAppliedTag;

    /**
     * Cursor column indexes refreshed in onLoadFinished before the cursor reaches the adapter;
     * getColumnIndex gives -1 for a column the query lacks.
     */
    private int columnTransactionNo, columnCustomerId, columnGtotal, columnPaid,
            columnVoid, columnCustomerName, columnDueDate, columnIsDue;

    public static Fragment newInstance(Bundle arguments) {
        InvoiceListFragment fragment = new InvoiceListFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    private void initCompactViewBinder() {
        // Returning true tells SimpleCursorAdapter this view is bound; returning false lets the
        // adapter apply its default binding.
        compactViewBinder = (view, cursor, columnIndex) -> {

            int id = view.getId();
            if (id == R.id.compact_item_transaction_no) {
                String transId = cursor.getString(columnIndex);
                TextView textView = (TextView) view;
                // A number starting with 'N' shows as gray "Queued"; the color is reset to black
                // in the other branch because recycled rows may still be gray.
                if(!TextUtils.isEmpty(transId) && transId.charAt(0) == 'N'){
                    textView.setText("Queued");
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.BLACK);
                    textView.setText(transId);
                }

                // The value of the cursor's first column is stored as the view tag.
                textView.setTag(cursor.getInt(0));
                return true;
            } else if (id == R.id.compact_item_txn_date) {
                ((TextView) view).setText(DateUtils.getDisplayDateForDB(cursor
                        .getString(columnIndex)));

                return true;
            } else if (id == R.id.compact_item_amount) {
                ((TextView) view).setText(NumberUtil.currencyFormat.format(cursor
                        .getDouble(columnIndex)));

                return true;
            } else if (id == R.id.item_customer_name) {
                String name = cursor.getString(columnIndex);
                if(!TextUtils.isEmpty(name)){
                    // Text from the first '~' on is drawn gray at 75% size, so "Acme~North" styles
                    // "~North"; a name starting with '~' (index 0) is shown plain because the
                    // check needs a position above zero.
                    int spointrloc = name.indexOf('~');

                    if(spointrloc > 0) {
                        SpannableString spanRange = new SpannableString(name);
                        spanRange.setSpan(new ForegroundColorSpan(Color.GRAY), spointrloc, name.length(), 0);
                        spanRange.setSpan(new RelativeSizeSpan(0.75f), spointrloc, name.length(), 0);
                        ((TextView) view).setText(spanRange);
                    }else {
                        ((TextView) view).setText(name);

                    }
                }else {
                    ((TextView) view).setText("");
                }

                return true;
            }

            return false;
        };
    }

    private void initExpandedViewBinder() {
        // Expanded rows show more columns; the due date, paid, void, is-due and grand-total
        // indexes used here come from onLoadFinished, not from the column bound to the view.
        expandedViewBinder = (view, cursor, columnIndex) -> {

            int id = view.getId();
            if (id == R.id.item_transaction_no) {
                String transId = cursor.getString(columnIndex);
                TextView textView = (TextView) view;

                // An empty number clears the text and sets no tag; otherwise the label is
                // prefixed, e.g. label "L # " and number "1001" give "L # 1001".
                if(!TextUtils.isEmpty(transId)){
                    if(transId.charAt(0) == 'N'){
                        textView.setText("Queued");
                    } else {
                        textView.setText(String.format("%s%s", invoiceLabel, transId));
                    }
                    textView.setTag(cursor.getInt(0));
                }else {
                    textView.setText("");
                }

                return true;
            } else if (id == R.id.item_txn_date) {
                TextView textView = (TextView) view;
                textView.setText(DateUtils.getDisplayDateForDB(cursor.getString(columnIndex)));

                // The due-date suffix is appended only when a due date exists and the row is not
                // paid; if parsing fails, the row keeps just its date.
                String dueDateStr = cursor.getString(columnDueDate);
                if (!TextUtils.isEmpty(dueDateStr) &&
                        !CommonsDAO.toBoolean(cursor.getString(columnPaid))) {
                    try {
                        String formattedAsDueDate = getString(R.string.common_due_on,
                                DateUtils.displayDateFormat.format(DateUtils.dbDateFormat.parse(dueDateStr)));
                        textView.append(formattedAsDueDate);
                    } catch (Exception ignored) {
                    }
                }

                return true;
            } else if (id == R.id.item_amount) {

                TextView amount = (TextView) view;
                amount.setText(NumberUtil.currencyFormat.format(cursor
                        .getDouble(columnIndex)));

                boolean void_it = CommonsDAO.toBoolean(cursor
                        .getString(columnVoid));

                // The strike-through flag is set or cleared on every bind, so a recycled view
                // never keeps it from a void row.
                if (void_it) {
                    amount.setPaintFlags(amount.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    amount.setPaintFlags(amount.getPaintFlags()
                            & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }

                return true;
            } else if (id == R.id.item_customer_name) {
                String name = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(name)) {
                    int spointrloc = name.indexOf('~');

                    if (spointrloc > 0) {
                        SpannableString spanRange = new SpannableString(name);
                        spanRange.setSpan(new ForegroundColorSpan(Color.GRAY),
                                spointrloc, name.length(), 0);
                        spanRange.setSpan(new RelativeSizeSpan(0.75f),
                                spointrloc, name.length(), 0);
                        ((TextView) view).setText(spanRange);
                    } else {
                        ((TextView) view).setText(name);

                    }
                } else {
                    ((TextView) view).setText("");
                }

                return true;
            } else if (id == R.id.item_po_number) {
                String po = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(po)) {
                    ((TextView) view).setText(String.format("%s%s", poLabel, po));
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }

                return true;
            } else if (id == R.id.item_send_status) {
                // Email status code: "S" shows the sent icon, "E" the error icon, and "N" or empty
                // hides the icon.
                String number = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(number)) {
                    view.setVisibility(View.VISIBLE);
                    switch (number) {
                        case "S":
                            ((ImageView) view).setImageDrawable(drawableSent);
                            break;
                        case "N":
                            view.setVisibility(View.GONE);
                            break;
                        case "E":
                            ((ImageView) view).setImageDrawable(drawableError);
                            break;
                    }
                } else {
                    view.setVisibility(View.GONE);
                }

                return true;
            } else if (id == R.id.item_status_text) {
                // The status tag is chosen by priority: void first, then paid, then overdue
                // (Is_Due), otherwise unpaid.
                boolean void_it = CommonsDAO.toBoolean(cursor
                        .getString(columnIndex));
                TextView invoiceStatus = (TextView) view;
                if (void_it) {
                    invoiceStatus.setBackgroundResource(R.drawable.tag_voided);
                    invoiceStatus.setText(R.string.common_voided);
                } else if (CommonsDAO.toBoolean(cursor
                        .getString(columnPaid))) {
                    view.setBackgroundResource(R.drawable.tag_paid);
                    invoiceStatus.setText(paidOrAppliedTag);
                } else if (CommonsDAO.toBoolean(cursor
                        .getString(columnIsDue))) {
                    view.setBackgroundResource(R.drawable.tag_overdue);
                    invoiceStatus.setText(R.string.overdue_status);
                } else {
                    view.setBackgroundResource(R.drawable.tag_sent);
                    invoiceStatus.setText(R.string.common_unpaid);
                }

                return true;
            } else if (id == R.id.item_balance) {
                double balance = cursor
                        .getDouble(columnIndex);
                // Balance is shown only when it is nonzero and differs from the grand total; e.g.
                // total 100 and balance 40 shows the balance, while balance 100 or 0 hides it.
                if (balance != 0 && balance != cursor
                        .getDouble(columnGtotal)) {
                    ((TextView) view).setText(getString(R.string.common_balance_format, NumberUtil.currencyFormat.format(balance)));
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }

                return true;
            }

            return false;
        };
    }

    /**
     * Merges the broadcast extras into the fragment's own argument bundle, so the changed values
     * also apply to later loads that read getArguments.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = getArguments();
            args.putAll(intent.getExtras());
            load(true, args);
        }
    };

    /**
     * restartLoader discards any running loader and queries again with args; initLoader reuses an
     * existing loader with this id and then ignores the new args. Nothing is loaded while the
     * fragment is detached.
     */
    private void load(boolean restartLoader, Bundle args) {
        if (getActivity() != null) {
            if (restartLoader) {
                LoaderManager.getInstance(this).restartLoader(LOADER_ID, args,
                        this);
            } else {
                LoaderManager.getInstance(this).initLoader(LOADER_ID, args,
                        this);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();

        String transType = arguments.getString("arg_trans_type");
        tabPosition = arguments.getInt("arg_tab_position");
        int tabTitle = arguments.getInt("arg_tab_title");
        // initialize layout components
        if (SharedPreferenceUtil.getBoolean("invoice_list_compact_view", false)) {
            // The from and to arrays pair by position: each cursor column is bound to the view id
            // at the same index.
            String[] compactFrom = {"INVH_Invoice_No", "CustomerName",
                    "Date", "INVH_Grand_Total"};

            int[] compactTo = {R.id.compact_item_transaction_no, R.id.item_customer_name,
                    R.id.compact_item_txn_date, R.id.compact_item_amount,};

            cursorAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.row_invoice_list_compact, null, compactFrom, compactTo, 0);

            initCompactViewBinder();

            cursorAdapter.setViewBinder(compactViewBinder);
        } else {
            String[] expandedFrom = {"INVH_Invoice_No", "CustomerName",
                    "Date", "INVH_Grand_Total", "INVH_PO_Number",
                    "INVH_Email_Stat", "INVH_Void", "INVH_Balance"};

            // INVH_Void binds to the status tag view; the amount view reads the void flag through
            // columnVoid instead.
            int[] expandedTo = {R.id.item_transaction_no, R.id.item_customer_name,
                    R.id.item_txn_date, R.id.item_amount, R.id.item_po_number,
                    R.id.item_send_status, R.id.item_status_text, R.id.item_balance};

            cursorAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.row_invoice_list_expanded, null, expandedFrom, expandedTo, 0);

            initExpandedViewBinder();

            cursorAdapter.setViewBinder(expandedViewBinder);
        }

        RelativeLayout.LayoutParams emptyViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        emptyViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        Bundle args = getArguments();
        boolean hasQuery = args.containsKey("arg_query");
        boolean isSearchMode = args.getBoolean("arg_search_mode");

        // With no query and not in search mode, the plain empty view is used; otherwise the
        // search-mode empty view is used. Either one is added to the list's parent and set as its
        // empty view.
        if (!hasQuery && !isSearchMode) {
            EmptyTransactionView emptyView = new EmptyTransactionView(getActivity(),
                    transType, tabTitle);
            ((ViewGroup) getListView().getParent()).addView(emptyView);
            getListView().setEmptyView(emptyView);
        } else {
            EmptyTransactionSearchModeView emptyView = new EmptyTransactionSearchModeView(getActivity(),
                    transType, tabTitle, isSearchMode);
            ((ViewGroup) getListView().getParent()).addView(emptyView);
            getListView().setEmptyView(emptyView);
        }

        // The empty view layout must contain btn_scan_here, because its icon and click listener
        // are set here.
        ImageView emptyActionButton = getListView().getEmptyView().findViewById(R.id.btn_scan_here);

        int iconId;

        // "E" and "C" get their own icons; every other type falls back to the invoice icon.
        switch (transType) {
            case "E":
                iconId = R.drawable.ic_estimate_36dp;
                break;
            case "C":
                iconId = R.drawable.ic_credit_36dp;
                break;
            default:
                iconId = R.drawable.ic_invoice_36dp;
                break;
        }

        emptyActionButton.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(iconId),
                getResources().getColor(R.color.bridenor_button_pressed)));
        // The cast needs the host activity to be InvoiceListActivityNew; the same cast is used in
        // the click handlers and onLoadFinished.
        emptyActionButton.setOnClickListener(view -> ((InvoiceListActivityNew) getActivity()).newInvoice());

        getListView().setAdapter(cursorAdapter);

        load(false, getArguments());

        drawableSent = getResources().getDrawable(R.drawable.ic_done_green_24dp);
        drawableError = getResources().getDrawable(R.drawable.ic_error_24dp);

        poLabel = SystemPreference.po_label;

        if (TextUtils.isEmpty(poLabel)) {
            poLabel = getString(R.string.label_po);
        }

        // The label gets its separator, e.g. "PO" becomes "PO # ".
        poLabel += " # ";

        // The type label gets the same separator, and the expanded binder puts it before each
        // transaction number.
        invoiceLabel = CommonsDAO.getValueByType(getContext(), transType) + " # ";

        // Credits read "Applied" instead of "Paid". Each fragment instance keeps its own label.
        if (transType.equals("C")) {
            paidOrAppliedTag = getString(R.string.common_applied);
        } else {
            paidOrAppliedTag = getString(R.string.common_paid);
        }

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // Swipe refresh is wired to a server resync only when there is no Parse installation or
        // installation id, or the device brand contains "blackberry"; otherwise it is disabled.
        if (ParseInstallation.getCurrentInstallation() == null
                || TextUtils.isEmpty(ParseInstallation
                .getCurrentInstallation().getInstallationId())
                || (Build.BRAND != null && Build.BRAND.toLowerCase()
                .contains("blackberry"))) {
            setOnRefreshListener(this::resyncWithServer);
        } else {
            setSwipeRefreshEnabled(false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the query from the arguments bundle, including any extras merged in by the
        // broadcast receiver.
        return InvoiceDAO.getRecentInvoices(getActivity(), args);
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View parentView,
                            final int clickPosition, final long trans_id) {

        // A click ends any open action mode before it acts on the row.
        if (mMode != null) {
            mMode.finish();
            mMode = null;
        }

        Cursor c = cursorAdapter.getCursor();
        // List positions include header views, so the header count is subtracted to reach the
        // matching cursor row.
        c.moveToPosition(clickPosition - getListView().getHeaderViewsCount());

        String transNo = c.getString(columnTransactionNo);
        String customerName = c.getString(columnCustomerName);

        // An empty number or "NEW" marks a row not yet synced: instead of opening the detail, a
        // message is shown and a queue sync is requested.
        if (!TextUtils.isEmpty(transNo) && !transNo.equals("NEW")) {
            ((InvoiceListActivityNew) getActivity()).doDetail(
                    trans_id, clickPosition, transNo, customerName);
        } else {
            ((BridenorBaseActivity) getActivity()).showMessage(getString(R.string.error_offline_transaction));
            QueueDispatcher.syncNow(getContext());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> listView, View parentView,
                                   int clickPosition, long trans_id) {

        Cursor c = cursorAdapter.getCursor();
        // The same header offset as in onItemClick; the adjusted position is passed on to the
        // option menu.
        int pos = clickPosition - getListView().getHeaderViewsCount();
        c.moveToPosition(pos);
        String transNo = c.getString(columnTransactionNo);
        String customerId = c.getString(columnCustomerId);
        String customerName = c.getString(columnCustomerName);
        ((InvoiceListActivityNew) getActivity()).invoiceOptionMenu(customerId,
                customerName, String.valueOf(trans_id), "#" + transNo, pos);

        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor so the old one is no longer used once the loader resets.
        cursorAdapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        InvoiceListActivityNew activity = (InvoiceListActivityNew) getActivity();
        // A detached fragment has no activity to update, so the result is dropped and the adapter
        // keeps its old cursor.
        if (activity == null) return;

        double total = 0;
        if (c != null) {

            columnTransactionNo = c.getColumnIndex("INVH_Invoice_No");
            columnCustomerId = c.getColumnIndex("INVH_Customer_ID");
            columnGtotal = c.getColumnIndex("INVH_Grand_Total");
            columnPaid = c.getColumnIndex("INVH_Paid");
            columnCustomerName = c.getColumnIndex("CustomerName");
            columnVoid = c.getColumnIndex("INVH_Void");
            int columnBalance = c.getColumnIndex("INVH_Balance");
            columnDueDate = c.getColumnIndex("INVH_Due_Date");
            columnIsDue = c.getColumnIndex("Is_Due");

            // The count is reported before the loop moves the cursor, using the full row count
            // including void rows.
            activity.updateSummaryCount(tabPosition, c.getCount());

            if (c.moveToFirst()) {
                // With arg_balance_as_summary, the total is the sum of nonzero balances of
                // non-void rows; otherwise it is the sum of grand totals of non-void rows. E.g.
                // totals 100, 50 (void) and 30 give 130.
                if (getArguments().getBoolean("arg_balance_as_summary", false)) {
                    do {
                        double balance = c.getDouble(columnBalance);
                        if (balance != 0 && !CommonsDAO.toBoolean(c.getString(columnVoid)))
                            total += balance;
                    } while (c.moveToNext());
                } else {
                    do {
                        if (!CommonsDAO.toBoolean(c.getString(columnVoid)))
                            total += c.getDouble(columnGtotal);
                    } while (c.moveToNext());
                }
            }
            activity.updateSummaryTotal(tabPosition, total);
        } else {
            // A null cursor reports zero count and zero total for this tab.
            activity.updateSummaryCount(tabPosition, 0);
            activity.updateSummaryTotal(tabPosition, 0.0);
        }

        // changeCursor closes the previous cursor; the column indexes above are already set when
        // rows get bound.
        cursorAdapter.changeCursor(c);
        setListShownNoAnimation(true);
    }

    /**
     * The LiveData is observed with this fragment's lifecycle, so the result is handled on the
     * main thread only while the fragment is active.
     */
    private void resyncWithServer() {
        final MutableLiveData<Response> responseData =
                new MutableLiveData<>();
        responseData.observe(this,
                response -> {
                    // The refresh spinner stops on success or failure; success reloads the list,
                    // failure shows a toast.
                    getSwipeRefreshLayout().setRefreshing(false);
                    if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
                        load(true, getArguments());
                    } else {
                        handleServerError(getContext(), response);
                    }
                });
        AppExecutors.getInstance().networkIO().execute(() -> {
            final Response response = StreetInvoiceAPI.syncInvoicesLatest(
                    SyncDAO.getLastTimeStamp(Constants.DB.SyntData.RecordType.INVOICE));
            AppExecutors.getInstance().diskIO().execute(() -> {

                // Data is saved only on HTTP 200, and on the disk executor, separate from the
                // network fetch.
                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    InvoiceDAO.saveInvoices(response.getData());
                    saveOther(response.getData());
                }

                responseData.postValue(response);
            });


        });
    }

    /**
     * initSync and finishSync bracket the four saves, and finishSync runs in finally even when a
     * save throws. The invoice timestamp is stored whenever present, even after a failed save; the
     * item, price, customer and job timestamps are stored only after all four saves succeed.
     */
    private void saveOther(JSONObject json) {
        boolean saved = false;
        try {
            SyncDAO.initSync();
            SyncDAO.saveJOBS(json.optJSONArray("job"));
            SyncDAO.saveItemData(json.optJSONArray("item"));
            SyncDAO.saveItemPrice(json.optJSONArray("item_price"));
            SyncDAO.saveCustomerData(json.optJSONArray("customer"));
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                SyncDAO.finishSync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Save the time stamps
        String timeStamp = json.optString("time_s");
        if (!TextUtils.isEmpty(timeStamp)) {
            SyncDAO.setLastTimeStamp(Constants.DB.SyntData.RecordType.INVOICE,
                    timeStamp);
        }

        if (!saved) {
            return;
        }

        SyncDAO.setLastTimeStamp(Constants.DB.SyntData.RecordType.ITEM,
                json.optString("item_date_s"));
        SyncDAO.setLastTimeStamp(Constants.DB.SyntData.RecordType.ITEM_PRICE,
                json.optString("item_price_date_s"));
        SyncDAO.setLastTimeStamp(Constants.DB.SyntData.RecordType.CUSTOMER,
                json.optString("cust_date_s"));
        SyncDAO.setLastTimeStamp(Constants.DB.SyntData.RecordType.JOBS,
                json.optString("jobs_date_s"));
    }

    /**
     * The toast shows the server's error text when there is any, and otherwise the generic connect
     * error; nothing is shown without a context.
     */
    private void handleServerError(Context context, Response response) {
        if (context != null) {
            CommonUtils.showToast(context, response != null ?
                    (!TextUtils.isEmpty(response.getError()) ? response.getError() :
                            getString(R.string.common_error_connect_server)) :
                    getString(R.string.common_error_connect_server));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on resume and removed on pause, so broadcasts arriving while
        // the fragment is paused are not delivered to it.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                receiver,
                new IntentFilter(InvoiceListFragment.INVOICE_FRAGMENT_FILTER));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
    }
}
