// Stand-in for Firebase's FirebaseInstanceId (a Google device service, not rebuilt here): one push
// token per app and sender, made and kept on the device.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    private final SharedPreferences prefs;

    private FirebaseInstanceId(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app.getApplicationContext().getSharedPreferences("firebase.iid." + app.getName(), Context.MODE_PRIVATE));
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            String token = getToken("", "FCM");
            return Tasks.forResult(() -> token);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        String key = senderId + "/" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // Unlike the real getToken, which obtains the token from Firebase's servers, this
            // makes a random UUID locally and stores it.
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
