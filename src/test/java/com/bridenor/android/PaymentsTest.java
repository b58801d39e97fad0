/*
 * Drives the app's payment and refund screens under Robolectric against one BackendServer started
 * for the whole class. The server's account holds one customer, one invoice numbered 1001, two
 * card gateways and every row the tests add. Rows outlive each test because the account is static,
 * so each test stores its payments under its own number. Before each test the user signs in again
 * to a fresh DashboardActivity. Each test then walks the screens by building every started
 * activity from the intent its caller recorded, and passes results back with giveBack or
 * receiveResult. Results are checked in the screen text, in the server's rows and outbox, and in
 * the app's local SQLite tables; recorded payments are pushed by running QueueDispatcher before
 * the server rows are read.
 */
package com.bridenor.android;

import static com.bridenor.android.Screens.giveBack;
import static com.bridenor.android.Screens.open;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.PaymentAddEditActivity;
import com.bridenor.android.activities.PaymentListActivityNew;
import com.bridenor.android.activities.PaymentLoadActivity;
import com.bridenor.android.activities.PaymentProgressActivity;
import com.bridenor.android.activities.PaymentSearchActivity;
import com.bridenor.android.activities.PaymentViaCreditCard;
import com.bridenor.android.activities.SendOptionActivity;
import com.bridenor.android.activities.UpgradeActivity;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.fragments.PaymentFilterDialog;
import com.bridenor.android.fragments.PaymentListFragment;
import com.bridenor.android.ui.report.DatePickerActivity;
import com.bridenor.android.sync.QueueDispatcher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

import stubs.server.BackendServer;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static stubs.server.Json.map;

