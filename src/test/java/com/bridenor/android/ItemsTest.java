/*
 * Drives the item screens under Robolectric against an in-process BackendServer. Each test seeds a
 * new account with two items (BOLT and NUT), their prices and a customer on the wholesale level,
 * then signs in to the dashboard. The tests then work the item picker, the invoice line editor,
 * the item editor and push-driven sync. Setup first empties the app's local Item, Item_Price and
 * Request_Queue tables, because that database is shared by every test in the process. Assertions
 * read the screens' text through Screens.shown, the local database through one(), and the server's
 * rows through the account. The save tests move queued writes to the server by running
 * QueueDispatcher through Screens.runWork.
 */
package com.bridenor.android;

import static com.bridenor.android.Screens.open;
import static com.bridenor.android.Screens.shown;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.InvoiceAddEditActivity;
import com.bridenor.android.activities.ItemAddEditActivity;
import com.bridenor.android.activities.NewItemPickActivity;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.sync.QueueDispatcher;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.Map;

import stubs.server.BackendServer;
import stubs.server.Json;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Items from the dashboard and the invoice line editor against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    /**
     * Shared by every test of the class; started once before the first test and stopped after the
     * last.
     */
    private static BackendServer server;
    /**
     * Counts the accounts made so far, so each test signs in as a new user it1, it2 and so on. It
     * is static so the count survives the new instance JUnit makes per test.
     */
    private static int accounts;
    private Store.Account account;
    /**
     * Server-side ids of the seeded bolt and nut items and of the customer Dana, as returned by
     * addRow.
     */
    private long bolt, nut, dana;
    /**
     * Ids of the Standard and Wholesale price levels and of the General category, kept as strings
     * because the rows store them that way.
     */
    private String standard, wholesale, general;
    private DashboardActivity dashboard;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Returns the id of the lookup row matching both obj_code and desc, for example PRILE with
     * Wholesale. If the new account has no such row, orElseThrow throws and setup fails.
     */
    private String lookup(String code, String desc) {
        return account.rows("lookup").stream().filter(l -> code.equals(l.get("obj_code")) && desc.equals(l.get("desc")))
                .map(l -> String.valueOf(l.get("id"))).findFirst().orElseThrow();
    }

    @Before
    public void signIn() throws Exception {
        // a fresh device: the app's database outlives a test in this process
        for (String table : new String[]{"Item", "Item_Price", "Request_Queue"}) DatabaseUtil.getDatabaseInstance().delete(table, null, null);
        // Pre-increment gives it1 to the first test, so no two tests share an account name.
        String user = "it" + (++accounts);
        account = server.store().addAccount(user, "secret", user + "@mail.example", "It Supplies");
        standard = lookup("PRILE", "Standard");
        wholesale = lookup("PRILE", "Wholesale");
        general = lookup("CAT", "General");
        // BOLT is in the General category; NUT gets category "0" instead, so filtering by General
        // leaves BOLT alone.
        bolt = account.addRow("item", Json.map("item_c", "BOLT", "Desc", "Steel bolt", "tax", "1", "active", "1", "del", "0", "cat", general, "cost", "0.40"));
        nut = account.addRow("item", Json.map("item_c", "NUT", "Desc", "Hex nut", "tax", "0", "active", "1", "del", "0", "cat", "0", "cost", "0.10"));
        // BOLT has two prices, 1.50 at Standard and 1.20 at Wholesale, while NUT has only 0.30 at
        // Standard. The plain list is expected to show $1.50 and $0.30, and Dana's picker $1.20.
        account.addRow("item_price", Json.map("item_id", String.valueOf(bolt), "price_l_id", standard, "price", "1.50"));
        account.addRow("item_price", Json.map("item_id", String.valueOf(bolt), "price_l_id", wholesale, "price", "1.20"));
        account.addRow("item_price", Json.map("item_id", String.valueOf(nut), "price_l_id", standard, "price", "0.30"));
        // Dana's price level is Wholesale, which is what makes the invoice line picker show BOLT
        // at $1.20.
        dana = account.addRow("customer", Json.map("f_name", "Dana", "l_name", "Moss", "active", "1", "del", "0", "price_l", wholesale));
        // setup() takes the dashboard through create, start and resume, so later clicks on its
        // buttons act on a live screen.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, Screens.signIn(server.port(), user, "secret")).setup().get();
    }

    /**
     * Waits for the picker's list to hold exactly count rows, failing the test after 5 s. It then
     * measures and lays the list out at 480x2000 so row views exist. Without the layout,
     * getChildAt has no rows to return and row clicks cannot be made.
     */
    private static ListView rows(Activity picker, int count) {
        Screens.waitFor(() -> false, 100); // a replaced list goes once the fragment transaction runs
        ListView list = picker.findViewById(android.R.id.list);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 5000));
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Maps an adapter item id to its row index, since rows are not assumed to come in seed order.
     * A missing id fails with an AssertionError naming it.
     */
    private static int position(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItemId(i) == id) return i;
        throw new AssertionError("no row " + id);
    }

    /**
     * Opens the item list the way a user does, by clicking the dashboard's item button, and
     * returns the NewItemPickActivity that Screens.open builds from the started Intent.
     */
    private NewItemPickActivity openItems() {
        dashboard.findViewById(R.id.dashboard_item_btn).performClick();
        return open(dashboard, NewItemPickActivity.class);
    }

    /**
     * Returns the first column of the first row of a query on the app's local database, or null
     * when no row matches. The cursor closes through try-with-resources, and any exception becomes
     * an AssertionError, so callers and waitFor lambdas need not handle checked exceptions.
     */
    private static String one(String sql, String... args) {
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the server's item row with the given item_c, or null if there is none; callers that
     * chain get on it would then throw.
     */
    private Map<String, Object> serverItem(String code) {
        return account.rows("item").stream().filter(i -> code.equals(i.get("item_c"))).findFirst().orElse(null);
    }

    @Test
    public void itemsListByCategoryAndSearch() {
        NewItemPickActivity items = openItems();
        rows(items, 2);
        // Both seeded items are listed with their Standard prices, $1.50 and $0.30.
        assertTrue(shown(items).contains("Steel bolt") && shown(items).contains("$1.50") && shown(items).contains("$0.30"));
        Spinner category = items.findViewById(R.id.spinner_category);
        // The selection is set and the listener invoked by hand with position 1, after which only
        // BOLT, the one General item, may remain.
        category.setSelection(1);
        category.getOnItemSelectedListener().onItemSelected(category, null, 1, 1);
        rows(items, 1);
        assertTrue(shown(items).contains("BOLT") && !shown(items).contains("NUT"));
        // Position 0 must bring both rows back before the search is tried.
        category.setSelection(0);
        category.getOnItemSelectedListener().onItemSelected(category, null, 0, 0);
        rows(items, 2);
        // The options menu is built into a RoboMenu so the SearchView held by the item with id 1
        // can be reached. The query "hex" matches only NUT, whose description is Hex nut.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(items);
        items.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(1).getActionView();
        search.setQuery("hex", false);
        rows(items, 1);
        assertTrue(shown(items).contains("NUT"));
    }

    private InvoiceAddEditActivity newLine() {
        Intent line = new Intent(dashboard, InvoiceAddEditActivity.class).putExtra("cust_id", String.valueOf(dana))
                .putExtra("json_data", "{\"trans_t\":\"I\",\"inv_no\":\"1001\",\"inv_d\":[]}").putExtra("pos", -1);
        return Robolectric.buildActivity(InvoiceAddEditActivity.class, line).setup().get();
    }

    @Test
    public void invoiceLinePicksOneItemAtTheCustomersPriceLevel() {
        InvoiceAddEditActivity line = newLine();
        // The line editor starts the picker on its own. The captured Intent builds the picker here
        // and later routes its result back.
        Intent ask = Screens.nextStarted(line, 5000);
        NewItemPickActivity picker = Robolectric.buildActivity(NewItemPickActivity.class, ask).setup().get();
        ListView list = rows(picker, 2);
        // $1.20 shows the picker received Dana's Wholesale level rather than Standard.
        assertTrue(shown(picker).contains("$1.20"));
        int at = position(list, bolt);
        // In this flow a single tap finishes the picker with a SelectedItem in result_data instead
        // of opening an editor.
        list.performItemClick(list.getChildAt(at), at, bolt);
        assertTrue(picker.isFinishing());
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        NewItemPickActivity.SelectedItem picked = (NewItemPickActivity.SelectedItem) result.getSerializableExtra("result_data");
        assertEquals(1.20, picked.getPrice(), 0.001);
        // Delivers the picker's result as if it had returned, so the line editor fills its price
        // field with 1.20 at two decimals.
        Shadows.shadowOf(line).receiveResult(ask, Activity.RESULT_OK, result);
        assertEquals("1.20", ((EditText) line.findViewById(R.id.editPrice)).getText().toString());
        assertTrue(shown(line).contains("BOLT"));
    }

    @Test
    public void longPressPicksSeveralItemsWithQuantities() throws Exception {
        InvoiceAddEditActivity line = newLine();
        Intent ask = Screens.nextStarted(line, 5000);
        NewItemPickActivity picker = Robolectric.buildActivity(NewItemPickActivity.class, ask).setup().get();
        ListView list = rows(picker, 2);
        int at = position(list, nut);
        // A long press on NUT switches the picker to picking several items. The list is rebuilt,
        // so rows() is called again to get fresh row views.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at), at, nut);
        list = rows(picker, 2);
        View add = list.getChildAt(position(list, bolt)).findViewById(R.id.add);
        // With NUT chosen by the long press and BOLT's add button clicked twice, the picker must
        // read "2 items" and return two entries.
        add.performClick();
        add.performClick();
        assertTrue(shown(picker).contains("2 items"));
        // A short pause lets pending list updates settle before Done is clicked.
        Screens.waitFor(() -> false, 100);
        picker.findViewById(R.id.btn_done).performClick();
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        List<?> picked = (List<?>) result.getSerializableExtra("result_data");
        assertEquals(2, picked.size());
        Shadows.shadowOf(line).receiveResult(ask, Activity.RESULT_OK, result);
        // The line editor finishes with the whole invoice JSON. Its inv_d array must now hold one
        // line per picked item, the second with qty 2.00 from the two add clicks.
        JSONObject invoice = new JSONObject(Shadows.shadowOf(line).getResultIntent().getStringExtra("json_data"));
        assertEquals(2, invoice.getJSONArray("inv_d").length());
        assertEquals("2.00", invoice.getJSONArray("inv_d").getJSONObject(1).getString("qty"));
    }

    /**
     * Opens the item list, then selects the menu item with id 2, which must start
     * ItemAddEditActivity with empty fields.
     */
    private ItemAddEditActivity newItemScreen() {
        NewItemPickActivity items = openItems();
        rows(items, 2);
        items.onOptionsItemSelected(new RoboMenuItem(2));
        return open(items, ItemAddEditActivity.class);
    }

    @Test
    public void newItemIsQueuedStoredAndGetsTheServersIds() throws Exception {
        ItemAddEditActivity edit = newItemScreen();
        ((EditText) edit.findViewById(R.id.edit_item_code)).setText("WASHER");
        ((EditText) edit.findViewById(R.id.edit_item_desc)).setText("Flat washer");
        // The first child of the price layout is used as the first price field; 0.25 must later
        // appear both on the server and locally.
        android.widget.LinearLayout prices = edit.findViewById(R.id.layout_prices);
        ((EditText) prices.getChildAt(0)).setText("0.25");
        // Selecting the menu item with id 1 must finish the editor. The item reaches the server
        // when QueueDispatcher is run next.
        edit.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(edit.isFinishing());
        Screens.runWork(QueueDispatcher.class, new Intent());
        Map<String, Object> stored = serverItem("WASHER");
        assertNotNull(stored);
        assertEquals("Flat washer", stored.get("Desc"));
        // The server's id for the new item must now be the local ITEM_Item_ID. The server's price
        // row id must be the local ITPR_UID. Together these show the app took over the ids the
        // server assigned.
        String id = String.valueOf(stored.get("id"));
        assertEquals("WASHER", one("SELECT ITEM_Item_Code FROM Item WHERE ITEM_Item_ID=?", id));
        Map<String, Object> price = account.rows("item_price").stream().filter(p -> id.equals(p.get("item_id"))).findFirst().orElseThrow();
        assertEquals("0.25", one("SELECT ITPR_Price FROM Item_Price WHERE ITPR_UID=? AND ITPR_Item_ID=?", String.valueOf(price.get("id")), id));
    }

    @Test
    public void emptyCodeOrDescriptionIsRefused() {
        ItemAddEditActivity edit = newItemScreen();
        // With both fields empty, the first save flags the code field. Once the code is filled,
        // the second save flags the description, and the editor stays open throughout.
        edit.onOptionsItemSelected(new RoboMenuItem(1));
        EditText code = edit.findViewById(R.id.edit_item_code);
        assertEquals(edit.getString(R.string.err_field_required), String.valueOf(code.getError()));
        code.setText("WASHER");
        edit.onOptionsItemSelected(new RoboMenuItem(1));
        EditText desc = edit.findViewById(R.id.edit_item_desc);
        assertEquals(edit.getString(R.string.err_field_required), String.valueOf(desc.getError()));
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void tappedItemIsEditedAndSentAsEt() throws Exception {
        NewItemPickActivity items = openItems();
        ListView list = rows(items, 2);
        int at = position(list, bolt);
        // Outside the invoice flow, a tap opens the editor for that item instead of returning it.
        list.performItemClick(list.getChildAt(at), at, bolt);
        ItemAddEditActivity edit = open(items, ItemAddEditActivity.class);
        assertEquals("BOLT", ((EditText) edit.findViewById(R.id.edit_item_code)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_item_desc)).setText("Zinc bolt");
        android.widget.LinearLayout prices = edit.findViewById(R.id.layout_prices);
        ((EditText) prices.getChildAt(0)).setText("1.75");
        edit.onOptionsItemSelected(new RoboMenuItem(1));
        Screens.runWork(QueueDispatcher.class, new Intent());
        // After dispatch, the server holds the new description and a BOLT price row of 1.75 at the
        // Standard level.
        assertEquals("Zinc bolt", serverItem("BOLT").get("Desc"));
        assertTrue(account.rows("item_price").stream().anyMatch(p -> String.valueOf(bolt).equals(p.get("item_id"))
                && standard.equals(p.get("price_l_id")) && "1.75".equals(String.valueOf(p.get("price")))));
    }
    /**
     * Depth-first search of a view tree that returns the first view passing the test, the root
     * included, or null if none does.
     */
    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Waits up to 5 s for a showing dialog, clicks its positive button, then pauses for the
     * click's work. Both the AppCompat and the platform AlertDialog are handled, because each
     * declares its own getButton.
     */
    private static void pressDialogButton() {
        assertTrue(Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 5000));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(android.app.Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(android.app.Dialog.BUTTON_POSITIVE)).performClick();
        Screens.waitFor(() -> false, 100);
    }

    @Test
    public void longPressDeletesTheItemOnTheServer() {
        NewItemPickActivity items = openItems();
        ListView list = rows(items, 2);
        int at = position(list, nut);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at), at, nut);
        // The action item with id 110 is searched for in the whole window's view tree, since it
        // lives in the action bar and not in the list.
        View delete = find(items.getWindow().getDecorView(), v -> v instanceof androidx.appcompat.view.menu.ActionMenuItemView
                && ((androidx.appcompat.view.menu.ActionMenuItemView) v).getItemData().getItemId() == 110);
        delete.performClick();
        pressDialogButton();
        // Polls three effects in turn: del becomes 1 on the server's NUT row, ITEM_deleted becomes
        // 1 in the local row, then the success toast appears.
        assertTrue(Screens.waitFor(() -> "1".equals(serverItem("NUT").get("del")), 10000));
        assertTrue(Screens.waitFor(() -> "1".equals(one("SELECT ITEM_deleted FROM Item WHERE ITEM_Item_ID=?", String.valueOf(nut))), 5000));
        assertTrue(Screens.waitFor(() -> "Successfully deleted".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000));
        // A newly built detail-mode picker must list one row, as NUT no longer counts.
        rows(Robolectric.buildActivity(NewItemPickActivity.class, new Intent().putExtra("arg_multi_mode", NewItemPickActivity.Mode.DETAIL)).setup().get(), 1);
    }

    @Test
    public void stockIsReadEditedAndSaved() {
        NewItemPickActivity items = openItems();
        ListView list = rows(items, 2);
        // The menu item with id 3 must show the minus/plus controls on every row; selecting it
        // again must hide them.
        items.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(Screens.waitFor(() -> list.getChildAt(0).findViewById(R.id.minus_plus).getVisibility() == View.VISIBLE, 5000));
        // Two plus clicks are expected to give BOLT a stock of 2. Tapping NUT then opens a dialog
        // whose text field is set to 5.
        View plus = list.getChildAt(position(list, bolt)).findViewById(R.id.plus);
        plus.performClick();
        plus.performClick();
        Screens.waitFor(() -> false, 100);
        int at = position(list, nut);
        list.performItemClick(list.getChildAt(at), at, nut);
        Screens.waitFor(() -> false, 100);
        android.app.Dialog qty = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) find(qty.getWindow().getDecorView(), v -> v instanceof EditText)).setText("5");
        pressDialogButton();
        // After leaving this mode, the values are read on a newly built picker, which shows they
        // were saved and not just held in the old views.
        items.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(Screens.waitFor(() -> list.getChildAt(0).findViewById(R.id.minus_plus).getVisibility() == View.GONE, 5000));
        NewItemPickActivity again = Robolectric.buildActivity(NewItemPickActivity.class, new Intent().putExtra("arg_multi_mode", NewItemPickActivity.Mode.DETAIL)).setup().get();
        ListView shownAgain = rows(again, 2);
        again.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(Screens.waitFor(() -> shownAgain.getChildAt(0).findViewById(R.id.item_qty_txt).getVisibility() == View.VISIBLE, 5000));
        // Measured again so the row views are current before item_qty_txt is read.
        shownAgain.measure(0, 0);
        assertEquals("2", ((android.widget.TextView) shownAgain.getChildAt(position(shownAgain, bolt)).findViewById(R.id.item_qty_txt)).getText().toString());
        assertEquals("5", ((android.widget.TextView) shownAgain.getChildAt(position(shownAgain, nut)).findViewById(R.id.item_qty_txt)).getText().toString());
    }

    @Test
    public void itemsAndPricesPushedFromTheServerComeDown() throws Exception {
        // SCREW and its 0.15 price are added on the server, and the app hears of them through the
        // two push messages below.
        long screw = account.addRow("item", Json.map("item_c", "SCREW", "Desc", "Wood screw", "tax", "1", "active", "1", "del", "0", "cat", general, "cost", "0.05"));
        account.addRow("item_price", Json.map("item_id", String.valueOf(screw), "price_l_id", standard, "price", "0.15"));
        android.content.Context context = dashboard.getApplicationContext();
        // One push per key. The receiver gets a payload naming SYNC_ITEM or SYNC_I_PRICE and must
        // schedule SyncTransactionService, which the test then runs with the same key.
        for (String what : new String[]{"SYNC_ITEM", "SYNC_I_PRICE"}) {
            new com.bridenor.android.push.ParsePushIntentReceiver().onReceive(context, new Intent("com.parse.push.intent.RECEIVE")
                    .putExtra("com.parse.Data", new JSONObject().put(what, "now").toString()));
            assertTrue(Screens.hasPendingWork(context, com.bridenor.android.sync.SyncTransactionService.class));
            Screens.runWork(com.bridenor.android.sync.SyncTransactionService.class, new Intent().putExtra("arg_sync_what", what).putExtra("arg_server_latest", "now"));
        }
        NewItemPickActivity items = openItems();
        // Three rows and $0.15 show that both the item and its price came down.
        rows(items, 3);
        assertTrue(shown(items).contains("Wood screw") && shown(items).contains("$0.15"));
    }
}
