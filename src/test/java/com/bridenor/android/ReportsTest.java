/*
 * Drives the reports screens under Robolectric against one BackendServer that holds two accounts:
 * ann, with the report, chart, export and aging plan flags on, and bob, with none. startServer
 * builds the data through the JSON API: after a login it posts one customer, one invoice of 250
 * that is 45 days past due, and payments of 40 by Cash and 15 by Check. Before each test, signIn
 * goes through startup and login as ann or bob, chosen by the test's name, and opens the
 * dashboard. The tests reach each report through the Reports menu by row index, drive its filters,
 * and read back the CSV or PDF file handed to the viewer, or the chart's toast popup.
 */
package com.bridenor.android;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.OnTrackLoginActivity;
import com.bridenor.android.activities.StartupActivity;
import com.bridenor.android.ui.report.AgingReportActivity;
import com.bridenor.android.ui.report.DatePickerActivity;
import com.bridenor.android.ui.report.PaymentsReportActivity;
import com.bridenor.android.ui.report.ReportsMainActivity;
import com.bridenor.android.ui.report.SalesChartActivity;
import com.bridenor.android.ui.report.SalesReportActivity;
import com.bridenor.android.ui.report.SalesTaxReportActivity;

import org.achartengine.GraphicalView;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import stubs.server.BackendServer;
import stubs.server.Json;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Reports: the menu, the sales and aging charts, the sales, sales tax, payments and aging reports, the date picker. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * The date format the API takes, e.g. 01/15/2026.
     */
    private static final DateTimeFormatter API = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static BackendServer server;
    private static Store.Account account;
    /**
     * The customer id from the "ec" reply, kept as a string to splice into later request bodies.
     */
    private static String custId;
    private DashboardActivity dashboard;
    /**
     * Read in signIn, where a test name starting with "planWithout" signs in as bob.
     */
    @org.junit.Rule
    public final org.junit.rules.TestName test = new org.junit.rules.TestName();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once, so the customer, the invoice and the two payments are shared by every test.
        server = BackendServer.start(0);
        account = server.store().addAccount("ann", "secret", "ann@mail.example", "Ann Supplies");
        server.store().addAccount("bob", "secret", "bob@mail.example", "Bob Basic"); // no plan flags on
        for (String flag : new String[]{"enable_reports", "enable_charts", "enable_reports_exp", "enable_c_aging"}) {
            account.setPlanFlag(flag, true);
        }
        // the stored rows the reports are computed from: one customer, one invoice 45 days past due, two payments
        Map<String, Object> login = post("{\"lo\":{\"u\":\"ann\",\"p\":\"secret\"}}");
        String session = "\"uid\":\"" + login.get("uid") + "\",\"sid\":\"" + login.get("sid") + "\",\"db\":\"" + login.get("db") + "\"";
        // cust_id "0" asks the server to create a customer; the reply gives its id.
        custId = (String) post("{\"ec\":{" + session + ",\"customer\":{\"cust_id\":\"0\",\"f_name\":\"Bob\",\"l_name\":\"Stone\"}}}").get("cust_id");
        // The due date is 45 days before today, which puts the invoice's 250 in the 31-60 aging
        // bucket.
        String today = API.format(LocalDate.now()), due = API.format(LocalDate.now().minusDays(45));
        // The invoice is filed under the account's default company, read from its prefs.
        post("{\"ni\":{" + session + ",\"inv_h\":{\"cust\":\"" + custId + "\",\"date\":\"" + today + "\",\"due_date\":\"" + due
                + "\",\"comp\":\"" + account.prefs().get("def_comp_id") + "\",\"total\":\"250\",\"g_total\":\"250\"}}}");
        // Each payment's method id is looked up by its description among the server's lookup rows;
        // get() throws if that method is missing.
        for (String[] pay : new String[][]{{"40", "Cash"}, {"15", "Check"}}) {
            post("{\"np\":{" + session + ",\"payh\":{\"cust\":\"" + custId + "\",\"date\":\"" + today + "\",\"amt\":\"" + pay[0] + "\",\"method\":\""
                    + account.rows("lookup").stream().filter(l -> pay[1].equals(l.get("desc"))).findFirst().get().get("id") + "\"}}}");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> post(String body) throws Exception {
        // Posts to the API and parses the reply; any "a" other than 200 fails the setup, with the
        // reply as the message.
        Map<String, Object> reply = (Map<String, Object>) Json.parse(Screens.post(server.apiUrl(), body));
        assertEquals(reply.toString(), 200, ((Number) reply.get("a")).intValue());
        return reply;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        // FileProvider keeps the roots of the first test's (since deleted) storage directories
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Startup starts the login screen, which is built from that start's intent.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        OnTrackLoginActivity login = Robolectric.buildActivity(OnTrackLoginActivity.class, Screens.nextStarted(startup, 0)).setup().get();
        ((EditText) login.findViewById(R.id.edit_server)).setText("127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.edit_user_name)).setText(test.getMethodName().startsWith("planWithout") ? "bob" : "ann");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // The login talks to the server, so the dashboard start is waited for up to 10 seconds.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, Screens.nextStarted(login, 10000)).setup().get();
    }

    /** The next activity start, past the dashboard's permission request. */
    private static Intent next(Activity from, long timeoutMs) {
        // Skips intents whose action is the permission request and returns the first other start,
        // or null when none comes within the timeout.
        Intent next;
        do {
            next = Screens.nextStarted(from, timeoutMs);
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /**
     * Fails unless the next start targets type, then builds that activity through its lifecycle.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = next(from, 5000);
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens the dashboard's Reports menu and taps its row. */
    private <T extends Activity> T openReport(int row, Class<T> type) {
        // The menu rows are positional: 0 sales chart, 1 sales report, 2 aging chart, 3 aging
        // report, 4 sales tax, 5 payments.
        dashboard.findViewById(R.id.dashboard_report_btn).performClick();
        ReportsMainActivity menu = open(dashboard, ReportsMainActivity.class);
        Shadows.shadowOf((ListView) menu.findViewById(R.id.list_menu)).performItemClick(row);
        return open(menu, type);
    }

    /** Taps a report button and returns the text of the file the viewer is asked to open. */
    private static String export(Activity report, int button, String format) throws Exception {
        // The viewer intent's type must be "text/csv" for csv and "application/pdf" for anything
        // else; the file is found in the external cache by the last segment of the intent's URI.
        report.findViewById(button).performClick();
        Intent view = next(report, 10000);
        assertNotNull("no viewer opened", view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(format.equals("csv") ? "text/csv" : "application/pdf", view.getType());
        File file = new File(report.getExternalCacheDir(), view.getData().getLastPathSegment());
        // ISO-8859-1 maps every byte to one character, so binary PDF content decodes without loss
        // and text markers can still be searched.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void menuListsTheReports() {
        dashboard.findViewById(R.id.dashboard_report_btn).performClick();
        ReportsMainActivity menu = open(dashboard, ReportsMainActivity.class);
        // Checks that all six report titles appear in the menu's text.
        String texts = Screens.texts(menu.getWindow().getDecorView());
        for (int title : new int[]{R.string.title_sales_dashoard, R.string.title_sales_report, R.string.title_receivables_dashboard,
                R.string.title_receivables_report, R.string.title_sales_tax_report, R.string.title_payments_report}) {
            assertTrue(texts, texts.contains(menu.getString(title)));
        }
    }

    @Test
    public void salesChartDrawsTheStoredSalesAndTellsTheTappedBar() {
        SalesChartActivity chart = openReport(0, SalesChartActivity.class);
        ViewGroup content = chart.findViewById(R.id.report_content);
        assertTrue(Screens.waitFor(() -> content.getChildCount() > 0, 10000));
        GraphicalView graph = (GraphicalView) content.getChildAt(0);
        // The view gets a 480 by 600 layout by hand, which gives the chart a size to place its
        // bars and to hit-test taps.
        graph.layout(0, 0, 480, 600);
        tap(chart, graph, 0.05f); // grouped by year (the first group), the span's one bar: this year's
        View popup = ShadowToast.getLatestToast().getView();
        // Digits and dots are kept, so a value such as "$250.00" compares as "250.00".
        assertEquals("250.00", ((TextView) popup.findViewById(R.id.chart_popup_value1)).getText().toString().replaceAll("[^0-9.]", ""));
    }

    /** Taps the chart at a fraction of its plot's width (between the left and right margins). */
    private static void tap(Activity a, View view, float fraction) {
        // x is the left margin plus fraction times the plot width, that is the view width less
        // both margins; y 300 is the middle of the 600-pixel height.
        int from = a.getResources().getDimensionPixelSize(R.dimen.chart2_marginLeft);
        float x = from + fraction * (view.getWidth() - a.getResources().getDimensionPixelSize(R.dimen.chart2_marginRight) - from);
        // A down at time 0 and an up at 10 ms at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 300, 0));
    }

    @Test
    public void agingChartShowsTheOpenBalanceInItsBucket() {
        SalesChartActivity chart = openReport(2, SalesChartActivity.class);
        ViewGroup content = chart.findViewById(R.id.report_content);
        assertTrue(Screens.waitFor(() -> content.getChildCount() > 0, 10000));
        GraphicalView graph = (GraphicalView) content.getChildAt(0);
        graph.layout(0, 0, 480, 600);
        // 0.15 lands in the middle of the second slot, between 0.1 and 0.2, where the invoice 45
        // days past due falls.
        tap(chart, graph, 0.15f); // the second of ten slots: 31-60
        View popup = ShadowToast.getLatestToast().getView();
        assertEquals("31-60", ((TextView) popup.findViewById(R.id.chart_popup_xLable)).getText().toString());
        assertEquals("250.00", ((TextView) popup.findViewById(R.id.chart_popup_value1)).getText().toString().replaceAll("[^0-9.]", ""));
    }

    @Test
    public void salesReportPdfGroupsTheStoredSalesByCustomer() throws Exception {
        SalesReportActivity report = openReport(1, SalesReportActivity.class);
        // The PDF must start with the "%PDF" header and hold the customer's name and the invoice's
        // 250.00.
        String pdf = export(report, R.id.btnPdf, "pdf");
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("Sales by customer") && pdf.contains("Bob Stone") && pdf.contains("250.00"));
    }

    @Test
    public void salesTaxReportCsvListsTheInvoicesByTax() throws Exception {
        SalesTaxReportActivity report = openReport(4, SalesTaxReportActivity.class);
        // The customer button starts CustomerListActivity, which is built from that intent; the
        // test waits for its rows, picks row 0 and hands its result back to the report.
        report.findViewById(R.id.btnCust).performClick(); // the customer filter: pick Bob from the customer list
        Intent pick = next(report, 5000);
        Activity list = Robolectric.buildActivity(com.bridenor.android.activities.CustomerListActivity.class, pick).setup().get();
        ListView rows = list.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 5000));
        Shadows.shadowOf(rows).performItemClick(0);
        Shadows.shadowOf(report).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(list).getResultIntent());
        // The chosen customer's name replaces the button's label.
        assertEquals("Bob Stone", ((TextView) report.findViewById(R.id.btnCust)).getText().toString());
        String csv = export(report, R.id.btnEmail, "csv");
        // The CSV starts with its header row, and ",1," is the invoice count for the one invoice.
        assertTrue(csv, csv.startsWith("Period,Tax,Rate %,Invoices,Taxable,Tax") && csv.contains(",1,"));
    }

    @Test
    public void paymentsReportCsvTotalsThePaymentsByMethod() throws Exception {
        PaymentsReportActivity report = openReport(5, PaymentsReportActivity.class);
        ((android.widget.CheckBox) report.findViewById(R.id.check_show_details)).setChecked(true);
        ((android.widget.RadioButton) report.findViewById(R.id.radio_group2)).setChecked(true); // by payment method
        View methods = report.findViewById(R.id.spin_payment_method);
        // The methods spinner gets its adapter once the methods load, so it is waited for before
        // it is clicked.
        assertTrue(Screens.waitFor(() -> ((android.widget.Spinner) methods).getAdapter() != null, 5000));
        methods.performClick(); // the methods multi-spinner: check Cash only
        // The multi-select is a framework AlertDialog; row 0 is ticked and confirmed, and the
        // wait's result for the dialog to close is ignored.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Shadows.shadowOf(dialog.getListView()).performItemClick(0);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> !dialog.isShowing(), 1000);
        String csv = export(report, R.id.btn_csv, "csv");
        // Only the 40 Cash payment is counted: one payment, its customer line and the total are
        // all 40.00, and "Check" is absent, so the 15 payment was filtered out.
        assertTrue(csv, csv.contains("Cash,1 payments,,40.00") && csv.contains("Bob Stone,40.00") && csv.contains("Total,,,40.00") && !csv.contains("Check"));
    }

    @Test
    public void agingReportFromACustomerShowsItsOpenInvoices() throws Exception {
        // Opens the customer's detail screen directly by id; its reports menu item opens the
        // Reports menu.
        Intent detail = new Intent(dashboard, com.bridenor.android.activities.CustomerDetailActivity.class).putExtra("cust_id", Long.parseLong(custId));
        Activity customer = Robolectric.buildActivity(com.bridenor.android.activities.CustomerDetailActivity.class, detail).setup().get();
        Shadows.shadowOf(customer).clickMenuItem(com.bridenor.android.activities.CustomerActionContext.ID_REPORTS);
        ReportsMainActivity menu = open(customer, ReportsMainActivity.class);
        Shadows.shadowOf((ListView) menu.findViewById(R.id.list_menu)).performItemClick(3);
        AgingReportActivity report = open(menu, AgingReportActivity.class);
        // Reached from a customer, the aging report comes with that customer already chosen.
        assertEquals("Bob Stone", ((TextView) report.findViewById(R.id.tvCustomer)).getText().toString());
        ((android.widget.CheckBox) report.findViewById(R.id.check_show_details)).setChecked(true);
        String pdf = export(report, R.id.btnPdf, "pdf");
        // With details on, the PDF lists invoice #1001 with its due date and the 250.00 balance.
        assertTrue(pdf, pdf.contains("Bob Stone") && pdf.contains("#1001 due") && pdf.contains("250.00"));
    }

    @Test
    public void datePickerSpanSetsTheReportRange() {
        SalesReportActivity report = openReport(1, SalesReportActivity.class);
        report.findViewById(R.id.btnDateRange).performClick();
        Intent pick = next(report, 5000);
        DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, pick).setup().get();
        // Span row 5 returns at once; the expected start is computed with
        // getStartDateByFixedSpan(6), so in this test row 5 matches span 6.
        Shadows.shadowOf((ListView) picker.findViewById(R.id.list_spans)).performItemClick(5); // this year
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(report).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        // The button shows "start - end"; only the start date is compared.
        String range = com.bridenor.android.util.DateUtils.reportDateFormat.format(DatePickerActivity.getStartDateByFixedSpan(6)) + " - ";
        assertTrue(((TextView) report.findViewById(R.id.btnDateRange)).getText().toString().startsWith(range));
    }

    @Test
    public void datePickerRefusesARangeEndingBeforeItStarts() {
        SalesReportActivity report = openReport(1, SalesReportActivity.class);
        report.findViewById(R.id.btnDateRange).performClick();
        Intent pick = next(report, 5000);
        // The start is now and the end is three days earlier, 86400000 ms per day.
        pick.putExtra(DatePickerActivity.ARG_START_DATE, System.currentTimeMillis()).putExtra(DatePickerActivity.ARG_END_DATE, System.currentTimeMillis() - 86400000L * 3);
        DatePickerActivity picker = Robolectric.buildActivity(DatePickerActivity.class, pick).setup().get();
        // Applying the bad range must show date_picker_range_invalid and leave the picker open.
        picker.findViewById(R.id.btn_apply_range).performClick();
        assertEquals(picker.getString(R.string.date_picker_range_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(!picker.isFinishing());
    }

    @Test
    public void serverRefusalShowsItsText() {
        AgingReportActivity report = openReport(3, AgingReportActivity.class);
        // The account is marked expired only inside try, and finally resets it, so the other tests
        // on this shared account are not affected even when an assertion fails.
        account.setExpired(true);
        try {
            // The export request is refused, and the refusal's text must be shown as a toast.
            report.findViewById(R.id.btnXls).performClick();
            assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
            assertEquals("Your account has expired. Please contact support.", ShadowToast.getTextOfLatestToast());
        } finally {
            account.setExpired(false);
        }
    }

    @Test
    public void planWithoutChartsOpensTheUpgradeScreen() {
        // Signed in as bob, whose plan flags are all off, so tapping the chart row must start
        // UpgradeActivity.
        dashboard.findViewById(R.id.dashboard_report_btn).performClick();
        ReportsMainActivity menu = open(dashboard, ReportsMainActivity.class);
        Shadows.shadowOf((ListView) menu.findViewById(R.id.list_menu)).performItemClick(0);
        // Waits up to 2 seconds; if no start comes, next is null and the assertion fails with a
        // NullPointerException.
        Intent next = next(menu, 2000);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("UpgradeActivity"));
    }
}
