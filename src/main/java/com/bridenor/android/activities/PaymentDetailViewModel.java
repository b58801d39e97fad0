/*
 * Loads one payment's details off the main thread: fetchDetail runs the API call on the network
 * executor and posts the Response to serverResponse, which screens observe to show the result.
 */
package com.bridenor.android.activities;

import androidx.lifecycle.ViewModel;

import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.SingleLiveEvent;

public class PaymentDetailViewModel extends ViewModel {

  private SingleLiveEvent<Response> serverResponse = new SingleLiveEvent<>();

  public SingleLiveEvent<Response> getServerResponse() {
    return serverResponse;
  }

  void fetchDetail(String id) {

    AppExecutors.getInstance().networkIO().execute(() -> {

      Response response = StreetInvoiceAPI.getPaymentDetails(id);
      serverResponse.postValue(response);

    });

  }
}
