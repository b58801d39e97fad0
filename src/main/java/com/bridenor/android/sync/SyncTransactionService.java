/*
 * Runs server downloads as queued background jobs: each intent names what to sync in
 * ARG_SYNC_WHAT. onHandleWork either refreshes SD directly or calls downloadData for one record
 * type. downloadData skips the request when the stored timestamp already equals the server's
 * latest. Otherwise it asks for changes since that timestamp and hands a 200 reply to onResponse,
 * which saves or deletes local rows and stores the reply's time_s. The per-type timestamp kept by
 * SyncDAO is the state shared across runs, and it changes only when a 200 reply reaches
 * onResponse.
 */
package com.bridenor.android.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.InvoiceDAO;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.Constants.DB.SyntData;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTransactionService extends JobIntentService {
    private static final String TAG = "SyncTransactionService";

    /**
     * onResponse compares these with requestType.ordinal(), so each value must equal the position
     * of the matching constant in SyntData.RecordType. Ordinals 5 and 6 have no case and their
     * replies are ignored.
     */
    private static final int ACTION_RESTORE_INVOICE = 0;
    private static final int ACTION_RESTORE_PAYMENT = 1;
    private static final int ACTION_SYNC_ITEM = 2;
    private static final int ACTION_SYNC_ITEM_PRICE = 3;
    private static final int ACTION_SYNC_CUSTOMER = 4;
    private static final int ACTION_DELETED_OBJECT = 7;

    public static final String ARG_SYNC_WHAT = "arg_sync_what";
    public static final String ARG_SERVER_LATEST = "arg_server_latest";

    /**
     * When the stored timestamp is exactly this string, downloadData sends fullSync "1".
     */
    private static final String fullSyncDate = "1981-01-01 00:00:00";

    public static void enqueueWork(Context context, Intent work) {
        // All work sent through this method shares job ID 10003, so these intents are handled by
        // one queue, one at a time; QueueDispatcher has its own ID, as a shared one would replace
        // its pending job.
        enqueueWork(context, SyncTransactionService.class, 10003, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent == null) {
            return;
        }
        String syncWhat = intent.getStringExtra(ARG_SYNC_WHAT);
        String serverLatest = intent.getStringExtra(ARG_SERVER_LATEST);
        // A missing extra, or a value matching no case, ends the job without doing anything.
        if (syncWhat == null)
            return;
        switch (syncWhat) {
            case "SYNC_SD":
                String currentVersion = CommonUtils.getCurrentVersion(SyncTransactionService.this);
                // Only whether serverLatest is present matters here; its value is not sent with
                // the SD request.
                boolean todayOnlySd = !TextUtils.isEmpty(serverLatest);
                Response response = StreetInvoiceAPI.makeSDRequest(todayOnlySd, currentVersion);
                // Non-200 replies are dropped and save failures are only printed; the job ends
                // either way.
                if (response.getCode() == 200) {
                    try {
                        SyncDAO.saveSD(response.getData());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case "SYNC_PAY":
                // serverLatest is passed on so downloadData can skip the request when the local
                // timestamp already matches it.
                downloadData(SyntData.RecordType.PAYMENT, serverLatest);
                break;
            case "SYNC_INV":
                downloadData(SyntData.RecordType.INVOICE, serverLatest);
                break;
            case "SYNC_CUST":
                downloadData(SyntData.RecordType.CUSTOMER, serverLatest);
                break;
            case "SYNC_ITEM":
                downloadData(SyntData.RecordType.ITEM, serverLatest);
                break;
            case "SYNC_I_PRICE":
                downloadData(SyntData.RecordType.ITEM_PRICE, serverLatest);
                break;
            case "SYNC_DELETE":
                //Sync deleted objects
                downloadData(SyntData.RecordType.DELETED_OBJECT, serverLatest);
                break;
            default:
                break;
        }
    }

    /**
     * typeCode is the RecordType ordinal passed by downloadData. Each case reads its own array
     * key. Invoices and payments delete rows whose del is "1" by their id and save the rest. The
     * other types hand the whole array to SyncDAO between initSync and finishSync.
     */
    public void onResponse(JSONObject response, int typeCode) {
        switch (typeCode) {
            case ACTION_RESTORE_INVOICE:
                JSONArray invoices = response.optJSONArray("inv_h");
                // A missing or empty inv_h array still reaches the timestamp update, so the
                // invoice timestamp moves forward even when nothing was saved.
                if (invoices != null && invoices.length() > 0) {
                    JSONObject inv;
                    for (int i = 0; i < invoices.length(); i++) {
                        inv = invoices.optJSONObject(i);
                        if (inv != null) {
                            // optString gives "" when del is absent, so only an explicit "1"
                            // deletes and every other entry is saved.
                            if (inv.optString("del").equals("1")) {
                                CommonsDAO.delete("Invoice_Header", "INVH_Invoice_ID", inv.optString("id"));
                            } else {
                                InvoiceDAO.saveInvoiceHeader(inv);
                            }
                        }
                    }
                }
                // An absent time_s keeps the previous timestamp, so the next run asks again from
                // the same point.
                String lastTimeStamp = response.optString("time_s");
                if (!TextUtils.isEmpty(lastTimeStamp)) {
                    SyncDAO.setLastTimeStamp(SyntData.RecordType.INVOICE, lastTimeStamp);
                }
                break;
            case ACTION_RESTORE_PAYMENT:
                JSONArray payments = response.optJSONArray("payh");
                if (payments != null && payments.length() > 0) {
                    JSONObject pay;
                    for (int i = 0; i < payments.length(); i++) {
                        pay = payments.optJSONObject(i);
                        if (pay != null) {
                            if (pay.optString("del").equals("1")) {
                                CommonsDAO.delete("Payment_Header", "PAYH_Payment_ID", pay.optString("id"));
                            } else {
                                PaymentDAO.savePaymentDetail(pay);
                            }
                        }
                    }
                }
                String lastTimePayment = response.optString("time_s");
                if (!TextUtils.isEmpty(lastTimePayment)) {
                    SyncDAO.setLastTimeStamp(SyntData.RecordType.PAYMENT, lastTimePayment);
                }
                break;
            case ACTION_SYNC_ITEM:
                JSONArray items = response.optJSONArray("item");
                if (items != null && items.length() > 0) {
                    // If saving the batch throws, the exception is logged and the timestamp
                    // below is not advanced.
                    try {
                        SyncDAO.initSync();
                        SyncDAO.saveItemData(items);
                        SyncDAO.finishSync();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // break leaves the switch before the timestamp update, so the same range
                        // is downloaded again next time.
                        break;
                    }
                }
                // Also reached when item is missing or empty, moving the timestamp forward without
                // saving anything.
                String lastItemSyncTime = response.optString("time_s");
                if (!TextUtils.isEmpty(lastItemSyncTime)) {
                    SyncDAO.setLastTimeStamp(SyntData.RecordType.ITEM, lastItemSyncTime);
                }
                break;
            case ACTION_SYNC_ITEM_PRICE:
                JSONArray prices = response.optJSONArray("item_price");
                if (prices != null && prices.length() > 0) {
                    try {
                        SyncDAO.initSync();
                        SyncDAO.saveItemPrice(prices);
                        SyncDAO.finishSync();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                String lastItemPriceSyncTime = response.optString("time_s");
                if (!TextUtils.isEmpty(lastItemPriceSyncTime)) {
                    SyncDAO.setLastTimeStamp(SyntData.RecordType.ITEM_PRICE, lastItemPriceSyncTime);
                }
                break;
            case ACTION_SYNC_CUSTOMER:
                JSONArray customers = response.optJSONArray("customer");
                // Unlike items and prices, customers and deleted objects set the timestamp inside
                // the try, so an empty array or a failed save leaves it unchanged.
                if (customers != null && customers.length() > 0) {
                    try {
                        SyncDAO.initSync();
                        SyncDAO.saveCustomerData(customers);
                        SyncDAO.finishSync();
                        String lastCustomerSyncTime = response.optString("time_s");
                        if (!TextUtils.isEmpty(lastCustomerSyncTime)) {
                            SyncDAO.setLastTimeStamp(SyntData.RecordType.CUSTOMER, lastCustomerSyncTime);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case ACTION_DELETED_OBJECT:
                JSONArray deletedObjects = response.optJSONArray("delete");
                if (deletedObjects != null && deletedObjects.length() > 0) {
                    try {
                        SyncDAO.initSync();
                        SyncDAO.deleteObjects(deletedObjects);
                        SyncDAO.finishSync();
                        String lastDeleteSyncTime = response.optString("time_s");
                        if (!TextUtils.isEmpty(lastDeleteSyncTime)) {
                            SyncDAO.setLastTimeStamp(SyntData.RecordType.DELETED_OBJECT, lastDeleteSyncTime);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Maps the record type to a request code and a full-sync flag, posts them with the stored
     * timestamp, and passes a 200 reply to onResponse. Any exception is logged, and the timestamp
     * stays as it was.
     */
    private void downloadData (SyntData.RecordType requestType, String serverLatest) {
        String lastTimeStamp = SyncDAO.getLastTimeStamp(requestType);
        //If the local timestamp is the same as the server's latest, then don't run a sync
        if (TextUtils.isEmpty(lastTimeStamp) || !lastTimeStamp.equals(serverLatest)) {
            try {
                String reqStr = null;
                if(requestType == SyntData.RecordType.INVOICE){
                    reqStr = "yi";
                } else if(requestType == SyntData.RecordType.PAYMENT){
                    reqStr = "yp";
                } else if(requestType == SyntData.RecordType.CUSTOMER){
                    reqStr = "yc";
                } else if(requestType == SyntData.RecordType.ITEM){
                    reqStr = "yt";
                } else if(requestType == SyntData.RecordType.ITEM_PRICE){
                    reqStr = "yr";
                } else if(requestType == SyntData.RecordType.DELETED_OBJECT){
                    reqStr = "yd";
                }

                String fullSync = "0";
                // Any other stored value, including empty, sends "0".
                if (fullSyncDate.equals(lastTimeStamp)) {
                    fullSync = "1";
                }
                Log.d(TAG, "Request Type: " + requestType.ordinal());
                Log.d(TAG, "Request: " + reqStr);

                Response response = StreetInvoiceAPI.syncData(reqStr, fullSync, lastTimeStamp);
                if (response.getCode() == 200) {
                    // Because the ordinal selects the case in onResponse, reordering RecordType
                    // would send replies to the wrong case.
                    onResponse(response.getData(), requestType.ordinal());
                }

            } catch(Exception ex){
                // Nothing is retried within this job; the next enqueued intent starts over from
                // the stored timestamp.
                Log.e(TAG, "" + ex);
            }
        }
    }

}
