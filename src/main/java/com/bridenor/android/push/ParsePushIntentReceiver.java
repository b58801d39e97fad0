/*
 * Handles Parse push traffic. registerAPID reports this device's installation ID to the
 * StreetInvoice backend, and the receiver callbacks react to incoming and opened pushes.
 * onPushReceive parses the JSON payload and acts on at most one command key: it queues a sync job,
 * deletes a queue record or stores a notification entry. When there is alert text, or an
 * OPEN_INV/OPEN_PAY default applies, it posts its own notification that opens DashboardActivity.
 */
package com.bridenor.android.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bridenor.android.R;
import com.bridenor.android.activities.DashboardActivity;
import com.bridenor.android.dao.NotificationsDAO;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.sync.SyncTransactionService;
import com.parse.ManifestInfo;
import com.parse.ParseInstallation;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import timber.log.Timber;

public class ParsePushIntentReceiver extends ParsePushBroadcastReceiver {

    private static final String EXTRA_ALERT = "alert";
    private static final String logTag = "ParsePush";
    private static final String EXTRA_DATA = "com.parse.Data";

    /**
     * Makes a blocking network call, so it must run off the main thread;
     * MyFirebaseMessagingService.onNewToken runs it on the network executor. Only a 200 code
     * counts as success and saves the ID under current_apid; any other code just logs the error,
     * and nothing here retries.
     */
    public static void registerAPID() {

        String apid = ParseInstallation.getCurrentInstallation().getInstallationId();

        Response r = StreetInvoiceAPI.registerAPID(apid);
        if (r.getCode() == 200) {
            try {
                SharedPreferenceUtil.putValue("current_apid", apid);
                SharedPreferenceUtil.save();
                //remember the registered APID

                Log.d(logTag, "APID: " + apid);
                Log.d(logTag, "APID sent to StreetInvoice server successfully");

            } catch (Exception e) {
            }
        } else {
            Log.d(logTag, "APID registration FAIL. Will try again later: " + r.getError());
        }
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity; the
        // extra matches the one set in onPushReceive.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClass(context, DashboardActivity.class);
        i.putExtra("arg_show_notification", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

        super.onPushOpen(context, intent);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {

        // super.onPushReceive is never called, so any notification for this push comes only from
        // the code below; a push without extras is ignored.
        Bundle bundle = intent.getExtras();
        JSONObject dataObj = null;

        if (bundle == null) {
            return;
        }
        try {
            // A missing com.parse.Data extra makes requireNonNull throw, and bad JSON throws too;
            // both are caught and leave dataObj null, so no action runs and strMsg stays null,
            // which suppresses the notification.
            dataObj = new JSONObject(Objects.requireNonNull(bundle.getString(EXTRA_DATA)));
        } catch (Exception e) {

        }

        String strMsg = null;
        if (dataObj != null) {
            // optString yields "" rather than null when there is no alert, so strMsg is null only
            // when parsing failed.
            strMsg = dataObj.optString(EXTRA_ALERT);

            //check data, if it is included, then perform the action
            Intent syncInt = new Intent();

            // The checks form one else-if chain, so only the first key present in this order is
            // acted on: a payload with both SYNC_INV and URL only queues the invoice sync. Each
            // sync branch passes the key as arg_sync_what and its value as arg_server_latest.
            if (dataObj.has("SYNC_INV")) {
                String servertime = dataObj.optString("SYNC_INV");

                syncInt.putExtra("arg_sync_what", "SYNC_INV");
                syncInt.putExtra("arg_server_latest", servertime);
                SyncTransactionService.enqueueWork(context, syncInt);
            } else if (dataObj.has("SYNC_PAY")) {
                String servertime = dataObj.optString("SYNC_PAY");
                syncInt.putExtra("arg_sync_what", "SYNC_PAY");
                syncInt.putExtra("arg_server_latest", servertime);
                SyncTransactionService.enqueueWork(context, syncInt);

            } else if (dataObj.has("SYNC_CUST")) {
                String servertime = dataObj.optString("SYNC_CUST");
                syncInt.putExtra("arg_sync_what", "SYNC_CUST");
                syncInt.putExtra("arg_server_latest", servertime);
                SyncTransactionService.enqueueWork(context, syncInt);

            } else if (dataObj.has("SYNC_ITEM")) {
                String servertime = dataObj.optString("SYNC_ITEM");
                syncInt.putExtra("arg_sync_what", "SYNC_ITEM");
                syncInt.putExtra("arg_server_latest", servertime);
                SyncTransactionService.enqueueWork(context, syncInt);

            } else if (dataObj.has("SYNC_I_PRICE")) {
                String servertime = dataObj.optString("SYNC_I_PRICE");
                syncInt.putExtra("arg_sync_what", "SYNC_I_PRICE");
                syncInt.putExtra("arg_server_latest", servertime);
                SyncTransactionService.enqueueWork(context, syncInt);

            } else if (dataObj.has("SYNC_SD")) {
                String servertime = dataObj.optString("SYNC_SD");
                syncInt.putExtra("arg_sync_what", "SYNC_SD");
                // Unlike the other sync keys, an empty SYNC_SD value reaches the service with no
                // arg_server_latest extra.
                if(!TextUtils.isEmpty(servertime)) {
                    syncInt.putExtra("arg_server_latest", servertime);
                }
                SyncTransactionService.enqueueWork(context, syncInt);

            } else if (dataObj.has("DEL_QUE")) {
                String docid = dataObj.optString("DEL_QUE");
                // No notification entry is stored for DEL_QUE, though an alert in the same payload
                // is still shown below.
                QueueDAO.removeData(docid);
                Timber.tag(logTag).d("Record from queue is deleted!");

            } else if (dataObj.has("URL")) {
                String url = dataObj.optString("URL");
                // An empty alert is stored as "", so the URL entry is saved but no notification is
                // posted for it.
                if (TextUtils.isEmpty(strMsg)) strMsg = "";

                NotificationsDAO.addNotitification(strMsg, "URL", url);

            } else if (dataObj.has("OPEN_INV")) {
                String jobnum = dataObj.optString("OPEN_INV");
                // OPEN_INV and OPEN_PAY fall back to a string resource, so these pushes always
                // produce a visible notification.
                if (TextUtils.isEmpty(strMsg)) strMsg = context.getString(R.string.open_job_notification);

                NotificationsDAO.addNotitification(strMsg, "OPEN_INV", jobnum);

            } else if (dataObj.has("OPEN_PAY")) {
                String jobnum = dataObj.optString("OPEN_PAY");
                if (TextUtils.isEmpty(strMsg)) strMsg = context.getString(R.string.open_pay_notification);

                NotificationsDAO.addNotitification(strMsg, "OPEN_PAY", jobnum);

            } else if (dataObj.has("SYNC_DELETE")) {
                String servertime = dataObj.optString("SYNC_DELETE");
                syncInt.putExtra("arg_sync_what", "SYNC_DELETE");
                syncInt.putExtra("arg_server_latest", servertime);
                SyncTransactionService.enqueueWork(context, syncInt);

            } else if(!TextUtils.isEmpty(strMsg)) {
                //default of data handler where there is only alert message
                NotificationsDAO.addNotitification(strMsg, null, null);
            }
        }

        //point the incoming intent at DashboardActivity
        intent.setClass(context, DashboardActivity.class);
        // The retargeted intent is what getNotificationChannel and getSmallIconId receive below.
        intent.putExtra("arg_show_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A push with no alert text, such as a plain sync command, stops here.
        if (!TextUtils.isEmpty(strMsg)) {
            Intent dismissIntent = new Intent(context, DashboardActivity.class);
            dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, updated in place; apps targeting Android 12 and above must state
            // FLAG_IMMUTABLE or FLAG_MUTABLE.
            PendingIntent piDismiss = PendingIntent.getActivity(context, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = "parse_push";

            // Channels exist only from API 26; below that NotificationCompat ignores the
            // "parse_push" id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = getNotificationChannel(context, intent);
                createNotificationChannel(context, channel);
                channelId = channel.getId();
            }

            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(getSmallIconId(context, intent))
                    .setContentTitle(ManifestInfo.getDisplayName(context))
                    .setContentText(strMsg)
                    .setContentIntent(piDismiss)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1, notification);
        }
    }

    private void logPushExtras(Intent intent) {

        if (intent.getExtras() != null) {
            Set<String> keys = intent.getExtras().keySet();
            Log.d(logTag, "Push Notification Extra: [" + intent.getExtras() + "]");
        }

    }
}
