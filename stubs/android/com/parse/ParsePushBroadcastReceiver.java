// Stand-in for the Parse Android SDK's ParsePushBroadcastReceiver: routes the push intents that
// Android delivers to the receive / open / dismiss hooks, and gives the notification channel and icon.
package com.parse;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
    public static final String ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN";
    public static final String ACTION_PUSH_DELETE = "com.parse.push.intent.DELETE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PUSH_RECEIVE.equals(action)) onPushReceive(context, intent);
        else if (ACTION_PUSH_OPEN.equals(action)) onPushOpen(context, intent);
        else if (ACTION_PUSH_DELETE.equals(action)) onPushDismiss(context, intent);
    }

    /**
     * Empty in this stub, unlike Parse, whose default builds and shows a notification from the
     * push data.
     */
    protected void onPushReceive(Context context, Intent intent) {
    }

    /**
     * Empty in this stub, unlike Parse, whose default starts the app's launcher activity.
     */
    protected void onPushOpen(Context context, Intent intent) {
    }

    protected void onPushDismiss(Context context, Intent intent) {
    }

    protected NotificationChannel getNotificationChannel(Context context, Intent intent) {
        return new NotificationChannel("parse_push", "Push notifications", NotificationManager.IMPORTANCE_DEFAULT);
    }

    protected void createNotificationChannel(Context context, NotificationChannel channel) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    protected int getSmallIconId(Context context, Intent intent) {
        return context.getApplicationInfo().icon;
    }
}
