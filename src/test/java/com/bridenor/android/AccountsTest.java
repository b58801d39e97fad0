/*
 * Drives the account screens against a local BackendServer: the e-mail sign-up wizard and its
 * checks, sign-up from a device account, logout, and wiping local data from settings. One server
 * serves the whole class. Before each test, openSignIn opens a fresh sign-in screen whose server
 * field points at that server. The helpers assert the class of each screen an activity starts
 * before building it, and poll for dialogs, list contents and finishing activities. Activity
 * results are handed back by hand with receiveResult, because Robolectric does not deliver them
 * between activities itself.
 */
package com.bridenor.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.OnTrackLoginActivity;
import com.bridenor.android.activities.SettingsActivity;
import com.bridenor.android.activities.SignUpViaSocialActivity;
import com.bridenor.android.activities.SignupWizardActivity;
import com.bridenor.android.activities.StartupActivity;
import com.bridenor.android.dao.User;
import com.bridenor.android.storage.DatabaseUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Accounts: sign up by e-mail and with Google, log out, wipe local data, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Shared by every test of the class. It is started on port 0, so it takes any free port, which
     * openSignIn reads back through port().
     */
    private static BackendServer server;
    /**
     * Only ever incremented, so each openSettings call registers a new name: user1, then user2,
     * and so on. The wipe test reads the current value to sign in again as the user it just
     * created.
     */
    private static int users;
    /**
     * Replaced before each test by openSignIn, and again inside the wipe test after the first
     * sign-in screen is left behind.
     */
    private OnTrackLoginActivity login;
    /**
     * The intent of the screen most recently opened for a result. receiveResult is given this same
     * intent so the result reaches the request that asked for it.
     */
    private Intent started;
    /**
     * Set by openSettings and used by backToDashboard to hand the settings result back.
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
    public void openSignIn() {
        // A zero wait means StartupActivity must already have started its next screen during
        // setup, and that screen must be the sign-in screen.
        Intent next = Screens.nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get(), 0);
        assertEquals(OnTrackLoginActivity.class.getName(), next.getComponent().getClassName());
        login = Robolectric.buildActivity(OnTrackLoginActivity.class, next).setup().get();
        // Every sign-in and sign-up that starts from this screen reaches the local server through
        // this address.
        text(login, R.id.edit_server, "127.0.0.1:" + server.port());
    }

    // ------------------------------------------------------------------ helpers

    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails unless the intent exists and names the expected activity, then builds that
        // activity through create, start and resume.
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The alert shown last: its message text, after waiting for it to show up. */
    private static String dialogText(String contains) {
        // Polls for up to 10 s until the latest dialog is showing and its text contains the
        // phrase. If the phrase never appears, the assertion message names it.
        assertTrue("no dialog with " + contains, Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(contains), 10000));
        // Returns the dialog's whole text, so callers can check more than the phrase they waited
        // for.
        return Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void pressDialogButton() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The positive button is looked up through whichever AlertDialog class the dialog belongs
        // to, androidx or framework. A dialog of any other type fails with a ClassCastException.
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE);
        b.performClick();
        // The condition is never true, so this call acts only as a 100 ms pause, giving the
        // click's follow-up work time to run.
        Screens.waitFor(() -> false, 100);
    }

    /** Picks the first industry the stand-in serves (once the cached list is on the spinner). */
    private static void pickIndustry(Activity a, int id) {
        Spinner spinner = a.findViewById(id);
        // Waits up to 10 s for more than two entries, then selects position 1, leaving position 0
        // unpicked.
        assertTrue(Screens.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 2, 10000));
        spinner.setSelection(1);
        Screens.waitFor(() -> false, 50);
    }

    /** Types an e-mail on the wizard's second page and leaves the field, which checks it with ve. */
    private static void typeEmail(SignupWizardActivity w, String email) {
        EditText field = w.findViewById(R.id.editSignupEmail);
        // The e-mail check runs when the field loses focus, so the field is focused before its
        // text is set. Focus then moves to the confirm field.
        field.requestFocus();
        field.setText(email);
        text(w, R.id.editSignupEmailConfirm, email);
        w.findViewById(R.id.editSignupEmailConfirm).requestFocus();
        View progress = w.findViewById(R.id.verifyEmailProgress);
        // Later steps read the check's outcome, so the helper waits up to 10 s for the progress
        // view to become GONE.
        assertTrue(Screens.waitFor(() -> progress.getVisibility() == View.GONE, 10000));
    }

    private SignupWizardActivity openWizard(String first, String last, String company) {
        // The sign-up button opens the wizard for a result. started keeps the wizard's intent so
        // the sign-up test can hand its result back to the sign-in screen.
        login.findViewById(R.id.btn_signup).performClick();
        started = Screens.nextStarted(login, 10000);
        SignupWizardActivity w = open(SignupWizardActivity.class, started);
        text(w, R.id.editFirstName, first);
        text(w, R.id.editLastName, last);
        text(w, R.id.editCompany, company);
        // One Continue leaves the names page when the names are valid. With an empty first name,
        // the wizard stays on page 0.
        next(w);
        return w;
    }

    /**
     * Returns the pager's current page: 0 for names, 1 for e-mail and password, 2 for industry, as
     * the tests use them. Getting back the same index after a click means the page refused to
     * advance.
     */
    private static int next(SignupWizardActivity w) {
        w.findViewById(R.id.btnContinue).performClick();
        Screens.waitFor(() -> false, 50);
        return ((androidx.viewpager.widget.ViewPager) w.findViewById(R.id.pColleague)).getCurrentItem();
    }

    /** Signs in as a fresh stand-in user and opens settings from the dashboard. */
    private SettingsActivity openSettings() {
        // Pre-increment makes the first name user1. The password secret matches what signIn types.
        String user = "user" + (++users);
        server.store().addAccount(user, "secret", user + "@mail.example", "Co " + user);
        signIn(user);
        // After signIn, the sign-in screen starts the dashboard, allowing up to 10 s for the
        // server round trip.
        dashboard = open(DashboardActivity.class, Screens.nextStarted(login, 10000));
        dashboard.findViewById(R.id.dashboard_setting_btn).performClick();
        // The settings screen is opened for a result. Its intent is kept so backToDashboard can
        // return that result.
        started = Screens.nextStarted(dashboard, 0);
        return open(SettingsActivity.class, started);
    }

    private void signIn(String user) {
        // The account field is left empty; only the user name and password are filled in.
        text(login, R.id.edit_account, "");
        text(login, R.id.edit_user_name, user);
        text(login, R.id.edit_password, "secret");
        login.findViewById(R.id.btn_login).performClick();
    }

    private static void tapRow(SettingsActivity settings, int title) {
        ListView list = settings.findViewById(R.id.listView);
        // Each row view is built with getView and no recycled view, only to read its text. The
        // first row containing the title is clicked through performItemClick, so the list's own
        // click listener runs.
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            View row = list.getAdapter().getView(k, null, list);
            if (Screens.texts(row).contains(settings.getString(title))) {
                list.performItemClick(row, k, list.getAdapter().getItemId(k));
                return;
            }
        }
        // Reached only when no row shows the title string.
        throw new AssertionError("no row " + settings.getString(title));
    }

    /** Hands the settings result to the dashboard that opened it; returns what the dashboard starts next. */
    private Intent backToDashboard(SettingsActivity settings) {
        // Settings must finish by itself within 5 s. Its result code then goes to the dashboard
        // with no data intent, and whatever the dashboard starts next within 5 s is returned.
        assertTrue(Screens.waitFor(settings::isFinishing, 5000));
        Shadows.shadowOf(dashboard).receiveResult(started, Shadows.shadowOf(settings).getResultCode(), null);
        return Screens.nextStarted(dashboard, 5000);
    }

    private static long rows(String table) {
        // COUNT(*) always yields exactly one row, so moveToFirst lands on the count. Any failure,
        // such as a missing table, is rethrown as an AssertionError.
        try (Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher shown after a logout or wipe leads to the sign-in screen. */
    private static void launcherShowsSignIn(Intent startup) {
        Activity launcher = open(StartupActivity.class, startup);
        // StartupActivity decides at setup where to go; with no signed-in user, it must go
        // straight to the sign-in screen.
        assertEquals(OnTrackLoginActivity.class.getName(), Screens.nextStarted(launcher, 0).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ sign up by e-mail

    @Test
    public void signUpByEmailCreatesTheAccountAndSignsIn() {
        // openWizard has already moved past page 0 with these names.
        SignupWizardActivity w = openWizard("Dora", "Diaz", "Dora Tiles");
        typeEmail(w, "dora@mail.example");
        text(w, R.id.editSignupPassword, "longsecret");
        // Page 2 means the e-mail check and the 10-character password were both accepted.
        assertEquals(2, next(w));
        pickIndustry(w, R.id.spinnerIndustry);
        text(w, R.id.editReferredBy, "a friend");
        next(w);
        // The last Continue on the industry page shows a confirmation dialog with the wizard
        // message. Its positive button ends the wizard.
        dialogText(w.getString(R.string.wizard_msg));
        pressDialogButton();
        // The wizard finishes only after the server created the account, which the next line looks
        // up by e-mail.
        assertTrue(Screens.waitFor(w::isFinishing, 5000));
        Store.Account created = server.store().accountByEmail("dora@mail.example");
        assertNotNull(created);
        Intent result = Shadows.shadowOf(w).getResultIntent();
        // The wizard returns the e-mail as the new user name, and the sign-in screen uses it to
        // sign in.
        assertEquals("dora@mail.example", result.getStringExtra(SignupWizardActivity.NEW_USER_NAME));
        // the sign-in screen signs in with what the wizard returned
        Shadows.shadowOf(login).receiveResult(started, Activity.RESULT_OK, result);
        Intent dashboard = Screens.nextStarted(login, 10000);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The signed-in user's db version must equal the number the server assigned this account,
        // which shows the session belongs to the new account.
        assertEquals(String.valueOf(created.db()), User.getInstance().getDbVer());
    }

    @Test
    public void aRegisteredEmailIsReportedAndItsDetailsCanBeSent() {
        // The address is registered before the wizard opens, so the e-mail check finds it taken.
        server.store().addAccount("eve", "secret", "eve@mail.example", "Eve Co");
        SignupWizardActivity w = openWizard("Eve", "Evans", "Eve Two");
        typeEmail(w, "eve@mail.example");
        dialogText("eve@mail.example is already registered");
        EditText email = w.findViewById(R.id.editSignupEmail);
        // Besides the dialog, the e-mail field carries the email_in_use_msg error.
        assertEquals(w.getString(R.string.email_in_use_msg), String.valueOf(email.getError()));
        text(w, R.id.editSignupPassword, "longsecret");
        // Still page 1: a registered address keeps the wizard on the e-mail page even with a valid
        // password.
        assertEquals(1, next(w));
        pressDialogButton(); // send the account details to the address
        dialogText("The account details were sent to eve@mail.example");
        // The server records a message in the account's outbox, and its first entry must name the
        // user eve.
        assertTrue(server.store().accountByEmail("eve@mail.example").outbox().get(0).contains("user name eve"));
    }

    @Test
    public void theWizardRefusesAnEmptyNameABadEmailAShortPasswordAndNoIndustry() {
        SignupWizardActivity w = openWizard("", "Fox", "Fox Co");
        EditText first = w.findViewById(R.id.editFirstName);
        // An empty first name marks that field as required and keeps the wizard on page 0.
        assertEquals(w.getString(R.string.err_required), String.valueOf(first.getError()));
        first.setText("Fay");
        assertEquals(1, next(w));
        typeEmail(w, "fay.mail.example");
        // An address without an @ gets the invalid-e-mail error, and the second typeEmail call
        // retypes it correctly.
        assertEquals(w.getString(R.string.err_invalid_email), String.valueOf(((EditText) w.findViewById(R.id.editSignupEmail)).getError()));
        typeEmail(w, "fay@mail.example");
        text(w, R.id.editSignupPassword, "secret7");
        // secret7 has 7 characters, one short of the 8 the message asks for, so next() stays on
        // page 1.
        assertEquals(1, next(w));
        assertEquals("Use at least 8 characters", String.valueOf(((EditText) w.findViewById(R.id.editSignupPassword)).getError()));
        text(w, R.id.editSignupPassword, "longsecret");
        assertEquals(2, next(w));
        // With no industry picked, Continue shows a toast instead of finishing. The server then
        // holds no account for the address.
        next(w);
        assertEquals(w.getString(R.string.error_select_industry), ShadowToast.getTextOfLatestToast());
        assertNull(server.store().accountByEmail("fay@mail.example"));
    }

    @Test
    public void anEmailTakenBeforeTheAccountIsCreatedShowsTheServersRefusal() {
        SignupWizardActivity w = openWizard("Gil", "Gray", "Gil Co");
        typeEmail(w, "gil@mail.example");
        text(w, R.id.editSignupPassword, "longsecret");
        assertEquals(2, next(w));
        pickIndustry(w, R.id.spinnerIndustry);
        // The address is taken on the server only after the e-mail check has passed. So the
        // refusal can come only from the final sign-up request, and the wizard must stay open.
        server.store().addAccount("gil", "other", "gil@mail.example", "Gil Elsewhere");
        next(w);
        dialogText("Sign Up was not successful. An account already uses gil@mail.example");
        assertFalse(w.isFinishing());
    }

    // ------------------------------------------------------------------ sign up with Google

    @Test
    public void signUpWithGoogleCreatesTheAccountAndSignsIn() {
        // Registers a device account of type com.google on the shadow AccountManager. The account
        // the server creates later carries this address.
        Shadows.shadowOf(AccountManager.get(login)).addAccount(new Account("hal@mail.example", "com.google"));
        login.findViewById(R.id.btn_google).performClick();
        started = Screens.nextStarted(login, 10000);
        SignUpViaSocialActivity social = open(SignUpViaSocialActivity.class, started);
        social.findViewById(R.id.button_done).performClick();
        EditText company = social.findViewById(R.id.edit_company);
        // Done with an empty company marks that field as mandatory. Phone and industry are filled
        // only after this check.
        assertEquals(social.getString(R.string.error_msg_mandatory), String.valueOf(company.getError()));
        company.setText("Hal Hauling");
        text(social, R.id.edit_phone_mobile, "555-0100");
        social.findViewById(R.id.button_done).performClick();
        // With company and phone set but no industry, Done shows this toast instead of finishing.
        assertEquals("Please choose your industry.", ShadowToast.getTextOfLatestToast());
        pickIndustry(social, R.id.spinner_industry);
        social.findViewById(R.id.button_done).performClick();
        assertTrue(Screens.waitFor(social::isFinishing, 10000));
        Store.Account created = server.store().accountByEmail("hal@mail.example");
        // The company typed on this screen becomes the name of the first row in the server's
        // company table for the new account.
        assertEquals("Hal Hauling", created.rows("company").get(0).get("name"));
        // The screen's own result code and intent go back to the sign-in screen, which then signs
        // in and starts the dashboard.
        Shadows.shadowOf(login).receiveResult(started, Shadows.shadowOf(social).getResultCode(), Shadows.shadowOf(social).getResultIntent());
        Intent next = Screens.nextStarted(login, 10000);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(created.db()), User.getInstance().getDbVer());
    }

    // ------------------------------------------------------------------ log out, wipe

    @Test
    public void logOutFromSettingsShowsTheLauncherAgain() {
        SettingsActivity settings = openSettings();
        tapRow(settings, R.string.setting_logout_title);
        // The logout row finishes settings, and the dashboard's reaction to that result is the
        // launcher intent returned here.
        Intent startup = backToDashboard(settings);
        // Logging out clears the user's uid.
        assertNull(User.getInstance().getUid());
        launcherShowsSignIn(startup);
    }

    @Test
    public void cancellingTheWipeKeepsDataAndPushSubscription() throws Exception {
        SettingsActivity settings = openSettings();
        tapRow(settings, R.string.wipe_all_title);
        dialogText(settings.getString(R.string.wipe_all_message));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // ParseInstallation keeps its values in a private fields map, read here by reflection. The
        // push channel set must still hold the subscribe channel after cancelling.
        java.lang.reflect.Field fields = com.parse.ParseInstallation.class.getDeclaredField("fields");
        fields.setAccessible(true);
        Object channels = ((java.util.Map<?, ?>) fields.get(com.parse.ParseInstallation.getCurrentInstallation())).get("channels");
        assertTrue(((java.util.Set<?>) channels).contains(settings.getString(R.string.push_subscribe_channel)));
        // Local data survives: Terms still has rows.
        assertTrue(rows("Terms") > 0);
    }

    @Test
    public void wipingLocalDataEmptiesTheTablesAndTheNextSignInFillsThemAgain() {
        SettingsActivity settings = openSettings();
        // Signing in fills Terms, so the zero count after the wipe shows the wipe emptied the
        // table.
        assertTrue(rows("Terms") > 0);
        tapRow(settings, R.string.wipe_all_title);
        dialogText(settings.getString(R.string.wipe_all_message));
        pressDialogButton();
        Intent startup = backToDashboard(settings);
        assertEquals(0, rows("Terms"));
        assertEquals(0, rows("Customer"));
        assertNull(User.getInstance().getUid());
        launcherShowsSignIn(startup);
        // A new sign-in screen pointed at the server, since the previous one was left behind when
        // the dashboard opened.
        openSignIn();
        // users still holds the number openSettings used, so this signs in again as the account
        // that was wiped.
        signIn("user" + users);
        Intent next = Screens.nextStarted(login, 10000);
        while (next != null && next.getComponent() == null) next = Screens.nextStarted(login, 10000); // past permission requests
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // Signing in again refills Terms from the server.
        assertTrue(rows("Terms") > 0);
    }
}
