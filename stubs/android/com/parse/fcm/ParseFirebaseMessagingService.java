// Stand-in for Parse's FCM module com.parse.fcm.ParseFirebaseMessagingService (not served).
package com.parse.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParsePushBroadcastReceiver;

import android.content.Intent;

/**
 * Base of the app's messaging service; the token and the messages pass through to Firebase, and a
 * message's "data" goes on to the app's Parse push receiver as Parse's push router sends it.
 */
public class ParseFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        String data = message.getData().get("data");
        if (data != null) sendBroadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                .putExtra("com.parse.Data", data).setPackage(getPackageName()));
    }
}
