/*
 * Loads one customer's jobs through StreetInvoiceAPI.fetchCustomerJobs on the loader's background
 * thread, using the ID fixed at construction.
 */
package com.bridenor.android.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;

public class JobsLoader extends AsyncTaskLoader<Response> {
    private Response data = null;
    private String customerID;

    public JobsLoader(Context context, String custID) {
        super(context);
        this.customerID = custID;
    }

    @Override
    public Response loadInBackground() {
        return StreetInvoiceAPI.fetchCustomerJobs(customerID);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // A held result is redelivered only while no content change is flagged; otherwise
        // forceLoad starts a fresh fetch.
        if (data != null && !takeContentChanged()) {
            if (data != null)
                deliverResult(data);
        } else {
            forceLoad(); // Call loadInBackground()
        }
    }

}
