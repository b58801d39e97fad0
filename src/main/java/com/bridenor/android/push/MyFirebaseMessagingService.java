package com.bridenor.android.push;

import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.bridenor.android.dao.User;
import com.bridenor.android.util.AppExecutors;
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor;
import com.parse.ParseInstallation;
import com.parse.fcm.ParseFirebaseMessagingService;

import java.io.IOException;

public class MyFirebaseMessagingService extends ParseFirebaseMessagingService {

    @Override
    public void onNewToken(String newToken) {
        // Let the Parse service register the primary token before the secondary one is fetched.
        super.onNewToken(newToken);
        // fetch the token of the secondary Firebase app and hand it to the Parse installation
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // getToken blocks on network I/O, which is why this runs on the networkIO executor
                // rather than the calling thread.
                String tokenB = FirebaseInstanceId.getInstance(FirebaseApp.getInstance("secondary")).getToken("YOUR_FCM_SENDER_ID", "FCM");

                // An empty token would overwrite the installation's device token, so it is
                // skipped.
                if (!TextUtils.isEmpty(tokenB)) {
                    ParseInstallation.getCurrentInstallation().setDeviceToken(tokenB);
                    ParseInstallation.getCurrentInstallation().saveInBackground();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        });

        //this is for StreetInvoice backend, only register it when UID is present
        if (User.getInstance().getUid() != null) {
            // registerAPID makes a blocking network call, so it is also queued on networkIO.
            AppExecutors.getInstance().networkIO().execute(ParsePushIntentReceiver::registerAPID);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // help SDK messages are shown by the SDK; the others go the app's own way
        if (BeaconPushNotificationsProcessor.isBeaconNotification(message.getData())) new BeaconPushNotificationsProcessor().process(this, message.getData());
        else super.onMessageReceived(message);
    }

}
