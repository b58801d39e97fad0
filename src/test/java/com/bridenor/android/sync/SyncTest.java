package com.bridenor.android.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.bridenor.android.R;
import com.bridenor.android.Screens;
import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.NotificationActivity;
import com.bridenor.android.activities.SyncActivity;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.push.MyFirebaseMessagingService;
import com.bridenor.android.push.ParsePushIntentReceiver;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.URL;

import stubs.server.BackendServer;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sync down on push, the upload queue, notifications and the push token. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private BackendServer server;
    private Store.Account account;
    /**
     * The Robolectric application context, the same one the app's receivers, services and DAOs
     * get.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = BackendServer.start(8080); // where the app's page addresses (share text, help, ...) point
        account = server.store().addAccount("ann", "secret", "ann@mail.example", "Ann Supplies");
        // Every test starts signed in; setup fails here if Screens.signIn returns null.
        assertNotNull(Screens.signIn(server.port(), "ann", "secret"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What another device of the account posts to the backend. */
    private JSONObject post(String code, JSONObject fields) throws Exception {
        // Logs in afresh as device other-device, so the change below comes from a session other
        // than the app's own.
        JSONObject login = call(new JSONObject().put("lo", new JSONObject().put("u", "ann").put("p", "secret").put("d", "other-device")));
        // Copies uid, sid and db from that login reply into the request and adds the device id, so
        // the backend accepts it as the other device.
        fields.put("uid", login.getString("uid")).put("sid", login.getString("sid")).put("db", login.getString("db")).put("did", "other-device");
        // The request is wrapped under its code, e.g. {"ec": {customer, uid, sid, db, did}}.
        return call(new JSONObject().put(code, fields));
    }

    private JSONObject call(JSONObject body) throws Exception {
        return new JSONObject(Screens.post(server.apiUrl(), body.toString()));
    }

    private void push(JSONObject data) {
        // Builds the intent Parse delivers for a push, with the payload as the com.parse.Data
        // string extra, and calls the receiver directly on the test thread.
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data.toString());
        new ParsePushIntentReceiver().onReceive(context, intent);
    }

    private String one(String sql, String... args) throws Exception {
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args)) {
            // First column of the first row, or null when the query returns no rows; the try
            // closes the cursor either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void customerPushedFromAnotherDeviceComesDownAndDeletedOneGoes() throws Exception {
        post("ec", new JSONObject().put("customer", new JSONObject().put("cust_id", "0").put("f_name", "Bob").put("l_name", "Stone").put("active", "1")));
        // The push only schedules SyncTransactionService; the test checks that, then runs the work
        // itself with matching extras.
        push(new JSONObject().put("SYNC_CUST", "now"));
        assertTrue(Screens.hasPendingWork(context, SyncTransactionService.class));
        Screens.runWork(SyncTransactionService.class, new Intent().putExtra("arg_sync_what", "SYNC_CUST").putExtra("arg_server_latest", "now"));
        // Bob exists locally only if the sync brought down the customer created on the other
        // device.
        String id = one("SELECT CUST_Customer_ID FROM Customer WHERE CUST_First_Name=?", "Bob");
        assertNotNull(id);

        post("od", new JSONObject().put("obj_code", "CUST").put("obj_id", id).put("type", "D"));
        // SYNC_DELETE runs without a push; the row may stay but must have CUST_deleted set, so the
        // count of live rows with that id is 0.
        Screens.runWork(SyncTransactionService.class, new Intent().putExtra("arg_sync_what", "SYNC_DELETE").putExtra("arg_server_latest", "now"));
        String left = one("SELECT COUNT(*) FROM Customer WHERE CUST_Customer_ID=? AND CUST_deleted=0", id);
        assertEquals("0", left);
    }

    @Test
    public void failingQueueRowStopsTheQueueAndIsReportedOnce() throws Exception {
        // Rows already queued by sign-in are counted first, so only this test's two rows are
        // checked.
        int queued = QueueDAO.getQueueCount();
        // The invoice row comes first and is expected to fail on the server, blocking the customer
        // row queued after it.
        QueueDAO.addToQueue("Invoice_Header", new JSONObject().put("ei", new JSONObject().put("inv_h",
                new JSONObject().put("id", "999999"))).toString(), "999999");
        QueueDAO.addToQueue("Customer", new JSONObject().put("ec", new JSONObject().put("customer",
                new JSONObject().put("cust_id", "0").put("f_name", "Cy"))).toString(), "-5");
        Screens.runWork(QueueDispatcher.class, new Intent());
        // After two runs both rows are still queued and the server holds a single error report, so
        // the repeat run does not report the same row again.
        Screens.runWork(QueueDispatcher.class, new Intent());
        assertEquals(queued + 2, QueueDAO.getQueueCount());
        assertEquals(1, account.errorReports().size());
        // The blocked customer Cy never reached the server.
        assertTrue(account.rows("customer").stream().noneMatch(c -> "Cy".equals(c.get("f_name"))));
    }

    @Test
    public void syncScreenShowsTheQueueCount() throws Exception {
        // One queued row, so the sync screen is expected to show the count 1.
        QueueDAO.addToQueue("Customer", "{}", "-7");
        // turned while it runs, the new screen follows the sync to its end
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, new Intent().putExtra("arg_check_for_transaction", true)).setup().recreate().get();
        // Both waits read the recreated activity, up to 10 s each.
        assertTrue(Screens.waitFor(() -> Screens.texts(sync.getWindow().getDecorView()).contains("1"), 10000));
        assertTrue(Screens.waitFor(() -> Screens.texts(sync.getWindow().getDecorView()).contains(sync.getString(R.string.sync_done)), 10000));
    }

    @Test
    public void pushWithAnAlertIsNotifiedStoredAndListed() throws Exception {
        push(new JSONObject().put("alert", "Invoice paid").put("URL", "http://127.0.0.1:" + server.port() + "/help"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(1, Shadows.shadowOf(manager).size());
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 5000));
        // The notification is stored unread; clicking its row below sets Read to 1 and starts an
        // activity for it.
        assertEquals("0", one("SELECT COUNT(*) FROM Notifications WHERE Read=1"));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        assertEquals("1", one("SELECT COUNT(*) FROM Notifications WHERE Read=1"));
        Intent opened = Screens.nextStarted(list, 0);
        assertNotNull(opened);
    }

    @Test
    public void dashboardSharesTheDownloadedTextWithTheUserId() throws Exception {
        // %USERID% in the downloaded text is to be replaced by the signed-in user's uid when
        // shared, as the last assertion checks.
        server.store().setShareText("Invoice with me: code %USERID%");
        // Runs the download on the test thread, so the text is stored before the dashboard opens.
        new DownloadShareText(context.getString(R.string.share_text_url)).run();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent().putExtra("login_key_passed", true)).setup().get();
        dashboard.findViewById(R.id.dashboard_share_btn).performClick();
        Intent chooser = Screens.nextStarted(dashboard, 0);
        // The share button starts a chooser; the intent that carries the text is its EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Invoice with me: code " + com.bridenor.android.dao.User.getInstance().getUid(), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newPushTokenRegistersTheInstallation() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        // Registration finishes in the background; success shows as a non-empty current_apid
        // preference within 10 s.
        assertTrue(Screens.waitFor(() -> !SharedPreferenceUtil.getString("current_apid", "").isEmpty(), 10000));
    }
}
