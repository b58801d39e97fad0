/*
 * Drives the settings, lookup-table, company, plan, about, gateway and feedback screens against a
 * local BackendServer, checking both what the screens show and the rows the server's Store holds
 * afterwards. One server runs for the whole class. Before each test, a new account is added to its
 * store and signed in through Screens.signIn, and the dashboard that sign-in started is opened.
 * Tests move between screens by tapping list rows or options items and opening whatever activity
 * the previous one started. They wait on background work with Screens.waitFor, because the app's
 * executors run on real threads.
 */
package com.bridenor.android;

import static com.bridenor.android.Screens.open;
import static com.bridenor.android.Screens.shown;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.bridenor.android.activities.AboutActivity;
import com.bridenor.android.activities.CompanyListActivity;
import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.GenericTableAddEditActivity;
import com.bridenor.android.activities.GenericTableListActivity;
import com.bridenor.android.activities.GenericTableManageActivity;
import com.bridenor.android.activities.NotificationActivity;
import com.bridenor.android.activities.SettingsActivity;
import com.bridenor.android.activities.UpgradeActivity;
import com.bridenor.android.activities.WebviewActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

import stubs.server.BackendServer;
import stubs.server.Json;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings, lookup tables, companies, plan, about and web pages from the dashboard against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Shared by all tests and started once on port 8080, the port the plan and gateway tests also
     * expect in the URLs the app loads.
     */
    private static BackendServer server;
    /**
     * Counts sign-ins so each test gets a fresh user name (st1, st2 and so on) and its own account
     * in the shared store, keeping one test's rows out of another's lookups.
     */
    private static int accounts;
    /**
     * The account signed in for the current test; lookup reads its rows.
     */
    private Store.Account account;
    /**
     * Dashboard opened after sign-in for the current test; feedbackSheet reuses its intent.
     */
    private DashboardActivity dashboard;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(8080);
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server after the class's last test.
        server.stop();
    }

    @Before
    public void signIn() {
        String user = "st" + (++accounts);
        account = server.store().addAccount(user, "secret", user + "@mail.example", "St Supplies");
        // A second company besides the one addAccount names; companiesListTheAccountsCompanies
        // expects to see both.
        account.addRow("company", Json.map("name", "Branch Office", "active", "1"));
        // Signs in with the new account's credentials and opens the dashboard the sign-in started,
        // so every test begins there.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, Screens.signIn(server.port(), user, "secret")).setup().get();
    }

    /**
     * Returns the list with the given id once its adapter holds at least atLeast rows, failing
     * after 5 seconds. Measuring and laying it out at 480 by 3000 pixels gives the rows child
     * views, which tap passes to performItemClick.
     */
    private static ListView list(Activity activity, int id, int atLeast) {
        ListView list = activity.findViewById(id);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast, 5000));
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        return list;
    }

    /** Taps the row showing the text (or, for an item id, the row with that id). */
    private static void tap(ListView list, String text) {
        // Matches on the item's string form by substring and takes the first hit, so the text must
        // be specific enough to pick one row; the list must already be laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                return;
            }
        // A missing row fails the test here rather than as a later null.
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search of the view tree for the first EditText, or null when there is none; used
     * to reach the text field inside a dialog.
     */
    private static EditText editIn(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Opens settings from the dashboard's button and checks that SettingsActivity is what started.
     */
    private SettingsActivity openSettings() {
        dashboard.findViewById(R.id.dashboard_setting_btn).performClick();
        return open(dashboard, SettingsActivity.class);
    }

    /**
     * First row in the account's server-side lookup table with this obj_code and desc, or null;
     * tests read aux_number and sort from it to see what the app saved.
     */
    private Map<String, Object> lookup(String code, String desc) {
        return account.rows("lookup").stream().filter(l -> code.equals(l.get("obj_code")) && desc.equals(l.get("desc"))).findFirst().orElse(null);
    }

    @Test
    public void settingsEntriesLeadWhereTheCodeSends() {
        SettingsActivity settings = openSettings();
        ListView rows = list(settings, R.id.listView, 11);
        Object[][] expected = {{R.string.setting_product_preference, WebviewActivity.class}, {R.string.manage_backend, GenericTableManageActivity.class},
                {R.string.company, CompanyListActivity.class}, {R.string.manage_my_plan, UpgradeActivity.class},
                {R.string.notification_center, NotificationActivity.class}, {R.string.payment_gateway_setup, WebviewActivity.class},
                {R.string.setting_help_title, WebviewActivity.class}, {R.string.setting_about_title, AboutActivity.class}};
        // Each entry is tapped in turn on the same settings screen. The started activity's class
        // is only checked, never opened, so settings stays in front for the next tap.
        for (Object[] e : expected) {
            tap(rows, settings.getString((Integer) e[0]));
            Intent next = Screens.nextStarted(settings, 2000);
            assertEquals(((Class<?>) e[1]).getName(), next.getComponent().getClassName());
        }
        // Resync is the one entry that starts nothing: the screen sets RESULT_RESYNC as its result
        // and finishes.
        tap(rows, settings.getString(R.string.setting_resync_title));
        assertEquals(SettingsActivity.RESULT_RESYNC, Shadows.shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    private GenericTableListActivity openTable(String title) {
        // Built directly rather than through settings; the list must show at least 10 tables
        // before the title is tapped.
        GenericTableManageActivity manage = Robolectric.buildActivity(GenericTableManageActivity.class).setup().get();
        tap(list(manage, R.id.list_view, 10), title);
        return open(manage, GenericTableListActivity.class);
    }

    /**
     * Selects options item 10 on the add/edit screen; the tests check its outcome through
     * validation errors, finishing, or the stored row.
     */
    private static void save(GenericTableAddEditActivity edit) {
        edit.onOptionsItemSelected(new RoboMenuItem(10));
    }

    /**
     * Selects item 11 on the list screen and waits until the adapter holds exactly count rows. The
     * waitFor whose condition is always false just runs the main looper for 300 ms so remaining
     * work lands. The list is then laid out again so the new rows have views for tap.
     */
    private static ListView refreshed(GenericTableListActivity table, ListView rows, int count) {
        table.onOptionsItemSelected(new RoboMenuItem(11));
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getCount() == count, 5000));
        Screens.waitFor(() -> false, 300);
        rows.layout(0, 0, 480, 3000);
        return rows;
    }

    @Test
    public void taxRateIsAddedEditedAndDeleted() {
        GenericTableListActivity taxes = openTable(dashboard.getString(R.string.menu_taxes));
        ListView rows = list(taxes, R.id.list, 1);
        assertTrue(shown(taxes).contains("Sales tax"));
        // Item 10 on the list screen opens an add screen with empty fields.
        taxes.onOptionsItemSelected(new RoboMenuItem(10));
        GenericTableAddEditActivity add = open(taxes, GenericTableAddEditActivity.class);
        ((EditText) add.findViewById(R.id.genericDesc)).setText("County tax");
        save(add); // no rate yet
        // With the rate left empty, error_required is set on the rate field and the screen stays
        // open.
        assertEquals(add.getString(R.string.error_required), String.valueOf(((EditText) add.findViewById(R.id.genericTaxRate)).getError()));
        ((EditText) add.findViewById(R.id.genericTaxRate)).setText("1.5");
        save(add);
        assertTrue(Screens.waitFor(add::isFinishing, 5000));
        // The server keeps the rate as the string 1.5 in aux_number.
        assertEquals("1.5", lookup("TAX", "County tax").get("aux_number"));
        // Refresh must show two rows, the existing Sales tax plus the new one, before the new row
        // is tapped for editing.
        tap(refreshed(taxes, rows, 2), "County tax");
        GenericTableAddEditActivity edit = open(taxes, GenericTableAddEditActivity.class);
        ((EditText) edit.findViewById(R.id.genericDesc)).setText("County sales tax");
        save(edit);
        assertTrue(Screens.waitFor(edit::isFinishing, 5000));
        // The edit renames the same row rather than adding one, so the next refresh still expects
        // two rows.
        assertTrue(lookup("TAX", "County sales tax") != null);
        tap(refreshed(taxes, rows, 2), "County sales tax");
        GenericTableAddEditActivity delete = open(taxes, GenericTableAddEditActivity.class);
        delete.onOptionsItemSelected(new RoboMenuItem(110));
        // Waits until the latest dialog is no longer a ProgressDialog, so the confirmation is the
        // dialog clicked; its positive button is reached through whichever AlertDialog class it
        // is.
        assertTrue(Screens.waitFor(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 3000));
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(android.app.Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(android.app.Dialog.BUTTON_POSITIVE)).performClick();
        assertTrue(Screens.waitFor(delete::isFinishing, 5000));
        // The confirmed delete removes the row from the server.
        assertNull(lookup("TAX", "County sales tax"));
    }

    @Test
    public void termsAreReorderedByDragging() {
        GenericTableListActivity terms = openTable(dashboard.getString(R.string.menu_terms));
        com.mobeta.android.dslv.DragSortListView rows = (com.mobeta.android.dslv.DragSortListView) list(terms, R.id.list, 3);
        // Moves the row at position 2 to position 0. The app must write the new order to the
        // server's sort column, with the moved row at 0 and Due on receipt at 1, and the adapter
        // must list Net 30 first.
        rows.moveItem(2, 0); // Net 30 to the top
        assertTrue(Screens.waitFor(() -> "0".equals(lookup("TERMS", "Net 30").get("sort")), 5000));
        assertEquals("1", lookup("TERMS", "Due on receipt").get("sort"));
        assertTrue(String.valueOf(rows.getAdapter().getItem(0)).contains("Net 30"));
    }

    @Test
    public void refusedSaveShowsTheServersText() {
        GenericTableListActivity terms = openTable(dashboard.getString(R.string.menu_terms));
        tap(list(terms, R.id.list, 3), "Net 15");
        GenericTableAddEditActivity edit = open(terms, GenericTableAddEditActivity.class);
        ((EditText) edit.findViewById(R.id.genericTaxRate)).setText("soon");
        save(edit);
        assertTrue(Screens.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("The server could not process the request", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After the refusal the screen stays open and the stored aux_number is still 15.
        assertTrue(!edit.isFinishing() && "15".equals(lookup("TERMS", "Net 15").get("aux_number")));
    }

    @Test
    public void readOnlyRowStaysReadOnly() {
        GenericTableListActivity methods = openTable(dashboard.getString(R.string.menu_payment_methods));
        tap(list(methods, R.id.list, 3), "Cash");
        GenericTableAddEditActivity cash = open(methods, GenericTableAddEditActivity.class);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(cash);
        // Builds the options menu into a RoboMenu so its items can be checked; for this row, item
        // 110, used elsewhere to delete, is absent.
        cash.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(110));
        ((EditText) cash.findViewById(R.id.genericDesc)).setText("Coins");
        save(cash);
        // Save on this row finishes at once, with no wait, and the server row still has the name
        // Cash.
        assertTrue(cash.isFinishing());
        assertTrue(lookup("PAYM", "Cash") != null);
    }

    @Test
    public void companiesListTheAccountsCompanies() {
        SettingsActivity settings = openSettings();
        tap(list(settings, R.id.listView, 11), settings.getString(R.string.company));
        CompanyListActivity companies = open(settings, CompanyListActivity.class);
        // St Supplies is the name given to addAccount; Branch Office is the extra company row
        // added in signIn.
        assertTrue(shown(companies).contains("St Supplies") && shown(companies).contains("Branch Office"));
    }

    @Test
    public void managePlanShowsThePlanPageAndRedirectResyncs() {
        SettingsActivity settings = openSettings();
        tap(list(settings, R.id.listView, 11), settings.getString(R.string.manage_my_plan));
        UpgradeActivity upgrade = open(settings, UpgradeActivity.class);
        android.webkit.WebView web = upgrade.findViewById(R.id.webview);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The plan page is loaded with the account's database id in the query; the URL is the
        // assertion message.
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/upgrade?DB_ID=" + account.db()));
        // Plays the page navigating to redirect.php, which the WebViewClient answers by setting
        // RESULT_RESYNC.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/redirect.php");
        assertEquals(SettingsActivity.RESULT_RESYNC, Shadows.shadowOf(upgrade).getResultCode());
    }

    @Test
    public void aboutShowsTheVersion() {
        SettingsActivity settings = openSettings();
        tap(list(settings, R.id.listView, 11), settings.getString(R.string.setting_about_title));
        AboutActivity about = open(settings, AboutActivity.class);
        String version = String.valueOf(((android.widget.TextView) about.findViewById(R.id.lbl_version)).getText());

        // The label is the version title and the app's current version, joined by one space.
        assertEquals(about.getString(R.string.about_app_version_title) + " " + com.bridenor.android.util.CommonUtils.getCurrentVersion(about), version);
    }

    @Test
    public void gatewaySetupPageUpdatesGatewaysThroughItsScript() throws Exception {
        SettingsActivity settings = openSettings();
        tap(list(settings, R.id.listView, 11), settings.getString(R.string.payment_gateway_setup));
        WebviewActivity page = open(settings, WebviewActivity.class);
        android.webkit.WebView web = page.findViewById(R.id.webview);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The URL carries the database id and ends with referer=settings.
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/payment-gateway?DB_ID=" + account.db()) && url.endsWith("&referer=settings"));
        // The object the app registered under the JavaScript name Android; its method is then
        // called by reflection, by name only.
        Object script = Shadows.shadowOf(web).getJavascriptInterface("Android");
        Thread bridge = new Thread(() -> { // a page's script calls in on the bridge's own thread
            try {
                script.getClass().getMethod("UpdateGateways").invoke(script);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        bridge.start();
        // join waits for the call to return, but the finish can still arrive later through the
        // main looper, hence the wait below.
        bridge.join();
        assertTrue(Screens.waitFor(page::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());
    }

    @Test
    public void feedbackIsMailedToTheMailServer() throws Exception {
        // Port 0 lets the SMTP server take any free port, which is read back through port().
        stubs.server.SmtpServer mail = stubs.server.SmtpServer.start(0);
        // The mail.smtp system properties point at the local server with SSL off; the finally
        // block clears them so they do not reach other tests.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.port()));
        System.setProperty("mail.smtp.ssl.enable", "false");
        try {
            dashboard.findViewById(R.id.dashboard_feedback_btn).performClick();
            com.bridenor.android.activities.FeedbackActivity feedback = open(dashboard, com.bridenor.android.activities.FeedbackActivity.class);
            ((EditText) feedback.findViewById(R.id.edit_body)).setText("Please add dark mode");
            // Item 1 sends; the screen may take up to 10 seconds to finish.
            feedback.onOptionsItemSelected(new RoboMenuItem(1));
            assertTrue(Screens.waitFor(feedback::isFinishing, 10000));
            assertEquals(feedback.getString(R.string.feedback_sent), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // The first message the server received must hold the typed body; the whole message is
            // the assertion message.
            assertTrue(mail.messages().get(0), mail.messages().get(0).contains("Please add dark mode"));
        } finally {
            mail.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.smtp.ssl.enable");
        }
    }

    /** The dashboard again, four months after the sheet was last shown: it asks for feedback. */
    private android.view.View feedbackSheet() {
        // what androidx.work's test helper would do (the manifest's startup provider does not run under Robolectric)
        try {
            // Needed before the dashboard is rebuilt. A second call throws IllegalStateException,
            // so only the first call in the process initializes.
            androidx.work.WorkManager.initialize(dashboard, new androidx.work.Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // once a test process
        }
        // 200L * 24 * 3600 * 1000 is 17,280,000,000 ms, which is 200 days; the long literal keeps
        // the product from overflowing int, whose limit is about 2.1 billion.
        com.bridenor.android.storage.SharedPreferenceUtil.putValue("feedback_last_shown", System.currentTimeMillis() - 200L * 24 * 3600 * 1000);
        // Saved before the second dashboard is created, which must then show the sheet.
        com.bridenor.android.storage.SharedPreferenceUtil.save();
        // A second dashboard built from the signed-in dashboard's intent.
        DashboardActivity shown = Robolectric.buildActivity(DashboardActivity.class, dashboard.getIntent()).setup().get();
        android.view.View sheet = shown.findViewById(R.id.feedback_bottom_sheet);
        assertEquals(android.view.View.VISIBLE, sheet.getVisibility());
        return sheet;
    }

    @Test
    public void thumbsUpSendsTheVoteAndAsksForARating() {
        feedbackSheet().findViewById(R.id.feedback_yes).performClick();
        // Android's part: the network the vote waits for is reported to the app's callbacks
        android.net.ConnectivityManager cm = dashboard.getSystemService(android.net.ConnectivityManager.class);
        // INTERNET and VALIDATED capabilities, plus a connected Wi-Fi network as the active one,
        // describe a usable network.
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Runs the looper for 500 ms so callbacks registered after the click are in place before
        // they are called.
        Screens.waitFor(() -> false, 500);
        // Each registered callback hears the capabilities change.
        for (android.net.ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(cm).getNetworkCallbacks())
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        // Vote 1 must be stored, with uid equal to the account's database id.
        assertTrue(Screens.waitFor(() -> server.store().feedback().stream().anyMatch(f -> "1".equals(f.get("a")) && String.valueOf(account.db()).equals(f.get("uid"))), 10000));
        // Then an AlertDialog whose texts include rating_detail must appear.
        assertTrue(Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && Screens.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(dashboard.getString(R.string.rating_detail)), 10000));
    }

    @Test
    public void thumbsDownSendsTheDetailToTheFeedbackPage() {
        android.view.View sheet = feedbackSheet();
        sheet.findViewById(R.id.feedback_no).performClick();
        // Tapping no hides the sheet at once, before any dialog shows.
        assertEquals(android.view.View.GONE, sheet.getVisibility());
        assertTrue(Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 3000));
        androidx.appcompat.app.AlertDialog detail = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's first EditText takes the detail text.
        editIn(detail.getWindow().getDecorView()).setText("Too many taps");
        detail.getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        // Vote 2 must be stored with the typed detail and the account's database id as uid.
        assertTrue(Screens.waitFor(() -> server.store().feedback().stream().anyMatch(f -> "2".equals(f.get("a"))
                && "Too many taps".equals(f.get("detail")) && String.valueOf(account.db()).equals(f.get("uid"))), 10000));
    }
}
