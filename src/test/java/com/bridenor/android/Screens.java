package com.bridenor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Helpers for the tests and the start: waiting for the app's threads, reading and saving screens. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper until the condition holds; the app's executors work on real threads. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Takes the next activity start that the given one asked for, waiting up to timeoutMs; or null. */
    public static Intent nextStarted(Activity activity, long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /**
     * Plays Android's part for a JobIntentService whose work the app enqueued (Robolectric's job
     * scheduler keeps the job but never runs it): the service is created and handed the work.
     */
    public static void runWork(Class<? extends androidx.core.app.JobIntentService> type, Intent work) throws Exception {
        androidx.core.app.JobIntentService service = org.robolectric.Robolectric.buildService(type).create().get();
        java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
    }

    /** True when the app has a job pending for the given service. */
    public static boolean hasPendingWork(android.content.Context context, Class<?> service) {
        android.app.job.JobScheduler scheduler = context.getSystemService(android.app.job.JobScheduler.class);
        return scheduler.getAllPendingJobs().stream().anyMatch(j -> j.getService().getClassName().equals(service.getName()));
    }

    /** Posts a JSON body to the backend stand-in's endpoint, as the app or another device does; returns the reply. */
    public static String post(String apiUrl, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(apiUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Signs in through the launcher and the sign-in screen; returns the dashboard's intent. */
    public static Intent signIn(int port, String user, String password) {
        Activity startup = org.robolectric.Robolectric.buildActivity(com.bridenor.android.activities.StartupActivity.class).setup().get();
        Activity login = org.robolectric.Robolectric.buildActivity(com.bridenor.android.activities.OnTrackLoginActivity.class, nextStarted(startup, 0)).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.edit_server)).setText("127.0.0.1:" + port);
        ((android.widget.EditText) login.findViewById(R.id.edit_user_name)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return nextStarted(login, 10000);
    }

    /** Takes the screen the given one started, checks its class and opens it. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = nextStarted(from, 5000);
        org.junit.Assert.assertNotNull("nothing started from " + from, next);
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands the result the child screen set back to the screen that started it. */
    public static void giveBack(Activity parent, Activity child) {
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
    }

    /** All texts the screen shows, one a line. */
    public static String shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** All texts shown in the view tree, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Saves the activity's window as a PNG (needs graphicsMode NATIVE to hold pixels). */
    public static File save(Activity activity, File dir, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
