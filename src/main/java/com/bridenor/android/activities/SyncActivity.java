/*
 * Runs one sync on the network executor: first settings, then, when asked, invoices and payments.
 * Each good reply is saved, and each failure shows the server error on the main thread without
 * stopping the later steps. Step texts reach the screen through the SyncSteps view model; the
 * final null hides the progress, refreshes the queue count and sends UPDATE_BROADCAST. Any
 * UPDATE_BROADCAST that arrives while the screen is resumed also refreshes the count. A recreated
 * screen attaches to the same view model and starts no new sync.
 */
package com.bridenor.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridenor.android.R;
import com.bridenor.android.dao.InvoiceDAO;
import com.bridenor.android.dao.PaymentDAO;
import com.bridenor.android.dao.QueueDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;

/**
 * Shows the sync with the server: the reference data ("sd", saved by SyncDAO.saveSD as
 * SyncTransactionService does) and, with arg_check_for_transaction, every invoice and payment
 * ("yi"/"yp"), together with the number of changes still waiting in the queue.
 */
public class SyncActivity extends BridenorBaseActivity {

    private TextView txtStatus;
    private TextView txtQueue;

    /**
     * Also receives the UPDATE_BROADCAST that this screen sends at the end of its own sync; it is
     * registered only from onResume to onPause.
     */
    private final BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showQueueCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.activity_sync);
        setTitle(R.string.sync_title);
        showBackButton(true);
        txtStatus = findViewById(R.id.txt_status);
        txtQueue = findViewById(R.id.txt_queue);
        // The count is read from QueueDAO before any sync step runs.
        showQueueCount();
        // Each posted value is the text of the step that has just started; null ends the sync. It
        // is kept in a view model, so a screen made again on rotation follows the running sync.
        MutableLiveData<String> step = new ViewModelProvider(this).get(SyncSteps.class).step;
        step.observe(this, text -> {
            if (text == null) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                txtStatus.setText(R.string.sync_done);
                showQueueCount();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_BROADCAST));
            } else {
                txtStatus.setText(text);
            }
        });
        // The sync starts only on first creation; after a rotation, the observer above picks up
        // the values the running sync keeps posting.
        if (savedInstanceState != null) {
            return;
        }
        boolean checkTransactions = getIntent().getBooleanExtra("arg_check_for_transaction", false);
        // Set directly because the settings step posts no text of its own.
        txtStatus.setText(R.string.sync_step_settings);
        AppExecutors.getInstance().networkIO().execute(() -> {
            Response sd = StreetInvoiceAPI.makeSDRequest(false, CommonUtils.getCurrentVersion(this));
            // A failed settings fetch is reported, but the invoice and payment steps still run.
            if (sd.getCode() == 200) {
                SyncDAO.saveSD(sd.getData());
            } else {
                AppExecutors.getInstance().mainThread().execute(() -> CommonUtils.showServerError(this, sd));
            }
            if (checkTransactions) {
                step.postValue(getString(R.string.sync_step_invoices));
                Response response = StreetInvoiceAPI.syncTransactionInvoices(true, "0");
                if (response.getCode() == 200) {
                    InvoiceDAO.saveInvoices(response.getData());
                } else {
                    // Copied into a final local because response is reassigned below and the
                    // lambda needs a fixed value.
                    Response failedInvoices = response;
                    AppExecutors.getInstance().mainThread().execute(() -> CommonUtils.showServerError(this, failedInvoices));
                }
                step.postValue(getString(R.string.sync_step_payments));
                response = StreetInvoiceAPI.syncTransactionPayments(true, "0");
                if (response.getCode() == 200) {
                    PaymentDAO.savePayments(response.getData());
                } else {
                    Response failedPayments = response;
                    AppExecutors.getInstance().mainThread().execute(() -> CommonUtils.showServerError(this, failedPayments));
                }
            }
            // Posted after every step whether it failed or not; postValue hands on only the latest
            // value, so step texts posted in quick succession may never be shown.
            step.postValue(null);
        });
    }

    /** The running sync's steps, kept across a rotation. */
    public static class SyncSteps extends ViewModel {
        /**
         * Scoped to the view model, so it survives configuration changes but not the end of the
         * activity.
         */
        final MutableLiveData<String> step = new MutableLiveData<>();
    }

    private void showQueueCount() {
        txtQueue.setText(getString(R.string.sync_queue_count, QueueDAO.getQueueCount()));
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(queueReceiver, new IntentFilter(UPDATE_BROADCAST));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never left registered while
        // the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(queueReceiver);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
