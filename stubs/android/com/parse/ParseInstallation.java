// Stand-in for the Parse Android SDK's ParseInstallation: a persistent installation id and fields,
// kept on the device; saving has no Parse server to reach here.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseInstallation {
    static Context context;
    private static ParseInstallation current;
    final Map<String, Object> fields = new HashMap<>();
    private final String installationId;

    private ParseInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            SharedPreferences prefs = context.getSharedPreferences("com.parse.installation", Context.MODE_PRIVATE);
            String id = prefs.getString("installationId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("installationId", id).apply();
            }
            current = new ParseInstallation(id);
        }
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public void setDeviceToken(String token) {
        fields.put("deviceToken", token);
    }

    /**
     * Does nothing in this stub, unlike the Parse SDK, where it uploads the installation to the
     * Parse server and returns a Task.
     */
    public void saveInBackground() {
    }
}
