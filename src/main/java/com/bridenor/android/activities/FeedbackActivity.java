/*
 * Collects free-text feedback, lets the user pick one of the device's "com.google" accounts as the
 * reply address, and mails the text with device and account details from a background executor.
 * onCreate fills the picker from AccountManager and preselects the address saved under
 * "feedback_email". The send action builds the message on the network executor and stores the
 * chosen address for next time. It then returns to the main thread to clear the progress view,
 * confirm and close. Back navigation prompts first when the body is not empty.
 */
package com.bridenor.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.view.MenuItemCompat;

import com.bridenor.android.R;
import com.bridenor.android.dao.User;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.GMailSender;

public class FeedbackActivity extends BridenorBaseActivity {

    /**
     * Menu item id for the send action, matched in onOptionsItemSelected.
     */
    private static final int ID_ACTION_SEND = 1;
    /**
     * Set to null in onCreate when no accounts are listed; the send path uses that null to skip
     * reading and saving a reply address.
     */
    private Spinner spinner;
    private EditText editBody;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        setTitle(getString(R.string.title_feedback));
        View layout = setActivityLayout(R.layout.activity_feedback);

        editBody = layout.findViewById(R.id.edit_body);
        spinner = layout.findViewById(R.id.spinner);

        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String defEmail = SharedPreferenceUtil.getString("feedback_email", "");
        // Index of the account whose name equals the saved address. It stays 0, the first account,
        // when nothing was saved or nothing matches. For example, accounts [a, b, c] with "b"
        // saved give 1.
        int spinner_position = 0;
        String[] lstEmails = null;
        if (accounts != null && accounts.length > 0) {
            lstEmails = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                lstEmails[i] = accounts[i].name;
                if (lstEmails[i].equals(defEmail)) {
                    spinner_position = i;
                }
            }
        }

        // With no accounts the picker is hidden and the field nulled, so the mail goes out with a
        // null reply address.
        if (lstEmails == null || lstEmails.length <= 0) {
            spinner.setVisibility(View.GONE);
            spinner = null;
        } else {
            spinner.setVisibility(View.VISIBLE);
            spinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, lstEmails));
            spinner.setSelection(spinner_position);
        }

        // Go to Support Button
        findViewById(R.id.btn_support).setOnClickListener(v -> startActivity(WebviewActivity.getHelpIntent(this)));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, ID_ACTION_SEND, Menu.NONE, getString(R.string.label_send))
                .setIcon(R.drawable.baseline_send_white_24), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case ID_ACTION_SEND:
                try {
                    // The progress layout replaces the send icon as the item's action view while
                    // the mail is being sent.
                    menuItem.setActionView(R.layout.progressbar);
                    AppExecutors.getInstance().networkIO().execute(() -> {
                        GMailSender sender = new GMailSender("YOUR_MAIL_USER", "YOUR_MAIL_PASSWORD");
                        // A device reporting brand X, model Y and release 13 gives "Android > X
                        // Y>13".
                        String manu = "Android > " + Build.BRAND + " " + Build.MODEL + ">" + Build.VERSION.RELEASE;
                        StringBuilder msg = new StringBuilder();
                        msg.append("Device Version: ").append(manu);
                        msg.append("\nDevice Pin: ").append(User.getInstance().getDeviceId());
                        msg.append("\nAcme Billing Version: ").append(CommonUtils.getCurrentVersion(this));
                        msg.append("\nUser Name: ").append(SharedPreferenceUtil.getString("key_username", "-"));
                        msg.append("\nAccount Code: ").append(SharedPreferenceUtil.getString("key_account", "-"));
                        msg.append("\n\nComments: \n").append(editBody.getText().toString().trim());

                        // The address is read, and saved as the next default, only when the picker
                        // was shown.
                        String selEmail = null;
                        if (spinner != null) {
                            selEmail = spinner.getSelectedItem().toString();
                            SharedPreferenceUtil.putValue("feedback_email", selEmail);
                            SharedPreferenceUtil.save();
                        }

                        try {
                            sender.sendMail("Acme Billing app USER_FEEDBACK",
                                    msg.toString(),
                                    "support@mail.example",
                                    "support@mail.example",
                                    selEmail);
                            // Mail was sent, so UI work moves back to the main thread to clear the
                            // progress view, confirm and close the screen.
                            AppExecutors.getInstance().mainThread().execute(() -> {
                                try {
                                    menuItem.setActionView(null);
                                    showMessage(getString(R.string.feedback_sent));
                                    finish();
                                } catch (Exception e) {
                                }
                            });
                        } catch (Exception e) {
                            // A send failure is reported with the exception's message through
                            // showMessageSafe, called from this background thread.
                            showMessageSafe(e.getMessage());
                        }
                    });

                } catch (Exception ex) {
                    // Only failures while setting the action view or scheduling the task land
                    // here; errors inside the task are handled there.
                    Log.e("SendMail", ex.getMessage(), ex);
                }
                break;
        }
        // The base class still receives every selection, including send.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onBackButtonClick() {
        // With text typed, promptForSave runs and false is returned; an empty body returns true.
        if (editBody.getText().length() > 0) {
            promptForSave();
            return false;
        }
        return true;
    }
}
