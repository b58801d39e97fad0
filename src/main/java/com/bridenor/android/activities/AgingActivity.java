/*
 * Shows a customer's balance split into aging buckets, using the customer id and name passed in
 * the intent extras. On first creation it fetches the data on the network executor and posts it to
 * a LiveData observed on the main thread. showResult fills the text fields and keeps the JSON in
 * agingJson. onSaveInstanceState writes that JSON to the bundle, so a recreated screen redraws
 * from it without fetching.
 */
package com.bridenor.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.bridenor.android.R;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.NumberUtil;

import org.json.JSONObject;

public class AgingActivity extends BridenorBaseActivity {

    private JSONObject agingJson;
    private TextView txt0;
    private TextView txt31;
    private TextView txt61;
    private TextView txt91;
    private TextView txt120;
    private TextView txtBalance;
    private TextView txtName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this runs before the base
        // onCreate and setActivityLayout.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        View contentView = setActivityLayout(R.layout.view_aging);
        setTitle(R.string.aging_activity_title);
        showBackButton(true);

        Bundle bundle = getIntent().getExtras();
        final String custId = bundle.getString("cust_id");
        String fullName = bundle.getString("cust_full_name");
        txtName = contentView.findViewById(R.id.txt_cust_name);
        txtName.setText(fullName);
        txtBalance = contentView.findViewById(R.id.txt_balance);
        txt0 = contentView.findViewById(R.id.txt_aging_0);
        txt31 = contentView.findViewById(R.id.txt_aging_31);
        txt61 = contentView.findViewById(R.id.txt_aging_61);
        txt91 = contentView.findViewById(R.id.txt_aging_91);
        txt120 = contentView.findViewById(R.id.txt_aging_120);
        // Fetch unless saved JSON is present; when it is, the saved JSON is shown instead, avoiding
        // a second network call.
        if (savedInstanceState == null || !savedInstanceState.containsKey("data")) {
            MutableLiveData<Response> responseData = new MutableLiveData<>();
            responseData.observe(this, response -> {
                // A null response or any code other than 200 goes to the server error path, with
                // the response passed on as is.
                if (response != null && response.getCode() == 200) {
                    showResult(response.getData());
                } else {
                    CommonUtils.showServerError(this, response);
                }
            });

            AppExecutors.getInstance().networkIO().execute(() -> {
                Response response = StreetInvoiceAPI.getCustomerAging(custId);
                // postValue is used because this runs off the main thread; the observer then runs
                // on the main thread while the screen is active.
                responseData.postValue(response);
            });
        } else {
            if (savedInstanceState.containsKey("data")) {
                try {
                    // If the saved string fails to parse, the exception is swallowed and the
                    // amount fields stay empty.
                    showResult(agingJson = new JSONObject(savedInstanceState.getString("data")));
                } catch (Exception ignored) {

                }
            }
        }
    }

    private void showResult(JSONObject response) {
        agingJson = response;
        try {
            // A missing or empty cust_bal array throws here; the catch below logs it and leaves
            // every amount field as it was.
            JSONObject jobAging = response.optJSONArray("cust_bal").getJSONObject(0);
            // A missing bucket shows as the currency symbol followed by 0, and values are shown as
            // the server sent them, without formatting.
            txt0.setText(NumberUtil.currencySymbol + jobAging.optString("0-30", "0"));
            txt31.setText(NumberUtil.currencySymbol + jobAging.optString("31-60", "0"));
            txt61.setText(NumberUtil.currencySymbol + jobAging.optString("61-90", "0"));
            txt91.setText(NumberUtil.currencySymbol + jobAging.optString("91-120", "0"));
            txt120.setText(NumberUtil.currencySymbol + jobAging.optString("over_120", "0"));
            txtBalance.setText(NumberUtil.currencySymbol + jobAging.optString("bal", "0"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a result has arrived, so a screen recreated mid-request fetches
        // again.
        if (agingJson != null) {
            outState.putString("data", agingJson.toString());
        }
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
