/*
 * Drives the customer screens against a local BackendServer: list, add and edit, detail, aging,
 * jobs, statement, delete and multi-select. Before each test, seedAccount empties the app's
 * customer, job and request-queue tables. It then registers a new server account holding two
 * customers, Bea Stone and Carl Adams, and two invoices for Bea. Changes made on screen go through
 * the app's request queue, which runQueue plays. Checks read both the server account's rows and
 * the app's local customer data through CustomerDAO.
 */
package com.bridenor.android;

import static com.bridenor.android.Screens.open;
import static com.bridenor.android.Screens.shown;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bridenor.android.activities.AgingActivity;
import com.bridenor.android.activities.CustomerActionContext;
import com.bridenor.android.activities.CustomerAddEditActivity;
import com.bridenor.android.activities.CustomerDetailActivity;
import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.OnTrackLoginActivity;
import com.bridenor.android.activities.StartupActivity;
import com.bridenor.android.activities.UpgradeActivity;
import com.bridenor.android.activities.JobsFragmentActivity;
import com.bridenor.android.activities.SendOptionActivity;
import com.bridenor.android.fragments.JobsFragment;
import com.bridenor.android.ui.report.PaymentsReportActivity;
import androidx.fragment.app.Fragment;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.sync.QueueDispatcher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import stubs.server.BackendServer;
import stubs.server.Json;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Customers from the dashboard against the backend stand-in: list, add/edit, detail, aging, jobs, statement, delete. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
    private static BackendServer server;
    /**
     * Only ever incremented, so each test gets its own account: cu1, cu2 and so on.
     */
    private static int accounts;
    /**
     * The server account seeded for the current test; rows, outbox, plan flags and error reports
     * are read from and set on it.
     */
    private Store.Account account;
    /**
     * The server ids addRow gave the two seeded customers, compared with ids the app returns.
     */
    private long bea, carl;
    /**
     * Cached by dashboard(). JUnit builds a new instance for each test, so every test starts with
     * null here and signs in once.
     */
    private DashboardActivity dashboard;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void seedAccount() throws Exception {
        // a fresh device: the app's database outlives a test in this process
        for (String table : new String[]{"Customer", "Jobs", "Request_Queue"}) DatabaseUtil.getDatabaseInstance().delete(table, null, null);
        // The password secret matches what dashboard() types at sign-in.
        String user = "cu" + (++accounts);
        account = server.store().addAccount(user, "secret", user + "@mail.example", "Cu Supplies");
        // Bea has an e-mail address; Carl has none.
        bea = account.addRow("customer", Json.map("f_name", "Bea", "l_name", "Stone", "comp", "Stone Ltd", "active", "1", "del", "0",
                "email1", "bea@mail.example"));
        carl = account.addRow("customer", Json.map("f_name", "Carl", "l_name", "Adams", "comp", "Zeta Inc", "active", "1", "del", "0"));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        // Invoice 1001 is 100.00, dated 70 days back and due 45 days back. Invoice 1002 is 40.00,
        // dated today and due in 10 days. Bea owes 140.00 in all, the total the aging and balance
        // tests expect, split 40.00 and 100.00 between aging fields.
        account.addRow("inv", Json.map("cust", String.valueOf(bea), "trans_t", "I", "inv_no", "1001", "g_total", "100.00", "del", "0", "void", "0",
                "date", f.format(LocalDate.now().minusDays(70)), "due_date", f.format(LocalDate.now().minusDays(45))));
        account.addRow("inv", Json.map("cust", String.valueOf(bea), "trans_t", "I", "inv_no", "1002", "g_total", "40.00", "del", "0", "void", "0",
                "date", f.format(LocalDate.now()), "due_date", f.format(LocalDate.now().plusDays(10))));
    }

    /** Signs in (after any plan flags were set) and returns the dashboard. */
    private DashboardActivity dashboard() {
        // Signing in once per test keeps every later call on the same dashboard.
        if (dashboard != null) return dashboard;
        String user = account.userName();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        OnTrackLoginActivity login = Robolectric.buildActivity(OnTrackLoginActivity.class, Screens.nextStarted(startup, 0)).setup().get();
        ((EditText) login.findViewById(R.id.edit_server)).setText("127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.edit_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // The sign-in screen starts the dashboard within 10 s once the server accepts the login.
        return dashboard = Robolectric.buildActivity(DashboardActivity.class, Screens.nextStarted(login, 10000)).setup().get();
    }

    private CustomerListActivity openList() {
        dashboard().findViewById(R.id.dashboard_customer_btn).performClick();
        CustomerListActivity list = open(dashboard(), CustomerListActivity.class);
        ListView rows = list.findViewById(R.id.list);
        // Two rows, Bea and Carl, show the seeded customers have arrived from the server.
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getCount() == 2, 5000));
        return list;
    }

    private static String shownDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // An empty string when no dialog was ever shown, so callers can call contains without a
        // null check.
        return d == null ? "" : Screens.texts(d.getWindow().getDecorView());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private CustomerDetailActivity openDetail(String name) {
        CustomerListActivity list = openList();
        ListView rows = list.findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // The loop does not stop at the first match; it clicks each row whose text contains
            // the name.
            if (Screens.texts(row).contains(name)) rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
        }
        // open then requires the next screen started from the list to be CustomerDetailActivity.
        return open(list, CustomerDetailActivity.class);
    }

    /** The queue run the app asked for (syncNow), played as Android would. */
    private void runQueue() throws Exception {
        Screens.runWork(QueueDispatcher.class, new Intent());
    }

    private Map<String, Object> serverRow(String table, String key, String value) {
        // The first row of the account's server table whose column equals the value, or null when
        // none does.
        return account.rows(table).stream().filter(r -> value.equals(r.get(key))).findFirst().orElse(null);
    }

    @Test
    public void newCustomerIsQueuedPostedAndTakesTheServersId() throws Exception {
        // Menu item ids are passed as numbers. open() on the next line requires this one to start
        // CustomerAddEditActivity.
        dashboard().onOptionsItemSelected(new RoboMenuItem(32));
        CustomerAddEditActivity add = open(dashboard(), CustomerAddEditActivity.class);
        type(add, R.id.et_customer_first_name, "Dora");
        type(add, R.id.et_customer_last_name, "Finch");
        type(add, R.id.et_email, "dora@mail.example");
        // Saving finishes the screen at once. The new customer reaches the server only when
        // runQueue plays the request queue.
        add.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(add.isFinishing());
        runQueue();
        assertTrue(Screens.waitFor(() -> serverRow("customer", "f_name", "Dora") != null, 10000));
        String id = (String) serverRow("customer", "f_name", "Dora").get("id");
        // The local record is found by the server's id, so the app must have taken on the id the
        // server assigned.
        assertTrue(Screens.waitFor(() -> CustomerDAO.getCustomerDetail(id, true) != null, 10000));
        assertEquals("Finch", CustomerDAO.getCustomerDetail(id, true).optString("CUST_Last_Name"));
        // The server stores the new customer as active.
        assertEquals("1", serverRow("customer", "f_name", "Dora").get("active"));
    }

    @Test
    public void addRefusesAMissingNameAndABadEmail() throws Exception {
        dashboard().onOptionsItemSelected(new RoboMenuItem(32));
        CustomerAddEditActivity add = open(dashboard(), CustomerAddEditActivity.class);
        // Saving an empty form gives a toast, and the screen stays open.
        add.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("Enter Customer Name or Company", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_customer_company, "Gale Co");
        type(add, R.id.et_email, "not-an-email");
        add.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(add.getString(R.string.invalid_email), String.valueOf(((EditText) add.findViewById(R.id.et_email)).getError()));
        // The form stays open, and nothing with that company name reached the server.
        assertTrue(!add.isFinishing() && serverRow("customer", "comp", "Gale Co") == null);
    }

    @Test
    public void detailEditsTheCustomerOnTheServer() throws Exception {
        CustomerDetailActivity detail = openDetail("Stone");
        // The detail screen shows Bea's e-mail as seeded.
        assertTrue(shown(detail).contains("bea@mail.example"));
        detail.onOptionsItemSelected(new RoboMenuItem(100));
        CustomerAddEditActivity edit = open(detail, CustomerAddEditActivity.class);
        // The edit screen opens filled with the customer's current values.
        assertEquals("Bea", ((EditText) edit.findViewById(R.id.et_customer_first_name)).getText().toString());
        type(edit, R.id.et_customer_city, "Leeds");
        type(edit, R.id.et_email2, "stone@mail.example");
        edit.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(edit.isFinishing());
        runQueue();
        // The edited city reaches the server once the queue runs.
        assertTrue(Screens.waitFor(() -> "Leeds".equals(serverRow("customer", "f_name", "Bea").get("city")), 10000));
        assertEquals("0", serverRow("customer", "f_name", "Bea").get("send_email")); // as stored, though she has an address
    }

    @Test
    public void selectModeReturnsTheCustomerToTheNewPayment() throws Exception {
        // This dashboard menu item opens the list in a mode where a tap returns the customer as
        // the result.
        dashboard().onOptionsItemSelected(new RoboMenuItem(31));
        CustomerListActivity list = open(dashboard(), CustomerListActivity.class);
        ListView rows = list.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getCount() == 2, 5000));
        // Row 1 is Bea: by default the list sorts by last name, Adams before Stone.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
        Intent result = Shadows.shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(list).getResultCode());
        assertEquals(String.valueOf(bea), result.getStringExtra("cust_id"));
        // The result carries the customer's id and the customer as JSON, which includes the
        // company.
        assertTrue(result.getStringExtra("jsonCustomer").contains("Stone Ltd"));
    }

    @Test
    public void agingShowsTheBucketsOfTheOpenInvoices() throws Exception {
        // Turns aging on for the plan before dashboard() signs in; openDetail below signs in.
        account.setPlanFlag("enable_c_aging", true);
        CustomerDetailActivity detail = openDetail("Stone");
        detail.onOptionsItemSelected(new RoboMenuItem(CustomerActionContext.ID_AGING));
        AgingActivity aging = open(detail, AgingActivity.class);
        // The balance must end in 140.00, the sum of both seeded invoices.
        assertTrue(Screens.waitFor(() -> ((android.widget.TextView) aging.findViewById(R.id.txt_balance)).getText().toString().endsWith("140.00"), 10000));
        assertTrue(((android.widget.TextView) aging.findViewById(R.id.txt_aging_0)).getText().toString().endsWith("40.00"));
        // The 40.00 invoice is expected in the 0 field and the 100.00 invoice in the 31 field.
        assertTrue(((android.widget.TextView) aging.findViewById(R.id.txt_aging_31)).getText().toString().endsWith("100.00"));
    }

    @Test
    public void rowActionOffThePlanOpensTheUpgradeScreen() throws Exception {
        CustomerListActivity list = openList();
        ListView rows = list.findViewById(R.id.list);
        // Row 1 is Bea, whose server id is passed as the row id.
        View stone = rows.getAdapter().getView(1, null, rows);
        rows.getOnItemLongClickListener().onItemLongClick(rows, stone, 1, bea);
        // The list keeps its action mode in the private field mMode, read by reflection to reach
        // the menu.
        java.lang.reflect.Field mode = CustomerListActivity.class.getDeclaredField("mMode");
        mode.setAccessible(true);
        androidx.appcompat.view.ActionMode actions = (androidx.appcompat.view.ActionMode) mode.get(list);
        // The action mode's title is the customer's name in "Last, First" order.
        assertEquals("Stone, Bea", String.valueOf(actions.getTitle()));
        actions.getMenu().performIdentifierAction(CustomerActionContext.ID_AGING, 0);
        // Without the enable_c_aging flag that the aging test sets, the aging action starts the
        // upgrade screen instead.
        Intent next = Screens.nextStarted(list, 5000);
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void jobsListAddsAJobPostedToTheServer() throws Exception {
        CustomerDetailActivity detail = openDetail("Stone");
        detail.onOptionsItemSelected(new RoboMenuItem(CustomerActionContext.ID_JOBS_GROUP));
        JobsFragmentActivity jobs = open(detail, JobsFragmentActivity.class);
        JobsFragment list = (JobsFragment) jobs.getSupportFragmentManager().findFragmentById(R.id.container);
        // newJob puts the job editor into the same container, so the fragment read after a short
        // pause is the editor.
        list.newJob();
        Screens.waitFor(() -> false, 100);
        Fragment edit = jobs.getSupportFragmentManager().findFragmentById(R.id.container);
        ((EditText) edit.getView().findViewById(R.id.ev_job_name)).setText("Roof repair");
        edit.onOptionsItemSelected(new RoboMenuItem(10));
        // No runQueue call here: the save posts the job to the server directly.
        assertTrue(Screens.waitFor(() -> serverRow("job", "name", "Roof repair") != null, 10000));
        // The job is tied to Bea, the customer whose detail opened the list, and is active.
        assertEquals(String.valueOf(bea), serverRow("job", "name", "Roof repair").get("cust_id"));
        assertEquals("1", serverRow("job", "name", "Roof repair").get("active"));
        // The new job also shows on the jobs screen.
        assertTrue(Screens.waitFor(() -> shown(jobs).contains("Roof repair"), 10000));
    }

    @Test
    public void statementPreviewShowsTheServersPdfAndSendIsQueued() throws Exception {
        // Both plan flags are set before openDetail signs in.
        account.setPlanFlag("enable_statement", true);
        account.setPlanFlag("enable_mob_print", true);
        CustomerDetailActivity detail = openDetail("Stone");
        detail.onOptionsItemSelected(new RoboMenuItem(CustomerActionContext.ID_STATEMENT));
        SendOptionActivity send = open(detail, SendOptionActivity.class);
        // This menu item asks for a preview, which must arrive as a VIEW intent.
        send.onOptionsItemSelected(new RoboMenuItem(19));
        Intent[] pdf = new Intent[1]; // the dashboard's notification permission request may come first
        assertTrue(Screens.waitFor(() -> (pdf[0] = Shadows.shadowOf(send).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(pdf[0].getAction()), 10000));
        assertEquals("application/pdf", pdf[0].getType());
        // The PDF is offered through a content URI rather than a file path.
        assertEquals("content", pdf[0].getData().getScheme());
        ((android.widget.Spinner) send.findViewById(R.id.spinnerEmail)).setSelection(0); // bea@mail.example, e-mail on
        // The test waits up to 2 s for the e-mail box to be checked after the address is chosen;
        // the wait's result is not asserted.
        Screens.waitFor(() -> ((android.widget.CheckBox) send.findViewById(R.id.cbEmail)).isChecked(), 2000);
        send.onOptionsItemSelected(new RoboMenuItem(10));
        // The send is queued, and the server records the mail in the account's outbox only after
        // runQueue.
        runQueue();
        assertTrue(Screens.waitFor(() -> account.outbox().stream().anyMatch(m -> m.startsWith("e-mail to bea@mail.example: Statement")), 10000));
    }

    private void confirmDelete(CustomerDetailActivity detail, String firstName) {
        // This menu item on the detail screen asks for delete confirmation.
        detail.onOptionsItemSelected(new RoboMenuItem(110));
        assertTrue(Screens.waitFor(() -> shownDialog().contains(detail.getString(R.string.common_delete_message)), 5000));
        // android.R.id.button1 is the dialog's positive button.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The delete is confirmed only once the server row's del column reads 1.
        assertTrue(Screens.waitFor(() -> "1".equals(serverRow("customer", "f_name", firstName).get("del")), 10000));
    }

    @Test
    public void aRefusedQueuedChangeStopsTheQueueAndIsReportedOnce() throws Exception {
        CustomerDetailActivity detail = openDetail("Stone");
        // The edit screen's intent is captured but the screen is not built yet. Its change
        // therefore arrives after the customer has been deleted on the server.
        detail.onOptionsItemSelected(new RoboMenuItem(100));
        Intent editScreen = Screens.nextStarted(detail, 5000);
        confirmDelete(detail, "Bea");
        // Built only now, from the intent taken before the delete, so its save targets a deleted
        // customer.
        CustomerAddEditActivity edit = Robolectric.buildActivity(CustomerAddEditActivity.class, editScreen).setup().get();
        type(edit, R.id.et_email2, "stone@mail.example");
        edit.onOptionsItemSelected(new RoboMenuItem(1));
        runQueue();
        // The server refuses the queued edit, and exactly one error report is filed.
        assertTrue(Screens.waitFor(() -> account.errorReports().size() == 1, 10000));
        // The stored response includes the code 409 under the key a.
        assertTrue(String.valueOf(account.errorReports().get(0).get("org_res")).contains("\"a\":409"));
        dashboard().onOptionsItemSelected(new RoboMenuItem(32));
        CustomerAddEditActivity add = open(dashboard(), CustomerAddEditActivity.class);
        type(add, R.id.et_customer_company, "Gale Co");
        type(add, R.id.et_email, "gale@mail.example");
        type(add, R.id.et_email2, "info@mail.example");
        add.onOptionsItemSelected(new RoboMenuItem(1));
        // A second queued change, a new customer, is run through the queue after the refusal.
        runQueue();
        // Still one report, and Gale Co never reached the server: the queue stopped at the refused
        // change and did not report it again.
        assertEquals(1, account.errorReports().size());
        assertEquals(null, serverRow("customer", "comp", "Gale Co"));
    }

    @Test
    public void deleteRemovesTheCustomerOnTheServerAndFromTheList() throws Exception {
        CustomerDetailActivity detail = openDetail("Stone");
        confirmDelete(detail, "Bea");
        // After the delete, the detail screen closes itself within 5 s.
        assertTrue(Screens.waitFor(detail::isFinishing, 5000));
        assertEquals("Successfully deleted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The local record is marked deleted, not removed.
        assertEquals("1", CustomerDAO.getCustomerDetail(String.valueOf(bea), true).optString("CUST_deleted"));
    }

    @Test
    public void aDeleteAnsweredWhileTheScreenIsPausedIsShownOnReturn() throws Exception {
        // A second detail screen built from the first one's intent, held as a controller so the
        // test can pause and resume it.
        org.robolectric.android.controller.ActivityController<CustomerDetailActivity> detail =
                Robolectric.buildActivity(CustomerDetailActivity.class, openDetail("Stone").getIntent()).setup();
        detail.get().onOptionsItemSelected(new RoboMenuItem(110));
        assertTrue(Screens.waitFor(() -> shownDialog().contains(detail.get().getString(R.string.common_delete_message)), 5000));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Paused right after confirming, so the server's answer comes in while the screen is not
        // resumed.
        detail.pause();
        assertTrue(Screens.waitFor(() -> "1".equals(CustomerDAO.getCustomerDetail(String.valueOf(bea), true).optString("CUST_deleted")), 10000));
        // The condition is never true, so this only pauses for 1 s.
        Screens.waitFor(() -> false, 1000); // the answer arrives while paused
        detail.resume();
        // On resume the screen acts on the answer it missed and finishes.
        assertTrue(Screens.waitFor(detail.get()::isFinishing, 5000));
    }

    @Test
    public void balancesShowTheServersErrorText() throws Exception {
        CustomerListActivity list = openList();
        // Expired only after the list loaded, so the next request is the one refused.
        account.setExpired(true);
        // The same menu item that brings in balances in listSearchesSortsAndShowsBalances; here
        // the server's error text must show as a toast.
        list.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(Screens.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
                && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("expired"), 10000));
        assertEquals("Your account has expired. Please contact support.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiSelectReturnsTheCheckedCustomersToTheReport() throws Exception {
        // Called only to sign in; the report screen is built directly.
        dashboard();
        PaymentsReportActivity report = Robolectric.buildActivity(PaymentsReportActivity.class).setup().get();
        report.findViewById(R.id.txt_customer).performClick();
        CustomerListActivity list = open(report, CustomerListActivity.class);
        ListView rows = list.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getCount() == 2, 5000));
        // In this mode, a tap checks a row instead of returning it; both rows are checked.
        for (int i = 0; i < 2; i++) rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
        list.findViewById(R.id.btn_add_fab).performClick();
        Intent result = Shadows.shadowOf(list).getResultIntent();
        Map<?, ?> picked = (Map<?, ?>) result.getSerializableExtra(CustomerListActivity.RESULT_SELECTED);
        // The result maps each server id to "Last, First".
        assertEquals(Map.of(String.valueOf(carl), "Adams, Carl", String.valueOf(bea), "Stone, Bea"), picked);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        // The report screen may have asked for other screens first. The loop skips every request
        // until the one for CustomerListActivity, and a request with no component counts as a
        // mismatch.
        do asked = Shadows.shadowOf(report).getNextStartedActivityForResult();
        while (!CustomerListActivity.class.getName().equals(asked.intent.getComponent() == null ? null : asked.intent.getComponent().getClassName()));
        // Returns the list's result to the report, which shows both names in its customer label.
        Shadows.shadowOf(report).receiveResult(asked.intent, Activity.RESULT_OK, result);
        String label = ((android.widget.TextView) report.findViewById(R.id.txt_customer)).getText().toString();
        assertTrue(label.contains("Adams, Carl") && label.contains("Stone, Bea"));
    }

    @Test
    public void listSearchesSortsAndShowsBalances() throws Exception {
        CustomerListActivity list = openList();
        ListView rows = list.findViewById(R.id.list);
        // Default order is by last name, so Adams comes before Stone.
        assertTrue(shown(list).indexOf("Adams") < shown(list).indexOf("Stone"));
        // In the index string, # sits at 0 and A at 1, so S is at 19. Section 19 maps to position
        // 1, Stone's row.
        assertEquals(1, ((android.widget.SectionIndexer) rows.getAdapter()).getPositionForSection("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('S')));
        list.onOptionsItemSelected(new RoboMenuItem(CustomerListActivity.ID_SORT_COMPANY_NAME));
        // Sorted by company, Stone Ltd comes before Zeta Inc, so Stone now precedes Adams.
        assertTrue(Screens.waitFor(() -> shown(list).indexOf("Stone Ltd") >= 0 && shown(list).indexOf("Stone") < shown(list).indexOf("Adams"), 5000));
        list.onOptionsItemSelected(new RoboMenuItem(2));
        // Balances show Bea's 140.00.
        assertTrue(Screens.waitFor(() -> shown(list).contains("140.00"), 5000));
        ((EditText) list.findViewById(R.id.txt_search)).setText("zeta");
        // Lower-case "zeta" still matches Carl's company Zeta Inc, leaving one row.
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getCount() == 1, 5000));
        assertTrue(shown(list).contains("Adams"));
    }
}
