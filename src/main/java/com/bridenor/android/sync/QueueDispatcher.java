/*
 * Runs as a JobIntentService that sends queued requests to the server in turn. For each entry from
 * QueueDAO it posts the request body, checks the JSON reply, and rewrites local ids by method,
 * from the temporary "_bb" ids to the server's ids. It then broadcasts a refresh and removes the
 * entry. The first null reply, non-200 code or exception stops the run with that entry still
 * queued. Failures are sent to the error report API at most once per entry.
 */
package com.bridenor.android.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.http.HttpBlockingPostRequest;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the queued requests to the server one by one and applies the
 * returned ids to the local database.
 */
public class QueueDispatcher extends JobIntentService {

    private final static String TAG_REQ = "Queue Req";
    private final static String TAG_RES = "Queue Res";

    /**
     * Enqueues an empty intent; onHandleWork ignores its contents.
     */
    public static void syncNow(Context context){
        enqueueWork(context, QueueDispatcher.class, JOB_ID, new Intent());
    }
    private static final int JOB_ID = 10002;

    @Override
    protected void onHandleWork(Intent intent) {
        run(getApplicationContext());
    }

    public void run(Context context) {
        // Declared outside the try so the outer catch can report the entry and reply in flight.
        String[] queue = null;
        String result = null;
        HttpBlockingPostRequest client = null;
        try {

            // A null result ends the loop; otherwise [0] is the entry id, used for reporting and
            // removal, and [1] is the request body that is posted.
            queue = QueueDAO.getData();
            client = new HttpBlockingPostRequest();
            while (queue != null) {

                result = client.doPost(queue[1]);

                // A null reply stops the run without removing or reporting the entry.
                if (result == null) break;

                try {

                    JSONObject map = new JSONObject(result);

                    String method = map.optString("method");

                    // optInt gives 0 when "a" is missing, so such a reply counts as an error.
                    int errorCode = map.optInt("a");
                    if (errorCode != 200) {
                        Log.w(TAG_RES, "errorCode:" + errorCode + " breaking queue");
                        // The isReported check keeps an entry that fails again on later runs from
                        // being reported twice.
                        if (!QueueDAO.isReported(queue[0]))
                            report(queue[0], queue[1], result, "Server error response:" + errorCode);

                        break;
                    }

                    // optString gives "" for a missing method, so no branch matches and the entry
                    // is only broadcast and removed.
                    if (method.equals("ec")) // update customer id
                    {
                        // getString throws when either id is missing, which leads to the inner
                        // catch, a report and a stop.
                        String custId = map.getString("cust_id");
                        String custId_bb = map.getString("cust_id_bb");

                        // Equal ids need no rewrite; otherwise the customer row, then invoices and
                        // payments that hold custId_bb, are moved to custId.
                        if (!custId.equals(custId_bb)) {
                            QueueDAO.updateID("Customer", "CUST_Customer_ID", custId_bb, custId);
                            QueueDAO.updateOther("Invoice_Header", "INVH_Customer_ID", custId, "INVH_Customer_ID", custId_bb);
                            QueueDAO.updateOther("Payment_Header", "PAYH_Customer_ID", custId, "PAYH_Customer_ID", custId_bb);
                        }

                    } else if (method.equals("ni")) // update invoice id
                    {
                        String invId = map.getString("invh_id");
                        String invId_bb = map.getString("invh_id_bb");
                        String invNo = map.optString("inv_no");
                        String emailStat = map.optString("email_stat");

                        // The id is rewritten first, so the following updates match rows on the
                        // new invId.
                        QueueDAO.updateID("Invoice_Header", "INVH_Invoice_ID", invId_bb, invId);
                        QueueDAO.updateOther("Invoice_Header", "INVH_Invoice_No", invNo, "INVH_Invoice_ID", invId);


                        if (!TextUtils.isEmpty(emailStat)) {
                            QueueDAO.updateOther("Invoice_Header", "INVH_Email_Stat", emailStat, "INVH_Invoice_ID", invId);
                        }
                        // The nested "payh" object holds the payment ids for this invoice.
                        if (map.has("payh")) {
                            updatePayment(map.optJSONObject("payh"));
                        }

                        callSDRequestIfNeeded(context, map);

                    } else if (method.equals("ei")) // update invoice
                    {
                        // update payment header
                        if (map.has("payh")) {
                            updatePayment(map.optJSONObject("payh"));
                        }
                        String invId = map.getString("invh_id");
                        String emailStat = map.optString("email_stat");
                        if (!TextUtils.isEmpty(emailStat)) {
                            QueueDAO.updateOther("Invoice_Header", "INVH_Email_Stat", emailStat, "INVH_Invoice_ID", invId);
                        }

                    } else if (method.equals("np")) // new payment
                    {
                        // The whole reply is used as the payment object, carrying payh_id,
                        // payh_id_bb and pay_no.
                        updatePayment(map);
                        callSDRequestIfNeeded(context, map);

                    } else if (method.equalsIgnoreCase("nt") || method.equalsIgnoreCase("et")) {// Item
                        // Only a new item gets a new id; both branches apply the price updates
                        // below.
                        if (method.equalsIgnoreCase("nt")) {
                            String item_id_bb = map.optString("item_id_bb");
                            String item_id = map.optString("item_id");
                            // update the item id and item price id
                            QueueDAO.updateID("Item", "ITEM_Item_ID", item_id_bb, item_id);
                            // Price rows are rewritten too, so they still point at their item.
                            QueueDAO.updateID("Item_Price", "ITPR_Item_ID", item_id_bb, item_id);
                        }

                        JSONArray price = map.optJSONArray("price");
                        if (price != null && price.length() > 0) {
                            JSONObject p = null;
                            for (int j = 0; j < price.length(); j++) {
                                p = price.optJSONObject(j);
                                // Only prices with action "A" carry a new price id; others are
                                // skipped.
                                if (p != null &&  p.optString("action").equalsIgnoreCase("A")) {
                                    // update the item price id

                                    String price_id_bb = p.optString("price_id_bb");
                                    String price_id = p.optString("price_id");

                                    QueueDAO.updateID("Item_Price", "ITPR_UID", price_id_bb, price_id);

                                }
                            }

                        }

                    } else if (method.equalsIgnoreCase("je")) {
                        String job_id_bb = map.optString("jobs_id_bb");
                        String job_id = map.optString("jobs_id");
                        // update the job id
                        QueueDAO.updateID("Jobs", "JOBS_Job_ID", job_id_bb, job_id);
                        // Invoices that reference the temporary job id are moved to the server's
                        // id.
                        QueueDAO.updateOther("Invoice_Header", "INVH_Job_ID", job_id, "INVH_Job_ID", job_id_bb);

                    }
                    Intent serviceIntent = new Intent("BridenorBaseActivity.UPDATE_DELETE_ACTION");

                    // Sent after each entry that succeeds, whatever its method.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
                    // Removed only after all local updates succeed, so a failed entry stays queued
                    // for the next run.
                    QueueDAO.removeData(queue[0]);

                } catch (Exception e1) {

                    // Catches JSON parse errors, missing required fields and DAO failures for this
                    // entry.
                    Log.e(TAG_RES, "************** Exeception 1");
                    e1.printStackTrace();
                    if (!QueueDAO.isReported(queue[0])) {
                        StringWriter sw = new StringWriter();
                        e1.printStackTrace(new PrintWriter(sw));
                        report(queue[0], queue[1], result, "Exception 1:\n" + sw.toString());
                    }

                    // No further entries are sent in this run.
                    break;
                }

                // no response belongs to the next queue entry yet
                result = null;
                // Fetches the next entry; null ends the loop.
                queue = QueueDAO.getData();

            }

        } catch (Exception e) {

            Log.e(TAG_RES, "************** Exeception 2");
            e.printStackTrace();

            // queue is null here when the first getData call threw.
            if (queue != null && !QueueDAO.isReported(queue[0])) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));

