/*
 * Opens each activity of the app under Robolectric, signed in to an in-process BackendServer, and
 * checks that each shows an expected text. Class setup creates an account with plan flags on and
 * logs in over the JSON API. It then makes a customer, an item, an invoice and a payment with the
 * requests the app sends, keeping their ids and the invoice header in static fields. The main test
 * syncs these down, builds each screen from a prepared Intent, and collects every crash or missing
 * text before failing once with the whole list. A second test checks how an unknown payment id is
 * reported.
 */
package com.bridenor.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridenor.android.activities.*;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.fragments.JobsFragment;
import com.bridenor.android.ui.report.*;
import com.bridenor.android.util.Constants;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import lens24.intent.ScanCardIntent;
import stubs.server.BackendServer;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every activity of the manifest opens without a crash, signed in against the backend stand-in, started with the
 * extras its callers give it; the customer, invoice, payment and item they show are created on the stand-in first.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenScreensTest {
    private static BackendServer server;
    private static String customerId, invoiceId, paymentId, itemId;
    private static JSONObject invoice;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        Store.Account account = server.store().addAccount("ann", "secret", "ann@mail.example", "Ann Supplies");
        // Enables each named plan flag on the account before any screen is opened.
        for (String flag : List.of("enable_credit", "enable_refund", "enable_est", "enable_c_aging", "enable_statement",
                "enable_reports", "enable_charts", "enable_sign")) account.setPlanFlag(flag, true);
        // Logs in as ann; the reply's uid, sid and db are reused in every later request.
        JSONObject login = post("lo", "{\"u\":\"ann\",\"p\":\"secret\",\"d\":\"\"}");
        // The session fragment ends in a comma so each request body can append its own object
        // after it.
        String session = "\"uid\":\"" + login.getString("uid") + "\",\"sid\":\"" + login.getString("sid") + "\",\"db\":\"" + login.getString("db") + "\",";
        // Each create call returns the new record's id for later requests. The invoice names the
        // customer and item, and the payment applies 10 to that invoice using the Cash lookup
        // row's id as the method.
        customerId = post("ec", "{" + session + "\"customer\":{\"cust_id\":\"0\",\"f_name\":\"Bob\",\"l_name\":\"Stone\",\"comp\":\"Stone Ltd\","
                + "\"email1\":\"bob@mail.example\",\"city\":\"Dover\"}}").getString("cust_id");
        itemId = post("nt", "{" + session + "\"item\":{\"item_id\":\"\",\"item_c\":\"PAINT\",\"desc\":\"Wall paint\",\"tax\":\"1\","
                + "\"item_price\":[{\"price\":\"12.5\"}]}}").getString("item_id");
        invoiceId = post("ni", "{" + session + "\"inv_h\":{\"cust\":\"" + customerId + "\",\"trans_t\":\"I\",\"inv_d\":[{\"item\":\"" + itemId
                + "\",\"item_name\":\"PAINT\",\"item_desc\":\"Wall paint\",\"qty\":\"2\",\"price\":\"12.5\"}]}}").getString("invh_id");
        paymentId = post("np", "{" + session + "\"payh\":{\"cust\":\"" + customerId + "\",\"amt\":\"10\",\"method\":\"" + account.rows("lookup").stream()
                .filter(l -> "Cash".equals(l.get("desc"))).findFirst().orElseThrow().get("id") + "\",\"payd\":[{\"inv_id\":\"" + invoiceId
                + "\",\"apl\":\"10\"}]}}").getString("payh_id");
        // Reads the invoice back so its header is kept in the form the server returns it.
        JSONObject detail = post("di", "{" + session + "\"inv_id\":\"" + invoiceId + "\"}");
        invoice = detail.getJSONObject("inv_h"); // as the invoice screen passes it on to its options and lines
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** One request to the stand-in's JSON endpoint, as the app sends it. */
    private static JSONObject post(String code, String fields) throws Exception {
        // Wraps the fields as one object keyed by the request code. The reply's a field must be
        // 200; otherwise the whole reply becomes the assertion message.
        JSONObject reply = new JSONObject(Screens.post(server.apiUrl(), "{\"" + code + "\":" + fields + "}"));
        assertEquals(reply.toString(), 200, reply.getInt("a"));
        return reply;
    }

    private void signIn() {
        // Success is judged by Screens.signIn returning an Intent aimed at the dashboard.
        assertEquals(DashboardActivity.class.getName(), Screens.signIn(server.port(), "ann", "secret").getComponent().getClassName());
    }

    /**
     * Builds an explicit Intent from alternating key and value arguments, each value stored as
     * Serializable so a Long stays a Long and a boolean stays a boolean. An odd count runs past
     * the array, and a key that is not a String fails the cast.
     */
    private static Intent to(Class<? extends Activity> type, Object... extras) {
        Bundle b = new Bundle();
        for (int k = 0; k < extras.length; k += 2) b.putSerializable((String) extras[k], (Serializable) extras[k + 1]); // read back by type
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtras(b);
    }

    /** A help SDK screen the help screen goes on to. */
    private static Intent beacon(String name) {
        // The component is set by class name only; the loop later loads the class through
        // Class.forName.
        return new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.melvinia.beacon.internal.presentation.ui." + name);
    }

    @Test
    public void everyActivityOfTheManifestOpens() {
        signIn();
        // invoices and payments come down as the sync screen fetches them
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, to(SyncActivity.class, "arg_check_for_transaction", true)).setup().get();
        // Waits up to 10 s for the sync-done text, after which setup's records are in the local
        // database for the screens below.
        assertTrue(Screens.waitFor(() -> Screens.texts(sync.getWindow().getDecorView()).contains(sync.getString(R.string.sync_done)), 10000));
        Context app = RuntimeEnvironment.getApplication();
        // The customer as the local database holds it and the invoice header, both as JSON
        // strings, because several screens take them in extras.
        String customer = CustomerDAO.getCustomerDetail(customerId, true).toString(), header = invoice.toString();
        // the help screen opens from the dashboard's help button
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, to(DashboardActivity.class, Constants.EXTRA_LOGIN_PASSED, true)).setup().get();
        // Ann Supplies is the company name given to the account in setup.
        assertTrue(Screens.texts(dashboard.getWindow().getDecorView()).contains("Ann Supplies"));
        while (Screens.nextStarted(dashboard, 0) != null) ;
        // With the Intents started so far drained, the next one after this click is the help
        // screen's, captured within 2 s.
        dashboard.findViewById(R.id.dashboard_beacon_btn).performClick();
        Intent help = Screens.nextStarted(dashboard, 2000);
        // Each entry pairs a text the screen must show with the Intent that starts it, carrying
        // the extras its callers pass. Many reuse the ids and JSON from setup, and some come from
        // the screens' own builders or getIntent helpers.
        Object[][] screens = {{"", help}, {"", new ScanCardIntent.Builder(app).build()}, {"2.15.6", to(AboutActivity.class)},
                {"Stone, Bob", to(CustomerListActivity.class)}, {"bob@mail.example", to(CustomerDetailActivity.class, "cust_id", Long.parseLong(customerId))},
                {"bob@mail.example", to(CustomerAddEditActivity.class, "_id", Long.parseLong(customerId))},
                {"New customer", to(CustomerAddEditActivity.class, "_id", -1L, "select_mode", false)},
                {"$15.00", to(AgingActivity.class, "cust_id", customerId, "cust_full_name", "Bob Stone")},
                {"New job", to(JobsFragmentActivity.class, "fragment_name", JobsFragment.class.getName(), "customer_id", customerId, "cust_name", "Bob Stone")},
                {"Statement date", to(SendOptionActivity.class, "jsonCustomer", customer, "statement", true)},
                {"Stone", to(InvoiceListActivityNew.class, "trans_type", "I")}, {"Search Invoice", to(InvoiceSearchActivity.class, "trans_type", "I")},
                {"Wall paint", to(InvoiceDetailListActivity.class, "inv_id", invoiceId, "trans_type", "I")},
                {"Bob Stone", InvoiceDetailListActivity.getIntentForNewRecord(app, "I").putExtra("jsonCustomer", customer)},
                {"Due date", to(InvoiceOptionActivity.class, "json_data", header, "jsonCustomer", customer, "arg_title", "Invoice #1001")},
                {"Wall paint", to(InvoiceAddEditActivity.class, "cust_id", customerId, "json_data", header, "pos", 0)},
                {"Invoice #1001", to(SignatureActivity.class, "ARG_TITLE", "Signature", "ARG_INVOICE_NUMBER", "Invoice #1001", "ARG_TYPE", "Invoice",
                        "arg_invoice_id", invoiceId)},
                {"Stone", to(PaymentListActivityNew.class, "trans_type", "P")}, {"Search Payment", to(PaymentSearchActivity.class, "trans_type", "P")},
                {"Cash", new PaymentLoadActivity.Builder().setId(paymentId).setTransactionNo("1").setTransType("P").setCustomerName("Bob Stone").build(app)},
                {"#1001", to(PaymentAddEditActivity.class, "trans_type", "P", "isNew", true, "jsonCustomer", customer, "json_data", "{}")},
                {"Pay $10.00", to(PaymentViaCreditCard.class, "extra_amount", 10.0, "extra_payment_temp_id", "-5", "extra_payment_customer_id", customerId,
                        "extra_payment_method_id", "0")},
                {"The card was declined", to(PaymentProgressActivity.class, "extra_cc_obj", "{\"cust\":\"" + customerId + "\",\"amt\":\"1\"}")},
                {"Wall paint", to(NewItemPickActivity.class, "arg_multi_mode", NewItemPickActivity.Mode.DETAIL)},
                {"PAINT", to(ItemAddEditActivity.class, "_ID", Long.parseLong(itemId))}, {"New item", to(ItemAddEditActivity.class)},
                {"Price levels", to(GenericTableManageActivity.class)}, {"Net 30", GenericTableListActivity.getIntent(app, "TERMS", "Terms")},
                {"Tax rate", to(GenericTableAddEditActivity.class, "arg_obj_code", "TAX", "arg_title", "Tax")},
                {"Manage tables", to(SettingsActivity.class, "is_loged_in", true)}, {"Your message", to(FeedbackActivity.class)},
                {"Notifications", to(NotificationActivity.class)}, {"Ann Supplies", to(CompanyListActivity.class)},
                {"Estimates", to(UpgradeActivity.class, "feature", "Estimates")}, {"", to(WebviewActivity.class, "url", "http://127.0.0.1:" + server.port() + "/help")},
                {"Sign up", to(SignupWizardActivity.class)}, {"Complete sign up", SignUpViaSocialActivity.getIntent(app, "g1", "", "new@mail.example", "google", "New", "User")},
                {"Aging report", to(ReportsMainActivity.class)}, {"Total sales", to(SalesChartActivity.class, "arg_chart", "sales")},
                {"Customer aging", to(SalesChartActivity.class, "arg_chart", "aging")}, {"Sales report", to(SalesReportActivity.class)},
                {"Sales tax report", to(SalesTaxReportActivity.class)}, {"Payments report", to(PaymentsReportActivity.class)},
                {"Aging report", to(AgingReportActivity.class)}, {"Custom range", to(DatePickerActivity.class)},
                {"", beacon("home.HomeActivity")}, {"", beacon("message.SendMessageActivity")}, {"", beacon("conversations.ConversationsActivity")},
                {"", beacon("conversation.ConversationActivity").putExtra("com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID", "1")}};
        // Failures are collected rather than thrown, so one run reports every screen that breaks.
        List<String> failed = new ArrayList<>();
        for (Object[] screen : screens) {
            Intent intent = (Intent) screen[1];
            String name = intent.getComponent().getShortClassName();
            try {
                @SuppressWarnings("unchecked")
                Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
                Screens.waitFor(() -> false, 300); // replies of the screen's background work arrive
                // Polls up to 5 s for the expected text among all texts in the window. On a miss,
                // the message lists what the screen did show.
                if (!Screens.waitFor(() -> Screens.texts(a.getWindow().getDecorView()).contains((String) screen[0]), 5000))
                    failed.add(name + " does not show " + screen[0] + ":\n" + Screens.texts(a.getWindow().getDecorView()));
            } catch (Throwable t) {
                // Any Throwable, errors included, is recorded with its stack trace, and the loop
                // goes on to the next screen.
                StringWriter w = new StringWriter();
                t.printStackTrace(new PrintWriter(w));
                failed.add(name + ": " + w);
            }
        }
        // Fails once, with every collected message joined by newlines.
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    /** The server's 404 is shown as the text the synced Error_Code table gives that code. */
    @Test
    public void aRecordTheServerDoesNotKnowShowsTheErrorTextOfItsCode() {
        signIn();
        // The payment id 999999 was not created in setup, so the load request is expected to fail;
        // the toast is polled for up to 10 s.
        Robolectric.buildActivity(PaymentLoadActivity.class, new PaymentLoadActivity.Builder().setId("999999").build(RuntimeEnvironment.getApplication())).setup();
        assertTrue(Screens.waitFor(() -> "Record not found".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
