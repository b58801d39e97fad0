/*
 * Checks on a background thread whether an email is already registered and hands the result to
 * observers through LiveData. It also remembers the last email sent, so the sign-up form can tell
 * whether a new check is needed.
 */
package com.bridenor.android.fragments;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.util.AppExecutors;

public class SignUpWizardViewModel extends ViewModel {

    private MutableLiveData<Response> _verifyEmail = new MutableLiveData<>();

    MutableLiveData<Response> verifyEmail() {
        return _verifyEmail;
    }

    private String email;

    public String getEmail() {
        return email;
    }

    public void resetEmail() {
        this.email = null;
    }

    void verify(String email, boolean fromshow) {
        this.email = email;
        // The call runs on the network executor; postValue delivers on the main thread, and null
        // stands for a response without data.
        AppExecutors.getInstance().networkIO().execute(() -> {
            Response response = StreetInvoiceAPI.isEmailAlreadyRegister(email, fromshow);
            if (response.getData() != null) {
                _verifyEmail.postValue(response);
            } else {
                _verifyEmail.postValue(null);
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
