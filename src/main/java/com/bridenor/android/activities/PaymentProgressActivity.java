/*
 * Starts one card charge per launch on the network executor and hands the reply to onCharged
 * through LiveData. The static pendingCharge holds the result of a charge still in flight, so a
 * screen recreated during the request attaches to it instead of sending the charge again;
 * onCharged clears it. inProgress changes what onBackButtonClick returns while the charge runs. A
 * failed reply stays on screen with its error, and a good one finishes the activity with the
 * reply.
 */
package com.bridenor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.Constants;

import org.json.JSONObject;

/**
 * Posts the card charge "cc" built by PaymentViaCreditCard and waits for it. On success the reply
 * (card_id, cc_no, aut_id, pay_no...) goes back as RESULT_OK under
 * PaymentViaCreditCard.EXTRA_CARD_TRANS_DETAIL, and a card the user asked to keep is saved locally
 * under the card_id the server gave it.
 */
public class PaymentProgressActivity extends BridenorBaseActivity {

    public static final String EXTRA_CC_OBJ = "extra_cc_obj";
    public static final String EXTRA_VIA_SAVED_CARD = "extra_via_saved_card";

    private boolean inProgress;

    /**
     * Static so it outlives the activity instance; it is non-null only from posting the request
     * until the first reply is delivered.
     */
    private static MutableLiveData<Response> pendingCharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.activity_payment_progress);
        setTitle(R.string.str_pay_via_cc);
        // A restart must not charge the card a second time.
        lockOrientation(true);
        // With a saved state the request is never sent again; the screen only attaches to a charge
        // that is still pending.
        if (savedInstanceState != null) {
            if (pendingCharge != null) {
                // This is the same ccObj the first instance sent, because the launching intent is
                // kept across recreation.
                final String pendingCcObj = getIntent().getStringExtra(EXTRA_CC_OBJ);
                inProgress = true;
                pendingCharge.observe(this, response -> onCharged(pendingCcObj, response));
            }
            return;
        }
        final String ccObj = getIntent().getStringExtra(EXTRA_CC_OBJ);
        MutableLiveData<Response> responseData = new MutableLiveData<>();
        // Published before the request starts, so a recreation during the call can find it.
        pendingCharge = responseData;
        responseData.observe(this, response -> onCharged(ccObj, response));
        inProgress = true;
        AppExecutors.getInstance().networkIO().execute(() ->
                responseData.postValue(Response.from(StreetInvoiceAPI.paymentViaCreditCard(ccObj))));
    }

    private void onCharged(String ccObj, Response response) {
        // Cleared first so that a later recreation does not attach to a finished charge.
        pendingCharge = null;
        inProgress = false;
        findViewById(R.id.progress).setVisibility(View.GONE);
        // Any code other than 200 is a failure: the status shows the server's error or the generic
        // connection text, and the activity stays open with inProgress false.
        if (response.getCode() != 200) {
            ((TextView) findViewById(R.id.txt_status)).setText(TextUtils.isEmpty(response.getError())
                    ? getString(R.string.common_error_connect_server) : response.getError());
            CommonUtils.showServerError(this, response);
            return;
        }
        JSONObject reply = response.getData();
        try {
            JSONObject request = new JSONObject(ccObj);
            String cardId = reply.optString(Constants.CreditCard.card_id);
            // A card is saved only when it is a new card (not EXTRA_VIA_SAVED_CARD), the request's
            // save_card is true and the reply carries a card_id; if ccObj fails to parse, the
            // error is logged and the result is still returned.
            if (!getIntent().getBooleanExtra(EXTRA_VIA_SAVED_CARD, false)
                    && CommonsDAO.toBoolean(request.optString(Constants.CreditCard.save_card))
                    && !TextUtils.isEmpty(cardId)) {
                PaymentDAO.saveCard(cardId, reply.optString(Constants.CreditCard.cc_no),
                        request.optString("cust"), request.optString(Constants.CreditCard.gateway));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, new Intent().putExtra(PaymentViaCreditCard.EXTRA_CARD_TRANS_DETAIL, reply.toString()));
        finish();
    }

    @Override
    public boolean onBackButtonClick() {
        // Returns false only while a charge is running.
        return !inProgress;
    }
}
