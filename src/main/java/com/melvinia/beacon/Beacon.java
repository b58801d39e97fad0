package com.melvinia.beacon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry of the help SDK for the host app. It keeps the beacon id, the logs flag and the
 * user attributes in the SDK's preferences, under the keys that PrefsBeaconDatastore reads.
 */
public final class Beacon {
    /** The preferences file of the SDK; the datastore is built on the same file. */
    public static final String PREFS_NAME = "com.melvinia.beacon.prefs";
    private static final String KEY_BEACON_ID = "com.melvinia.beacon.BEACON_ID";
    private static final String KEY_CONFIG = "com.melvinia.beacon.CONFIG";
    private static final String KEY_LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED";
    private static final String KEY_USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES";

    private static Context appContext;

    private Beacon() {
    }

    private static SharedPreferences prefs() {
        Context context = appContext;
        if (context == null) {
            // hosts that create no content providers before the Application (tests) have it here,
            // looked up each time: such a host may create a new Application for each test
            try {
                context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Beacon is not initialised", e);
            }
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Adds or replaces one user attribute sent with the help requests. */
    public static void addAttributeWithKey(String key, String value) {
        SharedPreferences prefs = prefs();
        try {
            JSONObject attributes = new JSONObject(prefs.getString(KEY_USER_ATTRIBUTES, "{}"));
            attributes.put(key, value == null ? "" : value);
            prefs.edit().putString(KEY_USER_ATTRIBUTES, attributes.toString()).apply();
        } catch (JSONException e) {
            prefs.edit().remove(KEY_USER_ATTRIBUTES).apply();
        }
    }

    public static class Builder {
        private String beaconId = "";
        private boolean logsEnabled;

        public Builder withBeaconId(String beaconId) {
            this.beaconId = beaconId;
            return this;
        }

        public Builder withLogsEnabled(boolean logsEnabled) {
            this.logsEnabled = logsEnabled;
            return this;
        }

        public Beacon build() {
            SharedPreferences prefs = prefs();
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(KEY_BEACON_ID, beaconId)
                    .putBoolean(KEY_LOGS_ENABLED, logsEnabled);
            // another beacon's cached config is not shown for this one
            if (!beaconId.equals(prefs.getString(KEY_BEACON_ID, ""))) editor.remove(KEY_CONFIG);
            editor.apply();
            return new Beacon();
        }
    }

    /** Created by Android before the Application, so the SDK has its context at build(). */
    public static class InitProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            appContext = getContext().getApplicationContext();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
