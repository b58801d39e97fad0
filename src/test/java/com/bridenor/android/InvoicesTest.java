/*
 * Robolectric tests that drive the app's invoice screens end to end against a local BackendServer
 * started once for the whole class. The static server, account, customer id and item id are shared
 * by every test, so any test that changes plan flags, account state or saved preferences restores
 * them in a finally block. Each test signs in through the login screen, opens screens from the
 * dashboard, and hands results back between activities with the Screens helpers. Saved changes go
 * out only when runQueue is called, and each test then checks the rows the account holds on the
 * server.
 */
package com.bridenor.android;

import static com.bridenor.android.Screens.giveBack;
import static com.bridenor.android.Screens.open;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.DialogFragment;

import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.InvoiceAddEditActivity;
import com.bridenor.android.activities.InvoiceDetailListActivity;
import com.bridenor.android.activities.InvoiceListActivityNew;
import com.bridenor.android.activities.InvoiceOptionActivity;
import com.bridenor.android.activities.InvoiceSearchActivity;
import com.bridenor.android.activities.NewItemPickActivity;
import com.bridenor.android.activities.OnTrackLoginActivity;
import com.bridenor.android.activities.SendOptionActivity;
import com.bridenor.android.activities.SettingsActivity;
import com.bridenor.android.activities.SignatureActivity;
import com.bridenor.android.activities.StartupActivity;
import com.bridenor.android.activities.SyncActivity;
import com.bridenor.android.activities.UpgradeActivity;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.http.HttpBlockingPostRequest;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.sync.QueueDispatcher;
import com.bridenor.android.ui.report.DatePickerActivity;
import com.bridenor.android.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stubs.server.BackendServer;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Invoices, estimates and credits: list, search, create, edit, sign, send, print, copy, void, delete. */
@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {
    /**
     * Static so it lives across all tests; it is started in startServer and stopped in stopServer.
     */
    private static BackendServer server;
    /**
     * Holds the server-side rows that the assertions read through rows(...), outbox() and the plan
     * flags.
     */
    private static Store.Account account;
    private static String custId, itemId;
    /**
     * Rebuilt for each test from the intent that login starts, so every test begins on a fresh
     * dashboard.
     */
    private DashboardActivity dashboard;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is read back through server.port() when signIn fills in the login form.
        server = BackendServer.start(0);
        account = server.store().addAccount("ivy", "secret", "ivy@mail.example", "Ivy Works");
        // Both flags are set before any login, so every session in the class sees a plan with them
        // enabled.
        account.setPlanFlag("enable_sign", true);
        account.setPlanFlag("enable_mob_print", true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Signs in through the real screens; the first time, a customer and an item are stored on the stand-in first. */
    @Before
    public void signIn() throws Exception {
        // Starting from StartupActivity walks the same path a user takes, and open returns the
        // login screen that it starts.
        OnTrackLoginActivity login = open(Robolectric.buildActivity(StartupActivity.class).setup().get(), OnTrackLoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_server)).setText("127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.edit_user_name)).setText("ivy");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // Waits up to 10000 ms for login to start its next screen, and that intent is then used to
        // build the dashboard.
        Intent next = Screens.nextStarted(login, 10000);
        // Creating the customer and the item needs a logged-in session, so it happens here rather
        // than in startServer, and only once per class.
        if (custId == null) {
            // The negative cust_id_bb, and the negative ids in the item below, are sent alongside
            // zero server ids; the cust_id and item_id that come back are the real keys later
            // requests use.
            custId = post("ec", new JSONObject().put("customer", new JSONObject().put("cust_id", "0").put("cust_id_bb", "-7")
                    .put("f_name", "Carl").put("l_name", "Stone").put("email1", "carl@mail.example"))).getString("cust_id");
            itemId = post("nt", new JSONObject().put("item", new JSONObject().put("item_id", "-8").put("item_c", "Bolt").put("desc", "Steel bolt")
                    .put("tax", "1").put("item_price", new JSONArray().put(new JSONObject().put("price_id", "-9").put("price", "2.5"))))).getString("item_id");
            // Stores the reply of makeSDRequest locally through SyncDAO.saveSD, so the session has
            // that data before the dashboard opens.
            SyncDAO.saveSD(StreetInvoiceAPI.makeSDRequest(false, "1").getData());
        }
        // Built from the intent login started, so the dashboard gets the same extras it would get
        // after a real login.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
    }

    /**
     * Sends one request through the app's own HTTP and request-building code, so the test data
     * takes the same path as the app's requests.
     */
    private static JSONObject post(String code, JSONObject body) throws Exception {
        JSONObject reply = new JSONObject(new HttpBlockingPostRequest().doPost(StreetInvoiceAPI.getNewSIRequest(code, body).toString()));
        // Fails the test unless field a of the reply is 200, and puts the whole reply in the
        // failure message.
        assertEquals(reply.toString(), 200, reply.getInt("a"));
        return reply;
    }

    private static void menu(Activity activity, int id) {
        // Calls the handler directly with a RoboMenuItem that carries only the id, so no menu has
        // to be inflated or shown first.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Taps an item of the contextual action bar (action mode) shown on the screen. */
    private static void clickActionItem(Activity activity, int id) {
        // Runs pending main-looper work first, so an action mode started by a long press has laid
        // out its items before the search.
        ShadowLooper.idleMainLooper();
        View item = find(activity.getWindow().getDecorView(), id);
        assertNotNull("no action item " + id, item);
        item.performClick();
    }

    /**
     * Depth-first search of the view tree for the first ActionMenuItemView whose menu item has the
     * id; returns null when none matches.
     */
    private static View find(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) return view;
        if (view instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                View found = find(((ViewGroup) view).getChildAt(k), id);
                if (found != null) return found;
            }
        return null;
    }

    private InvoiceListActivityNew invoices() {
        dashboard.findViewById(R.id.dashboard_invoice_btn).performClick();
        // open returns the InvoiceListActivityNew that the dashboard click started.
        return open(dashboard, InvoiceListActivityNew.class);
    }

    private static String texts(Activity activity) {
        return Screens.texts(activity.getWindow().getDecorView());
    }

    /** Runs the queued requests the way the job scheduler runs QueueDispatcher. */
    private static void runQueue() {
        // Runs synchronously on the test thread, so every queued request has reached the server by
        // the time it returns and assertions can read the account rows at once.
        new QueueDispatcher().run(RuntimeEnvironment.getApplication());
    }

    /** Waits until a list on the screen shows a row with the text, and taps (or long-presses) it. */
    private static void tapRow(Activity activity, String text, boolean longPress) {
        // One-element arrays act as out-parameters, so the lambda passed to waitFor can report
        // which list and position matched.
        ListView[] found = new ListView[1];
        int[] pos = new int[1];
        // idle() comes first in the condition, so each poll advances the clock before the rows are
        // searched again.
        assertTrue("no row " + text + " in\n" + texts(activity), Screens.waitFor(() -> idle() && rowWith(activity.getWindow().getDecorView(), text, found, pos), 10000));
        // Converts the adapter position back to a child index; for example, with first visible
        // position 0 and a match at position 3, child 3 is the row view.
        View row = found[0].getChildAt(pos[0] - found[0].getFirstVisiblePosition());
        // A long press calls the list's long-click listener directly, as ListView offers no
        // performItemLongClick, so the listener must be set or this throws.
        if (longPress) found[0].getOnItemLongClickListener().onItemLongClick(found[0], row, pos[0], found[0].getItemIdAtPosition(pos[0]));
        else found[0].performItemClick(row, pos[0], found[0].getItemIdAtPosition(pos[0]));
    }

    /** Lets the main looper's clock move on, so that the app's delayed posts (reloads) run. */
    private static boolean idle() {
        // Moves the looper clock 100 ms per call, so delayed reloads run while waitFor keeps
        // polling.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Always true, so it can lead an && chain in a waitFor condition and serve only for its
        // side effect.
        return true;
    }

    private static boolean shows(Activity activity, String text) {
        return rowWith(activity.getWindow().getDecorView(), text, new ListView[1], new int[1]);
    }

    /**
     * Searches only ListViews that are shown, and returns the first row whose text contains the
     * given string; found and pos are written only on a match.
     */
    private static boolean rowWith(View view, String text, ListView[] found, int[] pos) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            // A forced 480 by 8000 layout makes the list create child views for its rows even
            // though no window lays it out, so rows lower down can be found as well.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 8000);
            for (int k = 0; k < list.getChildCount(); k++)
                if (Screens.texts(list.getChildAt(k)).contains(text)) {
                    found[0] = list;
                    // Stores the adapter position rather than the child index, since the two
                    // differ once the list has scrolled.
                    pos[0] = list.getFirstVisiblePosition() + k;
                    return true;
                }
        }
        if (view instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++)
                if (rowWith(((ViewGroup) view).getChildAt(k), text, found, pos)) return true;
        return false;
    }

    /** Stores an invoice on the stand-in (as another device would) and returns its server reply. */
    private static JSONObject storedInvoice(String po) throws Exception {
        // Defaults to quantity 4; at the item price of 2.5 that gives the $10.00 total that later
        // tests check.
        return storedInvoice(po, "4");
    }

    private static JSONObject storedInvoice(String po, String qty) throws Exception {
        // Uses the shared customer and an empty date.
        return storedInvoice(po, qty, custId, "");
    }

    private static JSONObject storedInvoice(String po, String qty, String cust, String date) throws Exception {
        // The nanoTime-based negative id gives each stored invoice a different client id, even
        // when several are stored within one test.
        return post("ni", new JSONObject().put("inv_h", new JSONObject().put("id", "0").put("invh_id_bb", "-" + System.nanoTime())
                .put("cust", cust).put("trans_t", "I").put("po_no", po).put("taxable", "0").put("date", date)
                .put("inv_d", new JSONArray().put(new JSONObject().put("item", itemId).put("item_name", "Bolt").put("qty", qty).put("price", "2.5")))));
    }

    /** Settings, resync: SyncActivity takes every invoice from the stand-in (yi) into the local table. */
    private void resync(String invoiceNo) {
        dashboard.findViewById(R.id.dashboard_setting_btn).performClick();
        SettingsActivity settings = open(dashboard, SettingsActivity.class);
        // Tapping the row is found by the setting's title string, so it keeps working if the
        // settings list changes order.
        tapRow(settings, settings.getString(R.string.setting_resync_title), false);
        // Returns the settings result to the dashboard, and the dashboard is then expected to
        // start SyncActivity.
        giveBack(dashboard, settings);
        open(dashboard, SyncActivity.class);
        // Waits until the given invoice number is in the local Invoice_Header table, which shows
        // the sync has pulled it.
        assertTrue(Screens.waitFor(() -> isLocal(invoiceNo), 10000));
    }

    private static boolean isLocal(String invoiceNo) {
        // The cursor is closed by try-with-resources; the check passes only for exactly one row,
        // so a duplicated invoice number also fails it.
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT 1 FROM Invoice_Header WHERE INVH_Invoice_No=?", new String[] {invoiceNo})) {
            return c.getCount() == 1;
        } catch (Exception e) {
            // Rethrows any database error as an AssertionError, so waitFor stops with that
            // failure.
            throw new AssertionError(e);
        }
    }

    private static Map<String, Object> serverInvoice(String field, String value) {
        // Compares through String.valueOf, so numeric and string values stored in a row both match
        // the string argument; returns the first matching row, or null.
        for (Map<String, Object> row : account.rows("inv")) if (value.equals(String.valueOf(row.get(field)))) return row;
        return null;
    }

    @Test
    public void idsMadeInTheSameSecondDiffer() {
        // Two ids made back to back fall within the same second, so they must still differ.
        assertNotEquals(com.bridenor.android.dao.CommonsDAO.generateID(), com.bridenor.android.dao.CommonsDAO.generateID()); // lines added in one save
    }

    @Test
    public void newInvoiceIsSavedNumberedAndListed() throws Exception {
        InvoiceListActivityNew list = invoices();
        // Menu item 2 on the list is expected to start the editor opened next.
        menu(list, 2);
        InvoiceDetailListActivity editor = open(list, InvoiceDetailListActivity.class);
        CustomerListActivity customers = open(editor, CustomerListActivity.class);
        // Choosing the customer and handing the result back fills the editor before any line is
        // added.
        tapRow(customers, "Carl", false);
        giveBack(editor, customers);
        editor.findViewById(R.id.btn_add_line).performClick();
        InvoiceAddEditActivity line = open(editor, InvoiceAddEditActivity.class);
        NewItemPickActivity picker = open(line, NewItemPickActivity.class);
        tapRow(picker, "Bolt", false);
        giveBack(line, picker);
        ((EditText) line.findViewById(R.id.editQuantity)).setText("3");
        line.findViewById(R.id.btnSave).performClick();
        giveBack(editor, line);
        assertTrue(texts(editor), texts(editor).contains("$7.50"));
        // Menu item 1 on the editor queues the save, and runQueue then sends it.
        menu(editor, 1);
        runQueue();
        // The regex "|null" matches only an empty or null PO number, which picks out the invoice
        // made here from those other tests stored with a PO.
        Map<String, Object> saved = account.rows("inv").stream().filter(r -> String.valueOf(r.get("po_no")).matches("|null")).findFirst().orElse(null);
        assertNotNull(account.rows("inv").toString(), saved);
        // The grand total the server keeps is higher than the 7.50 line total shown before saving.
        assertEquals("8.12", String.valueOf(saved.get("g_total")));
        giveBack(list, editor);
        tapRow(list, "# " + saved.get("inv_no"), false);
        // The opened invoice must be the saved one: the intent's inv_id equals the server's id for
        // that row.
        assertEquals(String.valueOf(saved.get("id")), Screens.nextStarted(list, 0).getStringExtra("inv_id"));
    }

    @Test
    public void resyncedInvoicesAreListedInTheirTabs() throws Exception {
        String no = storedInvoice("PO-R").getString("inv_no");
        resync(no);
        InvoiceListActivityNew list = invoices();
        tapRow(list, no, false);
        // $10.00 is the default quantity of 4 times 2.5, and the PO label shows the list row was
        // built from the resynced header.
        assertTrue(texts(list), texts(list).contains("$10.00") && texts(list).contains("PO # PO-R"));
        assertEquals(InvoiceDetailListActivity.class.getName(), Screens.nextStarted(list, 0).getComponent().getClassName());
    }

    @Test
    public void searchOnTheServerShowsTheResultsInSearchMode() throws Exception {
        String no = storedInvoice("PO-S").getString("inv_no");
        InvoiceListActivityNew list = invoices();
        list.findViewById(R.id.buttonAdvanceSearch).performClick();
        InvoiceSearchActivity search = open(list, InvoiceSearchActivity.class);
        ((EditText) search.findViewById(R.id.editPONumber)).setText("PO-S");
        // Menu item 0 on the search screen starts the search, and its results open in a new
        // InvoiceListActivityNew.
        menu(search, 0);
        InvoiceListActivityNew results = open(search, InvoiceListActivityNew.class);
        tapRow(results, no, false);
        // The detail screen is started with arg_search_mode set, as the results come from the
        // server search.
        assertTrue(Screens.nextStarted(results, 0).getBooleanExtra("arg_search_mode", false));
    }

    /** Opens a stored invoice from the refreshed list in the editor, once its lines came from the server (di). */
    private InvoiceDetailListActivity openStored(String no) {
        resync(no);
        InvoiceListActivityNew list = invoices();
        tapRow(list, no, false);
        InvoiceDetailListActivity editor = open(list, InvoiceDetailListActivity.class);
        // The line item name appears only after the detail lines have loaded, so callers get an
        // editor whose rows can already be tapped.
        assertTrue(Screens.waitFor(() -> texts(editor).contains("Bolt"), 10000));
        return editor;
    }

    @Test
    public void editingLinesAndOptionsIsSentAsEi() throws Exception {
        JSONObject stored = storedInvoice("PO-E");
        InvoiceDetailListActivity editor = openStored(stored.getString("inv_no"));
        tapRow(editor, "Bolt", false);
        // The first edit is cancelled to check that cancelling hands control back without changing
        // the line.
        InvoiceAddEditActivity cancelled = open(editor, InvoiceAddEditActivity.class);
        cancelled.findViewById(R.id.btnCancel).performClick();
        giveBack(editor, cancelled);
        tapRow(editor, "Bolt", false);
        InvoiceAddEditActivity line = open(editor, InvoiceAddEditActivity.class);
        ((EditText) line.findViewById(R.id.editQuantity)).setText("6");
        line.findViewById(R.id.btnSave).performClick();
        giveBack(editor, line);
        menu(editor, 2);
        InvoiceOptionActivity options = open(editor, InvoiceOptionActivity.class);
        ((EditText) options.findViewById(R.id.edit_ponumber)).setText("PO-E2");
        // Menu item 1 on the options screen keeps the new PO number, and giveBack returns it to
        // the editor.
        menu(options, 1);
        giveBack(editor, options);
        menu(editor, 1);
        runQueue();
        // Looks the invoice up by its server id, since both its PO number and its total changed.
        Map<String, Object> saved = serverInvoice("id", stored.getString("invh_id"));
        assertEquals("PO-E2", saved.get("po_no"));
        assertEquals("15.0", String.valueOf(saved.get("total")));
    }

    @Test
    public void deletingFromTheRowMenuDeletesOnTheServer() throws Exception {
        JSONObject stored = storedInvoice("PO-D");
        resync(stored.getString("inv_no"));
        InvoiceListActivityNew list = invoices();
        // A long press starts the action mode, and clickActionItem then taps its item with id 110.
        tapRow(list, stored.getString("inv_no"), true);
        clickActionItem(list, 110);
        // Lets the confirmation dialog show before its positive button is read.
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No runQueue here: the delete is expected to reach the server by itself, so the test
        // polls the row's del field.
        assertTrue(Screens.waitFor(() -> "1".equals(serverInvoice("id", stored.optString("invh_id")).get("del")), 10000));
    }

    @Test
    public void searchRefusedByTheServerShowsItsText() {
        InvoiceListActivityNew list = invoices();
        list.findViewById(R.id.buttonAdvanceSearch).performClick();
        InvoiceSearchActivity search = open(list, InvoiceSearchActivity.class);
        // The account is shared by every test, so the expired state is reset in finally, even when
        // an assertion fails.
        account.setExpired(true);
        try {
            menu(search, 0);
            assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
            // The toast text must be the server's own message, shown as it came back.
            assertEquals("Your account has expired. Please contact support.", ShadowToast.getTextOfLatestToast());
        } finally {
            account.setExpired(false);
        }
    }

    @Test
    public void savingWithoutLinesShowsTheMessage() {
        InvoiceListActivityNew list = invoices();
        menu(list, 2);
        InvoiceDetailListActivity editor = open(list, InvoiceDetailListActivity.class);
        CustomerListActivity customers = open(editor, CustomerListActivity.class);
        tapRow(customers, "Carl", false);
        giveBack(editor, customers);
        menu(editor, 1);
        // Checked right after saving with no wait, so the message comes from a check in the editor
        // before anything is queued.
        assertEquals(editor.getString(R.string.select_item_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void estimatesAndCreditsStayBehindTheirPlanFlags() {
        dashboard.findViewById(R.id.dashboard_estimate_btn).performClick();
        // Both buttons are expected to lead to UpgradeActivity, as this account's plan does not
        // enable these screens.
        assertEquals(UpgradeActivity.class.getName(), Screens.nextStarted(dashboard, 0).getComponent().getClassName());
        dashboard.findViewById(R.id.dashboard_credit_btn).performClick();
        assertEquals(UpgradeActivity.class.getName(), Screens.nextStarted(dashboard, 0).getComponent().getClassName());
    }

    @Test
    public void voidingThroughTheOptionsIsSentAsEi() throws Exception {
        JSONObject stored = storedInvoice("PO-V");
        InvoiceDetailListActivity editor = openStored(stored.getString("inv_no"));
        menu(editor, 2);
        InvoiceOptionActivity options = open(editor, InvoiceOptionActivity.class);
        ((CheckBox) options.findViewById(R.id.chkVoid)).setChecked(true);
        menu(options, 1);
        giveBack(editor, options);
        menu(editor, 1);
        runQueue();
        assertEquals("1", serverInvoice("id", stored.getString("invh_id")).get("void"));
    }

    @Test
    public void signatureIsSentWithTheInvoice() throws Exception {
        JSONObject stored = storedInvoice("PO-SIG");
        InvoiceDetailListActivity editor = openStored(stored.getString("inv_no"));
        menu(editor, 3);
        SignatureActivity pad = open(editor, SignatureActivity.class);
        View view = pad.findViewById(R.id.signature);
        // The down, move and up events draw one stroke from (10,10) to (90,40), which gives the
        // pad a signature to save.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 90, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 90, 40, 0));
        // Menu item 10 on the pad keeps the signature, and it is sent when the editor saves and
        // the queue runs.
        menu(pad, 10);
        giveBack(editor, pad);
        menu(editor, 1);
        runQueue();
        // The signature must be stored as an image row tied to this invoice header, with non-empty
        // base64 data.
        assertTrue(account.rows("image").stream().anyMatch(i -> "INVH".equals(i.get("obj"))
                && stored.optString("invh_id").equals(i.get("obj_id")) && !String.valueOf(i.get("img_64")).isEmpty()));
    }

    @Test
    public void sendingByEmailGoesOutFromTheServerAfterTheAddressIsValid() throws Exception {
        JSONObject stored = storedInvoice("PO-M");
        InvoiceDetailListActivity editor = openStored(stored.getString("inv_no"));
        menu(editor, 4);
        SendOptionActivity send = open(editor, SendOptionActivity.class);
        ((CheckBox) send.findViewById(R.id.cbEmail)).setChecked(true);
        Spinner to = send.findViewById(R.id.spinnerEmail);
        // The customer's stored address is expected to be chosen first in the spinner.
        assertEquals("carl@mail.example", to.getSelectedItem());
        // The last spinner entry switches to the free-text address field.
        to.setSelection(to.getCount() - 1);
        EditText other = send.findViewById(R.id.edit_other_email);
        other.setText("carl@mail");
        menu(send, 10);
        // An address without a domain suffix must be refused with the field error, and the screen
        // stays open.
        assertEquals(send.getString(R.string.invalid_email), String.valueOf(other.getError()));
        // Going back to the first entry makes the send valid, so the second menu item 10 goes
        // through.
        to.setSelection(0);
        menu(send, 10);
        giveBack(editor, send);
        runQueue();
        // The outbox line holds the invoice number, the customer's full name and the $10.00 total
        // from the default quantity.
        assertTrue(account.outbox().toString(), account.outbox().contains("e-mail to carl@mail.example: Invoice #"
                + stored.getString("inv_no") + " for Carl Stone, total 10.00"));
    }

    @Test
    public void printPreviewOpensThePdfTheServerRendered() throws Exception {
        JSONObject stored = storedInvoice("PO-P");
        InvoiceDetailListActivity editor = openStored(stored.getString("inv_no"));
        menu(editor, 5);
        Intent[] viewer = new Intent[1];
        // Polls the started intents until an ACTION_VIEW intent appears, since the PDF is fetched
        // before the viewer is started.
        assertTrue(Screens.waitFor(() -> (viewer[0] = Screens.nextStarted(editor, 0)) != null && Intent.ACTION_VIEW.equals(viewer[0].getAction()), 10000));
        assertEquals("application/pdf", viewer[0].getType());
    }

    @Test
    public void copyToACustomerOpensTheNumberedCopy() throws Exception {
        JSONObject stored = storedInvoice("PO-C");
        InvoiceDetailListActivity editor = openStored(stored.getString("inv_no"));
        menu(editor, 6);
        CustomerListActivity customers = open(editor, CustomerListActivity.class);
        tapRow(customers, "Carl", false);
        giveBack(editor, customers);
        // Waits up to 10000 ms for the copy to be made on the server and its screen started.
        Intent copy = Screens.nextStarted(editor, 10000);
        assertNotNull(copy);
        Map<String, Object> copied = serverInvoice("id", copy.getStringExtra("inv_id"));
        assertEquals("PO-C", copied.get("po_no"));
        // The copy gets a new, higher invoice number, while the PO number is carried over from the
        // source.
        assertTrue(Integer.parseInt(String.valueOf(copied.get("inv_no"))) > Integer.parseInt(stored.getString("inv_no")));
    }

    @Test
    public void aCustomersInvoicesOpenFromTheCustomerAndNewOnesTakeThatCustomer() {
        dashboard.findViewById(R.id.dashboard_customer_btn).performClick();
        CustomerListActivity customers = open(dashboard, CustomerListActivity.class);
        tapRow(customers, "Carl", true);
        // The action mode is read from the private mMode field, and menu item 1 of that mode opens
        // the customer's invoice list.
        ActionMode mode = ReflectionHelpers.getField(customers, "mMode");
        mode.getMenu().performIdentifierAction(1, 0);
        InvoiceListActivityNew list = open(customers, InvoiceListActivityNew.class);
        menu(list, 2);
        InvoiceDetailListActivity editor = open(list, InvoiceDetailListActivity.class);
        // A new invoice made from that list already shows the customer without a customer pick.
        assertTrue(texts(editor), texts(editor).contains("Carl Stone"));
    }

    @Test
    public void sortingByAmountPutsTheSmallestFirst() throws Exception {
        // Quantity 1 gives a total of 2.50, below the 20.00 of the quantity-8 invoice, so it must
        // sort first.
        String no = storedInvoice("PO-SORT", "1").getString("inv_no");
        // Only the second invoice is awaited, as the resync pulls both.
        resync(storedInvoice("PO-SORT2", "8").getString("inv_no"));
        InvoiceListActivityNew list = invoices();
        list.findViewById(R.id.btnSort).performClick();
        // Runs pending work so the sort dialog fragment is attached and can be found by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment sort = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("InvoiceSortDialog");
        sort.getDialog().findViewById(R.id.btn_amount_a_z).performClick();
        ListView[] found = new ListView[1];
        int[] pos = new int[1];
        // pos[0] == 0 means the matching row is at adapter position 0, the top of the sorted list.
        assertTrue(texts(list), Screens.waitFor(() -> idle() && rowWith(list.getWindow().getDecorView(), "# " + no, found, pos) && pos[0] == 0, 10000));
    }

    /** Filter: the last 7 days (DatePickerActivity) and one customer leave only that customer's recent invoices listed. */
    @Test
    public void filteringByDatesAndCustomerListsOnlyTheMatchingInvoices() throws Exception {
        // A second customer gives an invoice that the customer filter must drop.
        String dora = post("ec", new JSONObject().put("customer", new JSONObject().put("cust_id", "0").put("cust_id_bb", "-17")
                .put("f_name", "Dora").put("l_name", "Lee"))).getString("cust_id");
        // The fixed old date puts this invoice outside the last seven days, so the date filter
        // must drop it.
        String old = storedInvoice("PO-F1", "1", custId, "01/05/2020").getString("inv_no");
        String other = storedInvoice("PO-F2", "1", dora, "").getString("inv_no");
        String recent = storedInvoice("PO-F3", "1").getString("inv_no");
        resync(recent);
        InvoiceListActivityNew list = invoices();
        list.findViewById(R.id.btnFilter).performClick();
        ShadowLooper.idleMainLooper();
        Dialog filter = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("InvoiceFilterDialog")).getDialog();
        filter.findViewById(R.id.quote_filter_date).performClick();
        // Tapping the date field of the filter dialog starts DatePickerActivity, and its choice is
        // handed back to the list.
        DatePickerActivity dates = open(list, DatePickerActivity.class);
        tapRow(dates, "Last 7 days", false);
        giveBack(list, dates);
        filter.findViewById(R.id.quote_filter_customer).performClick();
        CustomerListActivity customers = open(list, CustomerListActivity.class);
        tapRow(customers, "Carl", false);
        giveBack(list, customers);
        try {
            ((androidx.appcompat.app.AlertDialog) filter).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Polls until the recent invoice is shown and both the old one and the other
            // customer's one are not.
            assertTrue(texts(list), Screens.waitFor(() -> idle() && shows(list, "# " + recent) && !shows(list, "# " + old) && !shows(list, "# " + other), 10000));
        } finally {
            // The filter is stored in shared preferences, so it is switched off here to keep later
            // tests' lists unfiltered.
            SharedPreferenceUtil.putValue("invoice_filter_on", false);
            SharedPreferenceUtil.save();
        }
    }

    /** A signature stored on the server (gm) shows on the pad; Delete removes it there (od IMAG). */
    @Test
    public void aStoredSignatureIsShownAndDeletedOnTheServer() throws Exception {
        JSONObject stored = storedInvoice("PO-SIG2");
        // Attaches a blank 40 by 20 bitmap to the invoice on the server, so the pad has a stored
        // signature to load.
        post("ei", new JSONObject().put("inv_h", new JSONObject().put("id", stored.getString("invh_id"))
                .put("img", CommonUtils.getBitmapInBase64(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)))));
        InvoiceDetailListActivity editor = openStored(stored.getString("inv_no"));
        menu(editor, 3);
        SignatureActivity pad = open(editor, SignatureActivity.class);
        // signatureExist turns true once the stored image has loaded on the pad.
        assertTrue(Screens.waitFor(() -> pad.signatureExist, 10000));
        // Menu item 11 asks to delete, and the dialog's positive button confirms it.
        menu(pad, 11);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes only once the pad has cleared its flag and the server has marked the invoice's
        // image row deleted.
        assertTrue(Screens.waitFor(() -> !pad.signatureExist && account.rows("image").stream()
                .anyMatch(i -> stored.optString("invh_id").equals(i.get("obj_id")) && "1".equals(i.get("del"))), 10000));
    }

    /** With the plan's over_inv_limit, New invoice opens the upgrade screen with the limit message instead of the editor. */
    @Test
    public void newInvoiceOverThePlansLimitOpensTheUpgradeScreen() throws Exception {
        // The flag is set before the resync so the plan the app takes during it already carries
        // the limit; finally clears it for the other tests.
        account.setPlanFlag("over_inv_limit", true);
        try {
            resync(storedInvoice("PO-L").getString("inv_no")); // the resync takes the plan again (sd)
            InvoiceListActivityNew list = invoices();
            menu(list, 2);
            // The started intent is read at once, with no wait, so the limit check must run before
            // anything else starts.
            Intent next = Screens.nextStarted(list, 0);
            assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(list.getString(R.string.invoiceLimitExceeded), next.getStringExtra("arg_message"));
        } finally {
            account.setPlanFlag("over_inv_limit", false);
        }
    }
}