                // A failure inside doPost leaves result null, so an empty string is reported
                // instead.
                if (result == null)
                    result = "";

                report(queue[0], queue[1], result, "Exception 2:\n" + sw.toString());
            }

        }

    }

    /**
     * When "update_sd" is true, it fetches data on the network executor and saves it on the disk
     * executor. This runs apart from the queue, so its outcome never stops the drain or keeps an
     * entry.
     */
    private void callSDRequestIfNeeded(Context context, JSONObject map) {
        boolean isSDUpdated = CommonsDAO.toBoolean(map.optString("update_sd"));
        if (isSDUpdated) {
            AppExecutors.getInstance().networkIO().execute(() -> {
                Response response = StreetInvoiceAPI.makeSDRequest(false, CommonUtils.getCurrentVersion(this));
                if (response.getCode() == 200) {
                    AppExecutors.getInstance().diskIO().execute(() -> {
                        try {
                            SyncDAO.saveSD(response.getData());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                }
            });
        }
    }

    /**
     * Any missing field makes getString throw to the caller, before any row changes.
     */
    private void updatePayment(JSONObject payment) throws Exception {
        String payh_id = payment.getString("payh_id");
        String payh_id_bb = payment.getString("payh_id_bb");
        String payNo = payment.getString("pay_no");
        // A card payment is on the server from its charge on, so a sync may have stored it here
        // under the server id already; the local row, which holds the user's entries, replaces it.
        if (!payh_id.equals(payh_id_bb)) CommonsDAO.delete("Payment_Header", "PAYH_Payment_ID", payh_id);
        // Runs after the delete, so only one row holds payh_id afterwards.
        QueueDAO.updateID("Payment_Header", "PAYH_Payment_ID", payh_id_bb, payh_id);
        // Matched on the new id, so it must follow the id rewrite.
        QueueDAO.updateOther("Payment_Header", "PAYH_Payment_No", payNo, "PAYH_Payment_ID", payh_id);

    }

    /**
     * Call the error report api to let them know what happened.
     *
     * @param id
     * @param req
     * @param res
     * @param exceptionMessage
     */
    public void report(String id, String req, String res, String exceptionMessage) {
        // Errors are printed and never reach the caller, so the caller still stops its loop.
        try {
            // An entry is marked only when the report returns 200; otherwise the next failure
            // reports it again.
            if (StreetInvoiceAPI.reportError(id, req, res, exceptionMessage).getCode() == 200) {
                // let the queue know this has been reported
                QueueDAO.markAsReported(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
