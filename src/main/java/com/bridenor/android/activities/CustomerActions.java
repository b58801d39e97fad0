/*
 * Drives the contextual action bar shown for a selected list row. On creation it saves and darkens
 * the status bar and adds a delete item. Unless objType is "ITEM" or "JOBS", it also adds the
 * customer actions, whose ids come from CustomerActionContext. A click reads the row's ids from a
 * HashMap stored as the ActionMode tag. It then either deletes through the activity or sets
 * customerName and delegates to CustomerActionContext.performAction, and finishes the mode either
 * way. Destroying the mode restores the saved color and drops the activity reference, so the
 * instance is then spent.
 */
package com.bridenor.android.activities;

import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;

import com.bridenor.android.R;

import java.util.HashMap;

public class CustomerActions implements ActionMode.Callback {
    /**
     * These keys name the entries the ActionMode tag map must hold. The cust_id entry must be
     * numeric whenever a customer action can be clicked.
     */
    protected static final String KEY_CUST_ID = "cust_id";
    protected static final String KEY_CUST_NAME = "cust_name";
    public static final String KEY_OBJ_ID = "obj_id";

    private BridenorBaseActivity baseActivity;
    private String objType;
    /**
     * Holds the color captured in onCreateActionMode so onDestroyActionMode can put it back.
     */
    private int statusBarColor;

    private CustomerActions() {
    }

    public CustomerActions(BridenorBaseActivity parentActivity, String objType) {
        baseActivity = parentActivity;
        this.objType = objType;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, so the items added at
        // creation stay as they are.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The current color must be read before it is overwritten on the next line, or it could
        // not be restored.
        statusBarColor = baseActivity.getWindow().getStatusBarColor();
        baseActivity.getWindow().setStatusBarColor(Color.parseColor("#555555"));

        // The delete item id must not collide with any CustomerActionContext id, which run from 0
        // to 9.
        MenuItemCompat.setShowAsAction(menu.add(0, BridenorBaseActivity.ID_ACTION_DELETE,
                        1, baseActivity.getString(R.string.menu_delete))
                        .setIcon(R.drawable.delete),
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        // This compares contents, so any value with the text of these literals hides the customer
        // items, including a value built at runtime.
        if (!"ITEM".equals(objType) && !"JOBS".equals(objType)) {
            // The order values 1 to 10 set the overflow sequence. Details shares order 1 with
            // delete, which is shown as an action rather than in the overflow.
            MenuItemCompat.setShowAsAction(menu.add(0,
                    CustomerActionContext.ID_DETAIL, 1,
                    baseActivity.getString(R.string.cust_details_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_INVOICE,
                    2, baseActivity.getString(R.string.invoice_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_PAYMENT,
                    3, baseActivity.getString(R.string.pay_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_CREDIT, 4,
                    baseActivity.getString(R.string.credit_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_ESTIMATE,
                    5, baseActivity.getString(R.string.est_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_REFUND, 6,
                    baseActivity.getString(R.string.refund_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_JOBS_GROUP,
                    7, baseActivity.getString(R.string.jobs_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_STATEMENT,
                    8, baseActivity.getString(R.string.statement_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_AGING, 9,
                    baseActivity.getString(R.string.aging_child_menu)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, CustomerActionContext.ID_REPORTS,
                            10, baseActivity.getString(R.string.reports_menu_label)),
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (baseActivity != null) {
            // This is an unchecked cast. A tag of another type throws ClassCastException, and a
            // null tag throws NullPointerException on the next line.
            HashMap<String, String> map = (HashMap<String, String>) mode.getTag();
            String objId = map.get(KEY_OBJ_ID);
            String customerId = map.get(KEY_CUST_ID);
            String customerName = map.get(KEY_CUST_NAME);

            if (BridenorBaseActivity.ID_ACTION_DELETE == item.getItemId()) {
                // Delete works on the object id and objType, not on the customer id.
                baseActivity.doDelete(objType, objId, true);
            } else {
                // The name has to be set before the call, because the aging, jobs and reports
                // branches read it while building their extras.
                CustomerActionContext.customerName = customerName;
                // Long.parseLong throws NumberFormatException if cust_id is absent or not numeric.
                // The boolean performAction returns is ignored.
                CustomerActionContext.performAction(baseActivity, item.getItemId(),
                        Long.parseLong(customerId));
            }
        }

        // The mode finishes even when baseActivity is null, so a click always closes the action
        // bar.
        mode.finish();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // This relies on onCreateActionMode having stored the color, and on baseActivity still
        // being set.
        baseActivity.getWindow().setStatusBarColor(statusBarColor);
        baseActivity = null;
        // Clearing the shared name stops a later performAction call from another caller picking up
        // this row's customer.
        CustomerActionContext.customerName = null;
    }
}
