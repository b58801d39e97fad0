package com.bridenor.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bridenor.android.activities.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.helpapi.HelpApiServer;
import stubs.server.BackendServer;

/**
 * The README's start (not part of the test run): starts the backend stand-in on loopback port 8080
 * (-Dport=0 for a free one, without the pages) and the help API stand-in (with its chat server) on 8081,
 * where the strings hs_beacon_api_url and hs_beacon_chat_api_url point, opens the launcher, saves each screen it shows under target/screens/ and prints its texts.
 * -Dserver=host:port uses another backend; -Duser and -Dpassword sign in (on the stand-in the
 * account is created first), so the start goes on to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File screens = new File("target/screens");
    private int shown;

    private Activity show(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Screens.waitFor(() -> false, 300);
        String name = String.format("%02d-%s", ++shown, type.getSimpleName());
        System.out.println("== " + name + " (" + Screens.save(activity, screens, name) + ")");
        System.out.print(Screens.texts(activity.getWindow().getDecorView()));
        return activity;
    }

    @SuppressWarnings("unchecked")
    private Activity follow(Activity from, long timeoutMs) throws Exception {
        Intent next = Screens.nextStarted(from, timeoutMs);
        if (next == null || next.getComponent() == null) return null;
        return show((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server", "");
        String user = System.getProperty("user", ""), password = System.getProperty("password", "");
        BackendServer standIn = null;
        if (server.isEmpty()) {
            standIn = BackendServer.start(Integer.getInteger("port", 8080)); // the app's page addresses point at 8080
            server = "127.0.0.1:" + standIn.port();
            if (!user.isEmpty()) standIn.store().addAccount(user, password, user + "@mail.example", user);
            System.out.println("backend stand-in on " + server);
        }
        HelpApiServer help = HelpApiServer.start(8081);
        help.addChatBeacon(RuntimeEnvironment.getApplication().getString(R.string.beacon_id), "Help");
        System.out.println("help API stand-in on " + help.baseUrl());
        try {
            Activity login = follow(show(StartupActivity.class, new Intent()), 0);
            if (login == null || user.isEmpty()) return;
            ((EditText) login.findViewById(R.id.edit_server)).setText(server);
            ((EditText) login.findViewById(R.id.edit_user_name)).setText(user);
            ((EditText) login.findViewById(R.id.edit_password)).setText(password);
            login.findViewById(R.id.btn_login).performClick();
            follow(login, 15000);
        } finally {
            if (standIn != null) standIn.stop();
            help.stop();
        }
    }
}
