/*
 * Keeps alert state and a delete result in LiveData so they survive activity recreation. A
 * non-null alert value means an alert is pending, until cancelAlert posts null.
 */
package com.bridenor.android.activities;

import android.content.Intent;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BaseViewModel extends ViewModel {
    private MutableLiveData<AlertModel> alertModelData = new MutableLiveData<>();
    private final MutableLiveData<Intent> deleteResultData = new MutableLiveData<>();

    MutableLiveData<Intent> getDeleteResult() {
        return deleteResultData;
    }

    MutableLiveData<AlertModel> getAlertModel() {
        return alertModelData;
    }

    void showAlert(AlertModel alertModel) {
        alertModelData.postValue(alertModel);
    }

    void showAlertPending() {
        // postValue delivers later, so right after showAlert this check may still see the previous
        // value.
        if (alertModelData.getValue() != null)
            alertModelData.postValue(alertModelData.getValue());
    }

    boolean isAlertPending() {
        return alertModelData.getValue() != null;
    }

    void cancelAlert() {
        alertModelData.postValue(null);
    }
}
