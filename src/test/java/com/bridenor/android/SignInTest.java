package com.bridenor.android;

import android.content.Intent;
import android.widget.EditText;

import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.activities.OnTrackLoginActivity;
import com.bridenor.android.activities.StartupActivity;
import com.bridenor.android.dao.SystemPreference;
import com.bridenor.android.dao.User;
import com.bridenor.android.util.Constants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;
import stubs.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: launcher, sign-in against the backend stand-in, first sync, dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static BackendServer server;
    /**
     * The one account the tests sign in as; its db() value is what the first sync must leave as
     * the user's database version.
     */
    private static Store.Account account;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks for a free port, so signIn must read the real one back through server.port()
        // when it fills in the server field.
        server = BackendServer.start(0);
        account = server.store().addAccount("ann", "secret", "ann@mail.example", "Ann Supplies");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private OnTrackLoginActivity openSignIn() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The launcher must already have started the login screen during setup; that intent is
        // reused so the login screen gets the same extras.
        Intent next = Screens.nextStarted(startup, 0);
        assertEquals(OnTrackLoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OnTrackLoginActivity.class, next).setup().get();
    }

    private void signIn(OnTrackLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.edit_server)).setText("127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.edit_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        // The click runs the app's own field checks first, so an empty field never reaches the
        // server.
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void signInSyncsTheAccountAndOpensTheDashboard() {
        OnTrackLoginActivity login = openSignIn();
        signIn(login, "ann", "secret");
        // Sign-in and the first sync finish off the test thread, so this waits up to 10 s for the
        // dashboard intent.
        Intent dashboard = Screens.nextStarted(login, 10000);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra(Constants.EXTRA_LOGIN_PASSED, false));
        // The version the app keeps for the user must equal the account's db value written as a
        // string.
        assertEquals(String.valueOf(account.db()), User.getInstance().getDbVer());
        // the first sync stored the account's preferences, home message included
        com.bridenor.android.dao.CommonsDAO.loadSystemPreference();
        // Only the part before the first <link> marker is compared, rendered through Html.fromHtml
        // to match the plain text the dashboard shows.
        String homeMessage = SystemPreference.homeMsg.split("<link>")[0];
        DashboardActivity shown = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        assertTrue(Screens.texts(shown.getWindow().getDecorView()).contains(android.text.Html.fromHtml(homeMessage).toString()));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        OnTrackLoginActivity login = openSignIn();
        signIn(login, "ann", "wrong");
        // The server's error arrives asynchronously, so the test waits up to 10 s for any toast
        // before checking its text.
        assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Invalid login credentials", ShadowToast.getTextOfLatestToast());
        assertNull(Screens.nextStarted(login, 0));
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        OnTrackLoginActivity login = openSignIn();
        signIn(login, "ann", "");
        // Checked without waiting: the refusal toast is shown during the click itself, before any
        // request.
        assertEquals(login.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());
        assertNull(Screens.nextStarted(login, 0));
    }
}
