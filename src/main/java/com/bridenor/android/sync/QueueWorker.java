/*
 * Drains the local outbound queue one row at a time as a WorkManager job. Each row's payload is
 * posted to the server, and the reply is used to swap temporary local IDs for server IDs in the
 * local tables before the row is removed. run does the draining, and doWork turns its result into
 * a work result. A failing or unreadable reply stops the drain and leaves that row at the head of
 * the queue, reported to the server at most once through report and the queue's reported flag.
 * Replies that set update_sd also start a background SD refresh.
 */
package com.bridenor.android.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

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

public class QueueWorker extends Worker {
    private static final String TAG_REQ = "Queue Req";
    private static final String TAG_RES = "Queue Res";
    /**
     * Read once at construction, then passed to makeSDRequest from the network executor in
     * callSDRequestIfNeeded.
     */
    private final String currentVersion;

    public QueueWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        currentVersion = CommonUtils.getCurrentVersion(appContext);
    }

    @NonNull
    @Override
    public Result doWork() {
        // run returns -1 only when doPost returns null, so that is the only case that asks
        // WorkManager to retry. Server errors, exceptions and an empty queue all return 1 and end
        // as success.
        if(run() > 0){
            // LocalBroadcastManager delivers this only inside the process, to receivers registered
            // for this exact action string.
            Intent intent = new Intent("BridenorBaseActivity.UPDATE_DELETE_ACTION");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            return Result.success();
        } else
            return Result.retry();
    }

    public int run(){
        // Queue row: [0] = queue id, [1] = request payload
        String[] objData = null;
        String resSt = null;
        // Get data from Queue
        try{
            // getData gives the next queue row, or null when the queue is empty; the loop ends
            // when the fetch after removeData returns null.
            objData = QueueDAO.getData();
            // One request object is reused for every row in this run.
            HttpBlockingPostRequest httpPost = new HttpBlockingPostRequest();
            while(objData != null){
                // A null reply ends the run with -1 right away, without reporting or removing the
                // row.
                resSt = httpPost.doPost(objData[1]);
                if(resSt == null){
                    return -1;
                }

                try{
                    JSONObject json = new JSONObject(resSt);
                    // optString gives "" when "method" is absent, so a missing or unknown method
                    // matches no branch and the row is simply removed.
                    String method = json.optString("method");
                    // optInt gives 0 when "a" is absent, so a reply without a status counts as an
                    // error: {"method":"np"} yields errorCode 0 and stops the queue.
                    int errorCode = json.optInt("a");
                    if(errorCode != 200){
                        Log.w(TAG_RES, "errorCode:" + errorCode + " breaking queue");
                        // isReported keeps each re-run on this stuck row from sending the same
                        // failure again; report marks the row only after the server answers 200.
                        if(!QueueDAO.isReported(objData[0])){
                            report(objData[0], objData[1], resSt, "Server error response:" + errorCode);
                        }
                        // Returns without removing the row, so it stays first and is posted again
                        // on the next run.
                        return 1;
                    } else if(method.equals("ec")){
                        // Replace the temporary customer ID with the server's
                        String custID = json.getString("cust_id");
                        // getString throws if either key is missing, which lands in the inner
                        // catch and halts the queue.
                        String tempCustID = json.getString("cust_id_bb");
                        if(!custID.equals(tempCustID)){
                            QueueDAO.updateID("Customer", "CUST_Customer_ID", tempCustID, custID);
                            QueueDAO.updateOther("Invoice_Header", "INVH_Customer_ID", custID, "INVH_Customer_ID", tempCustID);
                            QueueDAO.updateOther("Payment_Header", "PAYH_Customer_ID", custID, "PAYH_Customer_ID", tempCustID);
                        }

                    } else if(method.equals("ni")){
                        String invhID = json.getString("invh_id");
                        String tempInvhID = json.getString("invh_id_bb");
                        String invNo = json.optString("inv_no");
                        String emailState = json.optString("email_stat");
                        // The header is re-keyed first, and the number and email state are then
                        // written by the new invhID; in the other order those updates would match
                        // no row.
                        QueueDAO.updateID("Invoice_Header", "INVH_Invoice_ID", tempInvhID, invhID);
                        QueueDAO.updateOther("Invoice_Header", "INVH_Invoice_No", invNo, "INVH_Invoice_ID", invhID);
                        // isEmpty catches the "" that optString returns for a missing key, so an
                        // absent email_stat leaves the stored value alone.
                        if(!TextUtils.isEmpty(emailState)){
                            QueueDAO.updateOther("Invoice_Header", "INVH_Email_Stat", emailState, "INVH_Invoice_ID", invhID);
                        }
                        if(json.has("payh")){
                            JSONObject pay = json.optJSONObject("payh");
                            updatePayment(pay);
                        }
                        callSDRequestIfNeeded(json);
                    } else if(method.equals("ei")){
                        // No invoice ID is swapped for this method; only an embedded payment and
                        // the email state are written.
                        if (json.has("payh")) {
                            JSONObject pay = json.optJSONObject("payh");
                            updatePayment(pay);
                        }
                        String invhID = json.getString("invh_id");
                        String emailState = json.optString("email_stat");
                        if(!TextUtils.isEmpty(emailState)){
                            QueueDAO.updateOther("Invoice_Header", "INVH_Email_Stat", emailState, "INVH_Invoice_ID", invhID);
                        }
                    } else if(method.equals("np")){
                        // New payment posted
                        updatePayment(json);
                        // The SD refresh runs on other threads and is not awaited, so the queue
                        // moves on at once.
                        callSDRequestIfNeeded(json);
                    } else if(method.equalsIgnoreCase("nt") || method.equalsIgnoreCase("et")){
                        // NEW  or Edit Item
                        if(method.equalsIgnoreCase("nt")){
                            // Only this method re-keys the item and its price rows from item_id_bb
                            // to item_id.
                            String itemIDTemp = json.optString("item_id_bb");
                            String itemID = json.optString("item_id");
                            QueueDAO.updateID("Item", "ITEM_Item_ID", itemIDTemp, itemID);
                            QueueDAO.updateID("Item_Price", "ITPR_Item_ID", itemIDTemp, itemID);
                        }

                        // Price entries are handled for both methods; only entries whose action is
                        // "A", in any case, have their price_id_bb swapped for price_id.
                        JSONArray prices = json.optJSONArray("price");
                        if(prices != null && prices.length() > 0) {
                            for(int i = 0; i < prices.length(); i++){
                                JSONObject price = prices.optJSONObject(i);
                                if(price != null) {
                                    if(price.optString("action").equalsIgnoreCase("A")){
                                        QueueDAO.updateID("Item_Price", "ITPR_UID", price.optString("price_id_bb"), price.optString("price_id"));
                                    }
                                }
                            }
                        }
                    } else if(method.equalsIgnoreCase("je")){
                        String jobsIDTemp = json.optString("jobs_id_bb");
                        String jobsID = json.optString("jobs_id");
                        QueueDAO.updateID("Jobs", "JOBS_Job_ID", jobsIDTemp, jobsID);
                        // Invoices that pointed at the temporary job ID are moved to the server
                        // one after the job itself is re-keyed.
                        QueueDAO.updateOther("Invoice_Header", "INVH_Job_ID", jobsID, "INVH_Job_ID", jobsIDTemp);
                    }
                    // Reached only after a status of 200 and a branch that finished without
                    // throwing; removing the row is what lets getData move on to the next one.
                    QueueDAO.removeData(objData[0]);
                } catch(Exception ex){
                    // Any parse or database failure while applying this reply stops the drain with
                    // 1 and leaves the row queued; the full stack trace is sent once as the report
                    // message.
                    Log.e(TAG_RES, "************** Exeception 1");
                    ex.printStackTrace();
                    if(!QueueDAO.isReported(objData[0])){
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        ex.printStackTrace(pw);
                        report(objData[0], objData[1], resSt, "Exception 1:\n" + sw.toString());
                    }
                    return 1;
                }
                // Cleared so the outer catch does not attach the previous row's reply if the next
                // fetch throws.
                resSt = null;
                objData = QueueDAO.getData();
            }
        } catch(Exception ex){
            // Catches failures outside reply handling, such as in getData or doPost. The row in
            // hand, if any, is reported with whatever response was received, and the run still
            // returns 1.
            Log.e(TAG_RES, "************** Exeception 2");
            ex.printStackTrace();
            if(objData!= null){
                if(!QueueDAO.isReported(objData[0])){
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    if(resSt == null){
                        resSt = "";
                    }
                    report(objData[0], objData[1], resSt, "Exception 2:\n" + sw.toString());
                }
            }
        }
        return 1;
    }

    /**
     * When update_sd reads as true through CommonsDAO.toBoolean, fetches SD on the network
     * executor and saves it on the disk executor. A non-200 reply is dropped, and a save failure
     * is only printed.
     */
    private void callSDRequestIfNeeded(JSONObject jsonObject){
        boolean shouldCallSDAPI = CommonsDAO.toBoolean(jsonObject.optString("update_sd"));
        if(shouldCallSDAPI){
            AppExecutors.getInstance().networkIO().execute(() -> {
                Response sdResponse = StreetInvoiceAPI.makeSDRequest(false, currentVersion);
                if(sdResponse.getCode() == 200){
                    AppExecutors.getInstance().diskIO().execute(() -> {
                        try {
                            SyncDAO.saveSD(sdResponse.getData());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shared by ni, ei and np replies. Re-keys the payment header, then sets its number by the new
     * ID; a missing key throws to the caller, which halts the queue.
     */
    private void updatePayment(JSONObject json) throws Exception {
        String paymentID = json.getString("payh_id");
        String tempPaymentID = json.getString("payh_id_bb");
        String payNo = json.getString("pay_no");
        QueueDAO.updateID("Payment_Header", "PAYH_Payment_ID", tempPaymentID, paymentID);
        QueueDAO.updateOther("Payment_Header", "PAYH_Payment_No", payNo, "PAYH_Payment_ID", paymentID);
    }

    /**
     * Marks the row reported only on a 200, so a failed report is sent again the next time this
     * row fails. Exceptions are printed and swallowed, so reporting never changes what run
     * returns.
     */
    public void report(String queueID, String request, String response, String msg){
        try{
            Response res = StreetInvoiceAPI.reportError(queueID, request, response, msg);
            if(res.getCode() == 200){
                QueueDAO.markAsReported(queueID);
            }
        }catch(Exception ex){ex.printStackTrace();}
    }
}