/** Payments and refunds: list and refresh, search, record, detail, send and print the receipt, pay by card, delete. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * Port 0 lets the server take any free port, which signIn and the Stripe test read back
     * through server.port().
     */
    private static BackendServer server;
    /**
     * Every test writes into this one account, so payments stored by earlier tests stay visible in
     * later lists.
     */
    private static Store.Account account;
    /**
     * Ids that addRow returned; custId keys the customer lookups and the saved-card query, and
     * invId is what the applied payment must point at.
     */
    private static long custId, invId;
    /**
     * Rebuilt by signIn before every test; the payment and refund flows start from its menu and
     * buttons.
     */
    private DashboardActivity dashboard;

    /**
     * Runs once before any test, so the account and its rows are shared by all tests in the class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        account = server.store().addAccount("pam", "secret", "pam@mail.example", "Pam Repairs");
        // addRow returns the new row's id, which later steps use to refer to the customer.
        custId = account.addRow("customer", map("f_name", "Paula", "l_name", "Reed", "active", "1", "del", "0"));
        // newPaymentForm waits for this invoice's number to show in the form's invoice list, and
        // the first test expects its payment to be applied to this id.
        invId = account.addRow("inv", map("cust", String.valueOf(custId), "trans_t", "I", "inv_no", "1001", "date", "01/15/2026",
                "g_total", "100", "void", "0", "del", "0", "email_stat", "N"));
        // The card tests choose these gateways by spinner positions 1 and 2 in
        // PaymentViaCreditCard.
        account.addGateway("Card gateway", "NMI", "");
        account.addGateway("Stripe", "STRIPE", "pk_test_pam");
        account.setPlanFlag("enable_mob_print", true);
    }

    @AfterClass
    public static void stopServer() {
        // Runs after the last test so the port is released.
        server.stop();
    }

    /**
     * Read in signIn to learn which test is about to run.
     */
    @Rule
    public TestName name = new TestName();

    /** Signs in through the real screens; only the refund test's account has the refund plan flag on. */
    @Before
    public void signIn() {
        // Set before every sign-in, so refundsStayBehindTheirPlanFlag still sees the flag off even
        // when it runs after refundFromTheDetail.
        account.setPlanFlag("enable_refund", name.getMethodName().equals("refundFromTheDetail"));
        // Screens.signIn supplies the intent for this server's port and user; setup() drives the
        // activity through its lifecycle up to resumed.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, Screens.signIn(server.port(), "pam", "secret")).setup().get();
    }

    /**
     * Joins the text of every view in the activity's window, so assertions can look for a value
     * anywhere on screen.
     */
    private static String texts(Activity a) {
        return Screens.texts(a.getWindow().getDecorView());
    }

    /**
     * Compares through String.valueOf, so a number stored by the server matches its string form;
     * the first test expects an amount of 40 to be stored so that it reads as "40.0". Returns the
     * first match, or null when no row matches.
     */
    private static Map<String, Object> serverPayment(String field, String value) {
        return account.rows("pay").stream().filter(p -> value.equals(String.valueOf(p.get(field)))).findFirst().orElse(null);
    }

    /** Dashboard, New, Payments: the customer picker's choice opens the payment form, with the customer's open invoices. */
    private PaymentAddEditActivity newPaymentForm() {
        // Picking the customer ends in the form; its open invoices then load into layout_invoices.
        PaymentAddEditActivity form = openPaymentForm();
        LinearLayout invoices = form.findViewById(R.id.layout_invoices);
        // Waits up to 10 seconds until the first invoice row exists and shows number 1001.
        assertTrue(Screens.waitFor(() -> invoices.getChildCount() > 0
                && ((TextView) invoices.getChildAt(0)).getText().toString().contains("1001"), 10000));
        return form;
    }

    private PaymentAddEditActivity openPaymentForm() {
        // The menu item with id 31 is expected to start the customer picker, which the next
        // assertion checks.
        dashboard.onOptionsItemSelected(new RoboMenuItem(31));
        Intent picker = Screens.nextStarted(dashboard, 5000);
        assertEquals(CustomerListActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is never built: the test hands the dashboard an OK result carrying the
        // customer's JSON, read from the local CustomerDAO.
        Shadows.shadowOf(dashboard).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("jsonCustomer", CustomerDAO.getCustomerDetail(String.valueOf(custId), true).toString()));
        // The dashboard reacts to that result by starting the payment form, which open builds and
        // returns.
        return open(dashboard, PaymentAddEditActivity.class);
    }

    /**
     * Types the amount, selects payment method position 1 and ticks the first invoice row, which
     * the payment is then applied to; the row is a CheckBox, which is a TextView, so
     * newPaymentForm can also read its text.
     */
    private static void fill(PaymentAddEditActivity form, String amount) {
        ((EditText) form.findViewById(R.id.edit_amount)).setText(amount);
        ((Spinner) form.findViewById(R.id.spin_method)).setSelection(1);
        ((CheckBox) ((LinearLayout) form.findViewById(R.id.layout_invoices)).getChildAt(0)).setChecked(true);
    }

    /** Presses the positive button of the dialog the app shows (androidx AlertDialog). */
    private static void confirm() {
        // Waits up to 5 seconds for a dialog that is showing, then clicks its positive button; a
        // framework AlertDialog would fail the cast.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches depth first and returns the first EditText inside v, or null when there is none;
     * the refund test uses it to reach the amount field of a dialog whose layout is not known
     * here.
     */
    private static EditText editText(android.view.View v) {
        // A leaf that is itself an EditText is returned as is.
        if (v instanceof EditText) return (EditText) v;
        // The instanceof test in the loop condition makes a view that is not a ViewGroup skip the
        // loop and return null.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs the QueueDispatcher work with an empty intent, which sends the locally queued changes
     * to the server.
     */
    private static void sendQueue() throws Exception {
        Screens.runWork(QueueDispatcher.class, new Intent());
    }

    @Test
    public void recordedPaymentIsNumberedAndAppliedToTheInvoice() throws Exception {
        // Saves a payment of 40 from the form, pushes it, then checks three things: the server
        // row, how much was applied to the invoice, and the local payment number.
        PaymentAddEditActivity form = newPaymentForm();
        fill(form, "40");
        // Menu item 1 on the form saves it; the form must finish straight away.
        form.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(form.isFinishing());
        sendQueue();
        Map<String, Object> pay = serverPayment("amt", "40.0");
        // If no row is found, the failure message lists every payment row on the server.
        assertNotNull(account.rows("pay").toString(), pay);
        // Reads the payment back through the app's API; the first entry of its "payd" array must
        // name invoice invId with 40 applied.
        org.json.JSONObject applied = com.bridenor.android.dao.StreetInvoiceAPI.getPaymentDetails(String.valueOf(pay.get("id"))).getData()
                .getJSONArray("payd").getJSONObject(0);
        assertEquals(String.valueOf(invId), applied.getString("inv_id"));
        assertEquals(40.0, applied.getDouble("inv_apl"), 0.001);
        // the queue reply's number replaced the local "NEW"
        android.database.Cursor c = com.bridenor.android.storage.DatabaseUtil.getDatabaseInstance().rawQuery(
                "SELECT PAYH_Payment_No FROM Payment_Header WHERE PAYH_Payment_ID = ?", new String[]{String.valueOf(pay.get("id"))});
        // The local Payment_Header row is found by the server's payment id, so the local id has
        // already been swapped for the server's.
        assertTrue(c.moveToFirst());
        // The local number must equal the server's pay_no.
        assertEquals(pay.get("pay_no"), c.getString(0));
        c.close();
    }

    @Test
    public void amountIsRequired() {
        // Saves without calling fill: the empty amount field must show error_field_required and
        // the form must stay open.
        PaymentAddEditActivity form = newPaymentForm();
        form.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(form.getString(R.string.error_field_required), String.valueOf(((EditText) form.findViewById(R.id.edit_amount)).getError()));
        assertTrue(!form.isFinishing());
    }

    /**
     * Uses a fixed date for the tests that do not care about dates.
     */
    private static long storedPayment(String payNo, String amount, String type) {
        return storedPayment(payNo, amount, type, "02/01/2026");
    }

    /**
     * Writes the payment straight into the server's store, so the app only sees it after a list
     * refresh; ref_no "CHK-" plus the number gives the detail screen a value that only this
     * payment has.
     */
    private static long storedPayment(String payNo, String amount, String type, String date) {
        return account.addRow("pay", map("cust", String.valueOf(custId), "date", date, "amt", amount, "method", "0", "trans_t", type,
                "pay_no", payNo, "void", "0", "del", "0", "email_stat", "N", "ref_no", "CHK-" + payNo));
    }

    /** Position of the row numbered payNo in the list, -1 when it is not there. */
    private static int row(ListView rows, String payNo) {
        // The adapter is checked on every pass, so a list with no adapter yet gives -1 rather than
        // an exception; each item is a cursor row holding PAYH_Payment_No.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            android.database.Cursor c = (android.database.Cursor) rows.getAdapter().getItem(i);
            if (payNo.equals(c.getString(c.getColumnIndex("PAYH_Payment_No")))) return i;
        }
        return -1;
    }

    /** The dashboard's payments (or refunds) list after a pull refresh (yp), once the row numbered payNo is in it. */
    private PaymentListActivityNew openList(int button, String payNo) {
        // The brand is set before the button is clicked, so the list is created with the pull
        // refresh in place.
        ShadowBuild.setBrand("BlackBerry"); // the pull refresh is there only without push
        dashboard.findViewById(button).performClick();
        PaymentListActivityNew list = open(dashboard, PaymentListActivityNew.class);
        // Calls the fragment's refresh handler directly instead of making a swipe gesture.
        tab(list).onRefresh();
        // Waits up to 10 seconds for the wanted number to arrive; the list also holds the
        // customer's name, which the next line checks.
        assertTrue(Screens.waitFor(() -> row(tab(list).getListView(), payNo) >= 0, 10000));
        assertTrue(texts(list).contains("Paula Reed"));
        return list;
    }

    /**
     * Returns the first PaymentListFragment among the activity's fragments; get() throws when
     * there is none.
     */
    private static PaymentListFragment tab(PaymentListActivityNew list) {
        return (PaymentListFragment) list.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PaymentListFragment).findFirst().get();
    }

    /** The row numbered payNo opens its detail (dp), which shows the text. */
    private PaymentLoadActivity openDetail(int button, String payNo, String shown) {
        // Refreshes the list, clicks the row for payNo with the adapter's item id, and builds the
        // detail screen it starts.
        PaymentListActivityNew list = openList(button, payNo);
        ListView rows = tab(list).getListView();
        rows.performItemClick(null, row(rows, payNo), rows.getAdapter().getItemId(row(rows, payNo)));
        PaymentLoadActivity detail = open(list, PaymentLoadActivity.class);
        // The wait's result is ignored so that the assertion after it can fail with the whole
        // screen text as its message.
        Screens.waitFor(() -> texts(detail).contains(shown), 10000);
        assertTrue(texts(detail), texts(detail).contains(shown));
        return detail;
    }

    @Test
    public void sortByAmountReordersTheList() {
        // 0.5 is smaller than any other amount the class stores, so sorting by ascending total
        // must put payment 81 at position 0 whatever other rows are in the list.
        storedPayment("81", "0.5", "P");
        storedPayment("82", "900", "P");
        PaymentListActivityNew list = openList(R.id.dashboard_payment_btn, "81");
        list.findViewById(R.id.btnSort).performClick();
        // The sort dialog is a DialogFragment tagged "PaymentSortDialog"; its ascending-total
        // button applies the sort.
        Screens.waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("PaymentSortDialog") != null, 5000);
        ((androidx.fragment.app.DialogFragment) list.getSupportFragmentManager().findFragmentByTag("PaymentSortDialog")).getDialog()
                .findViewById(R.id.id_btn_sort_total_asc).performClick();
        assertTrue(Screens.waitFor(() -> row(tab(list).getListView(), "81") == 0, 5000));
    }

    /** Filter: a date span picked in DatePickerActivity keeps the payments of the last 7 days. */
    @Test
    public void filterByDateSpanKeepsRecentPayments() {
        // Payment 83 is dated today in the server's MM/dd/yyyy format; payment 84 keeps the fixed
        // date, and the filter is expected to hide it.
        storedPayment("83", "7", "P", new java.text.SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US).format(new java.util.Date()));
        storedPayment("84", "8", "P");
        // The wait is for 84, the payment the filter must later hide, so the test knows the list
        // held it before filtering.
        PaymentListActivityNew list = openList(R.id.dashboard_payment_btn, "84");
        list.findViewById(R.id.btnFilter).performClick();
        // Waits up to 5 seconds for the filter dialog fragment, then clicks its dates button,
        // which opens DatePickerActivity.
        assertTrue(Screens.waitFor(() -> list.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PaymentFilterDialog), 5000));
        PaymentFilterDialog filter = (PaymentFilterDialog) list.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PaymentFilterDialog).findFirst().get();
        filter.getDialog().findViewById(R.id.btnPaymentFilterDates).performClick();
        // Clicks span row 0 and hands the picker's result back to the list with giveBack.
        DatePickerActivity picker = open(list, DatePickerActivity.class);
        ((ListView) picker.findViewById(R.id.list_spans)).performItemClick(null, 0, 0);
        giveBack(list, picker);
        ((androidx.appcompat.app.AlertDialog) filter.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Screens.waitFor(() -> row(tab(list).getListView(), "84") < 0 && row(tab(list).getListView(), "83") >= 0, 5000));
        // While a filter is active, the filter button's label changes to title_filter_active.
        assertEquals(list.getString(R.string.title_filter_active), ((TextView) list.findViewById(R.id.btnFilter)).getText().toString());
        list.findViewById(R.id.btnFilter).performClick(); // Clear, so the saved filter does not outlive the test
        // The second click opens a new dialog instance, told apart from the first by reference;
        // its positive button clears the filter, after which 84 must come back.
        assertTrue(Screens.waitFor(() -> list.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PaymentFilterDialog && f != filter), 5000));
        ((androidx.appcompat.app.AlertDialog) ((PaymentFilterDialog) list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PaymentFilterDialog && f != filter).findFirst().get()).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(() -> row(tab(list).getListView(), "84") >= 0, 5000));
    }

    @Test
    public void listRefreshesOpensDetailAndDeletes() {
        // The id addRow returns is the server's key for this payment, which the deletion check
        // looks up.
        long payId = storedPayment("77", "25", "P");
        PaymentLoadActivity detail = openDetail(R.id.dashboard_payment_btn, "77", "$25.00");
        assertTrue(texts(detail).contains("CHK-77"));
        // Menu item 110 asks to delete; confirm accepts the dialog, the server row's del must
        // become "1", and the detail screen must then close.
        detail.onOptionsItemSelected(new RoboMenuItem(110));
        confirm();
        assertTrue(Screens.waitFor(() -> "1".equals(serverPayment("id", String.valueOf(payId)).get("del")), 10000));
        assertTrue(Screens.waitFor(detail::isFinishing, 5000));
    }

    @Test
    public void voidFromTheDetail() {
        long payId = storedPayment("78", "15", "P");
        PaymentLoadActivity detail = openDetail(R.id.dashboard_payment_btn, "78", "$15.00");
        // Menu item 2 voids the payment; the screen must show the voided status and the server row
        // must have void "1".
        detail.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(Screens.waitFor(() -> texts(detail).contains(detail.getString(R.string.text_payment_status_voided)), 10000));
        assertEquals("1", serverPayment("id", String.valueOf(payId)).get("void"));
    }

    @Test
    public void receiptIsSentToTheChosenAddress() {
        storedPayment("79", "16", "P");
        PaymentLoadActivity detail = openDetail(R.id.dashboard_payment_btn, "79", "$16.00");
        // Menu item 1 opens the send options; ticking e-mail, typing an address and pressing item
        // 10 sends the receipt.
        detail.onOptionsItemSelected(new RoboMenuItem(1));
        SendOptionActivity send = open(detail, SendOptionActivity.class);
        ((CheckBox) send.findViewById(R.id.cbEmail)).setChecked(true);
        ((EditText) send.findViewById(R.id.edit_other_email)).setText("paula@mail.example");
        send.onOptionsItemSelected(new RoboMenuItem(10));
        // The send screen's result goes back to the detail, which then sends the receipt; the
        // server's outbox must get a message whose text starts with the address and receipt
        // number.
        giveBack(detail, send);
        assertTrue(Screens.waitFor(() -> account.outbox().stream().anyMatch(m -> m.startsWith("e-mail to paula@mail.example: Receipt #79")), 10000));
    }

    /** Print preview: the stand-in renders the stored payment's receipt (ep with print=1), which opens in a PDF viewer. */
    @Test
    public void receiptPrintPreviewOpensThePdf() throws Exception {
        storedPayment("86", "17", "P");
        PaymentLoadActivity detail = openDetail(R.id.dashboard_payment_btn, "86", "$17.00");
        // Menu item 4 starts the preview; the PDF viewer intent is found by polling started
        // activities.
        detail.onOptionsItemSelected(new RoboMenuItem(4));
        // A one-element array lets the lambda keep the intent it found for the checks after the
        // wait.
        Intent[] viewer = new Intent[1];
        assertTrue(Screens.waitFor(() -> (viewer[0] = Screens.nextStarted(detail, 0)) != null && Intent.ACTION_VIEW.equals(viewer[0].getAction()), 10000));
        assertEquals("application/pdf", viewer[0].getType());
        // The receipt file is read from the external cache directory and must contain this
        // payment's number.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(detail.getExternalCacheDir(), "receipt.pdf").toPath())).contains("Receipt #86"));
    }

    /** With the refund plan flag on, a refund is recorded on the stand-in (rc) and shows in the payment's detail and the refunds list. */
    @Test
    public void refundFromTheDetail() {
        // The refund plan flag is on for this test because signIn set it by the test's name.
        long payId = storedPayment("80", "50", "P");
        PaymentLoadActivity detail = openDetail(R.id.dashboard_payment_btn, "80", "$50.00");
        // Menu item 3 opens a dialog that asks for an amount; 20 of the 50 is refunded.
        detail.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("20");
        confirm();
        // The server must then hold a refund row, trans_t "R", whose ref_id is the original
        // payment's id as a string.
        assertTrue(Screens.waitFor(() -> account.rows("pay").stream().anyMatch(p -> "R".equals(p.get("trans_t")) && String.valueOf(payId).equals(p.get("ref_id"))), 10000));
        assertTrue(Screens.waitFor(() -> texts(detail).contains("$20.00"), 10000));
        // The refund also appears in the refunds list, where it is looked up by number "1", and
        // its detail shows $20.00.
        openDetail(R.id.dashboard_refund_btn, "1", "$20.00");
    }

    @Test
    public void searchByNumberListsTheServersMatches() {
        // A payment numbered 4242 is added to the server only; the search must find it through the
        // server, with amount 12.5 shown as $12.50.
        account.addRow("pay", map("cust", String.valueOf(custId), "date", "02/03/2026", "amt", "12.5", "method", "0", "trans_t", "P",
                "pay_no", "4242", "void", "0", "del", "0", "email_stat", "N"));
        // Menu item 11 opens the search screen; its item 0 runs the search, which opens the list
        // in search mode.
        dashboard.onOptionsItemSelected(new RoboMenuItem(11));
        PaymentSearchActivity search = open(dashboard, PaymentSearchActivity.class);
        ((EditText) search.findViewById(R.id.editPaymentNo)).setText("4242");
        search.onOptionsItemSelected(new RoboMenuItem(0));
        PaymentListActivityNew results = open(search, PaymentListActivityNew.class);
        assertTrue(results.getIntent().getBooleanExtra("arg_search_mode", false));
        assertTrue(Screens.waitFor(() -> texts(results).contains("$12.50"), 10000));
    }

    /** Pay by card: the gateway (spinner position) tokenizes the card, PaymentProgressActivity charges it (cc), the form then records the payment (np),
     * which goes out after the payments list's refresh has already brought the charged payment down. */
    private void chargeAndRecord(String amount, int gateway, String number, String last4) throws Exception {
        // The amount is filled in and an invoice ticked before the card screen opens.
        PaymentAddEditActivity form = newPaymentForm();
        fill(form, amount);
        form.findViewById(R.id.btn_pay_card).performClick();
        PaymentViaCreditCard card = open(form, PaymentViaCreditCard.class);
        ((Spinner) card.findViewById(R.id.spinnerGateway)).setSelection(gateway);
        ((EditText) card.findViewById(R.id.editTextCCNo)).setText(number);
        ((EditText) card.findViewById(R.id.editCCExpiry)).setText("12/39");
        ((EditText) card.findViewById(R.id.editCVV)).setText("123");
        ((CheckBox) card.findViewById(R.id.cbSaveCard)).setChecked(true);
        // Pay Now tokenizes the card through the chosen gateway, then starts
        // PaymentProgressActivity.
        card.findViewById(R.id.btnPayNow).performClick();
        Intent[] next = {null}; // the dashboard's notification-permission request may come first
        // Started activities are read one at a time until the progress screen shows up; any other
        // intent that comes before it is dropped.
        assertTrue(Screens.waitFor(() -> {
            Intent i = Shadows.shadowOf(card).getNextStartedActivity();
            if (i != null && i.getComponent() != null && PaymentProgressActivity.class.getName().equals(i.getComponent().getClassName())) next[0] = i;
            return next[0] != null;
        }, 10000));
        // The progress screen charges the card and must finish within 10 seconds.
        PaymentProgressActivity progress = Robolectric.buildActivity(PaymentProgressActivity.class, next[0]).setup().get();
        assertTrue(Screens.waitFor(progress::isFinishing, 10000));
        // Results go back in reverse order of opening: progress to the card screen, then card to
        // the form, which then records the payment and finishes.
        giveBack(card, progress);
        giveBack(form, card);
        assertTrue(form.isFinishing());
        // The saved card is found by customer and by a description that ends with the card's last
        // four digits.
        android.database.Cursor saved = com.bridenor.android.storage.DatabaseUtil.getDatabaseInstance().rawQuery(
                "SELECT SC_ID FROM Saved_Cards WHERE SC_Customer_ID = ? AND SC_Desc LIKE ?", new String[]{String.valueOf(custId), "%" + last4});
        assertTrue(saved.moveToFirst()); // kept under the card_id the stand-in gave it
        saved.close();
        // By this point the charge has already made the server row, so the list can show its
        // number before sendQueue sends the recorded payment.
        openList(R.id.dashboard_payment_btn, String.valueOf(serverPayment("cc_no", "XXXX" + last4).get("pay_no"))); // before the queue went out
        sendQueue();
        Map<String, Object> pay = serverPayment("cc_no", "XXXX" + last4);
        assertNotNull(account.rows("pay").toString(), pay);
        assertEquals(Double.parseDouble(amount), Double.parseDouble(String.valueOf(pay.get("amt"))), 0.001);
        // Exactly one server row has this masked card number, so recording the payment after the
        // charge did not add a second payment.
        assertEquals(1, account.rows("pay").stream().filter(p -> ("XXXX" + last4).equals(p.get("cc_no"))).count());
        // the np swapped the local id although the list's refresh had already stored the charged payment under the server id
        android.database.Cursor local = com.bridenor.android.storage.DatabaseUtil.getDatabaseInstance().rawQuery(
                "SELECT PAYH_Payment_ID FROM Payment_Header WHERE PAYH_CC_No = ?", new String[]{"XXXX" + last4});
        // Exactly one local row must have the masked number, and its id must equal the server's
        // id.
        assertTrue(local.getCount() == 1 && local.moveToFirst() && String.valueOf(pay.get("id")).equals(local.getString(0)));
        local.close();
        // The account's error reports must be empty; the failure message lists them.
        assertEquals(account.errorReports().toString(), 0, account.errorReports().size());
    }

    /** NMI: tc, the card posted to post_url, the token from the redirect. */
    @Test
    public void cardPaymentThroughNmi() throws Exception {
        // Gateway at spinner position 1 with a card ending 1111.
        chargeAndRecord("30", 1, "4111111111111111", "1111");
    }

    /** Stripe: the served SDK's token call, its API base pointed at the stand-in. */
    @Test
    public void cardPaymentThroughStripe() throws Exception {
        // Points the Stripe SDK at the local server, so its token call reaches BackendServer;
        // gateway at position 2 with a card ending 4444.
        com.stripe.Stripe.overrideApiBase("http://127.0.0.1:" + server.port());
        chargeAndRecord("35", 2, "5555555555554444", "4444");
    }

    @Test
    public void cardNumberFailingItsCheckShowsTheMessage() {
        // Opens the card screen as the card tests do, but checks the field checks while typing,
        // with no Pay Now.
        PaymentAddEditActivity form = newPaymentForm();
        fill(form, "5");
        form.findViewById(R.id.btn_pay_card).performClick();
        PaymentViaCreditCard card = open(form, PaymentViaCreditCard.class);
        EditText number = card.findViewById(R.id.editTextCCNo);
        // Differs from the NMI test's number only in its last digit; the error appears on setText,
        // with no button pressed.
        number.setText("4111111111111112");
        assertEquals("Invalid card number", String.valueOf(number.getError()));
        EditText expiry = card.findViewById(R.id.editCCExpiry);
        // Typing "1" and then "1/" must leave the expiry as "1/", so the field's formatting does
        // not add or remove characters at this point.
        expiry.setText("1");
        expiry.setText("1/");
        assertEquals("1/", expiry.getText().toString());
    }

    /** Card scan: with the camera allowed the scanner opens; the stand-in (no camera) answers "manual input" and the form stays for typing. */
    @Test
    public void cardScanFallsBackToManualInput() {
        // Skips the wait for the invoice list; the scan test only needs an amount and a method.
        PaymentAddEditActivity form = openPaymentForm();
        ((EditText) form.findViewById(R.id.edit_amount)).setText("5");
        ((Spinner) form.findViewById(R.id.spin_method)).setSelection(1);
        form.findViewById(R.id.btn_pay_card).performClick();
        PaymentViaCreditCard card = open(form, PaymentViaCreditCard.class);
        // With the camera permission granted, the scan button starts ScanCardActivity.
        Shadows.shadowOf(card.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        card.findViewById(R.id.btnScan).performClick();
        lens24.intent.ScanCardActivity scan = open(card, lens24.intent.ScanCardActivity.class);
        // The scanner's result goes back to the card screen, which must stay open with an empty
        // card number.
        giveBack(card, scan);
        assertTrue(!card.isFinishing());
        assertEquals("", ((EditText) card.findViewById(R.id.editTextCCNo)).getText().toString());
    }

    @Test
    public void refundsStayBehindTheirPlanFlag() {
        // signIn turned the refund flag off for this test, so the refunds button must start
        // UpgradeActivity.
        dashboard.findViewById(R.id.dashboard_refund_btn).performClick();
        assertEquals(UpgradeActivity.class.getName(), Screens.nextStarted(dashboard, 5000).getComponent().getClassName());
    }
}
