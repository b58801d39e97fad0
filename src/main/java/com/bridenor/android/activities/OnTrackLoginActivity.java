/*
 * Signs in either with the typed credentials or with the device's first Google account, after
 * filling the fields from saved preferences. Each path first saves the typed server and rewrites
 * HttpPostRequest.url, then runs its request on the network executor. onLoginResponse saves the
 * user and runs one sync request on that same thread, then moves to the main thread to show an
 * error, or to store the account, user name, keep-login choice and sign-in method and open the
 * dashboard. Sign-up screens report back through onActivityResult, which signs in again with the
 * values they return.
 */
package com.bridenor.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bridenor.android.OntrackApplication;
import com.bridenor.android.R;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.dao.SyncDAO;
import com.bridenor.android.dao.User;
import com.bridenor.android.http.HttpPostRequest;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.StringUtil;

/**
 * Sign-in screen: server, account, user name and password ("lo"), or a Google account
 * ("lo" with the oa_* fields). A signed-in user gets the first "sd" sync and the dashboard.
 */
public class OnTrackLoginActivity extends BridenorBaseActivity implements View.OnClickListener {
    /**
     * Request codes that let onActivityResult tell the sign-up wizard's result from the Google
     * sign-up's result.
     */
    private static final int REQUEST_SIGNUP = 1;
    private static final int REQUEST_SIGNUP_SOCIAL = 2;
    /**
     * Sign-in method sent with the Google request and stored under login_me_via after success.
     */
    private static final String GOOGLE = "go";

    private EditText editServer, editAccount, editUserName, editPassword;
    private CheckBox checkKeepLogin;

    /** Device description sent with sign-in, sign-up and the push installation. */
    public static String getOsString() {
        // Joins release, SDK level in parentheses, manufacturer and model, separated by spaces.
        return "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ") " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = setActivityLayout(R.layout.activity_login);
        setTitle(R.string.login_title);
        showBackButton(false);
        editServer = content.findViewById(R.id.edit_server);
        editAccount = content.findViewById(R.id.edit_account);
        editUserName = content.findViewById(R.id.edit_user_name);
        editPassword = content.findViewById(R.id.edit_password);
        checkKeepLogin = content.findViewById(R.id.check_keep_login);
        // Only server, account, user name and keep-login are restored; the password field starts
        // empty each time.
        editServer.setText(SharedPreferenceUtil.getString(Constants.KEY_SERVER, ""));
        editAccount.setText(SharedPreferenceUtil.getString(Constants.KEY_ACCOUNT, ""));
        editUserName.setText(SharedPreferenceUtil.getString(Constants.KEY_USER_NAME, ""));
        checkKeepLogin.setChecked(SharedPreferenceUtil.getBoolean(OntrackApplication.KEY_KEEP_LOGIN, false));
        content.findViewById(R.id.btn_login).setOnClickListener(this);
        content.findViewById(R.id.btn_signup).setOnClickListener(this);
        content.findViewById(R.id.btn_google).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login) {
            // Field values are read here on the main thread and captured by the lambda, so the
            // network thread never touches the views.
            String account = StringUtil.getText(editAccount);
            String userName = StringUtil.getText(editUserName);
            String password = StringUtil.getText(editPassword);
            // The account may be blank; only user name and password are required.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                showMessage(getString(R.string.login_empty_fields));
                return;
            }
            // The server is saved and applied before the request so that doLogin goes to it.
            useServer(StringUtil.getText(editServer));
            showProgress(getString(R.string.login_progress));
            AppExecutors.getInstance().networkIO().execute(() -> {
                // If doLogin throws, response stays null, which onLoginResponse treats as a
                // failure.
                Response response = null;
                try {
                    response = Response.from(StreetInvoiceAPI.doLogin(this, account, userName, password, getOsString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onLoginResponse(response, "email", account, userName);
            });
        } else if (id == R.id.btn_signup) {
            // the wizard talks to the server typed in; its industry page reads the cached "il" list
            useServer(StringUtil.getText(editServer));
            AppExecutors.getInstance().networkIO().execute(() -> {
                Response industries = StreetInvoiceAPI.getIndustryList(CommonUtils.getCurrentVersion(this));
                // The industry list is cached only on a 200 reply; the wizard opens either way.
                if (industries.getCode() == Response.OK_200) {
                    SharedPreferenceUtil.putValue("industry_list", industries.getData().toString());
                    SharedPreferenceUtil.save();
                }
                // startActivityForResult has to run on the main thread, hence the hop back from
                // the network thread.
                AppExecutors.getInstance().mainThread().execute(() -> startActivityForResult(new Intent(this, SignupWizardActivity.class), REQUEST_SIGNUP));
            });
        } else if (id == R.id.btn_google) {
            // The account picker is the device's: the first Google account on it signs in.
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            // With no Google account on the device, sign-in stops with a message.
            if (accounts.length == 0) {
                showMessage(getString(R.string.login_no_google_account));
                return;
            }
            loginWithGoogle(accounts[0].name);
        }
    }

    private void loginWithGoogle(String email) {
        useServer(StringUtil.getText(editServer));
        showProgress(getString(R.string.login_progress));
        AppExecutors.getInstance().networkIO().execute(() -> {
            Response response = Response.from(StreetInvoiceAPI.login("", email, email, GOOGLE, CommonUtils.getCurrentVersion(this)));
            // Unlike the email path, nothing here is caught; a non-200 reply, or a 200 reply that
            // carries uid, goes on to onLoginResponse.
            if (response.getCode() == Response.OK_200 && !response.getData().has("uid")) {
                // no account for this Google user yet: sign up first
                AppExecutors.getInstance().mainThread().execute(() -> {
                    hideProgress();
                    // The suggested name is the part before the first @, so abc@xyz gives abc; an
                    // email with no @ is used whole.
                    String name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
                    startActivityForResult(SignUpViaSocialActivity.getIntent(this, email, "", email, GOOGLE, name, ""), REQUEST_SIGNUP_SOCIAL);
                });
                return;
            }
            // Google sign-ins are stored with an empty account and the email as the user name.
            onLoginResponse(response, GOOGLE, "", email);
        });
    }

    /** Points the requests at the server typed in, the way OntrackApplication does at start. */
    private void useServer(String server) {
        SharedPreferenceUtil.putValue(Constants.KEY_SERVER, server);
        SharedPreferenceUtil.save();
        // Every match of the key_express_url string in sync_url is replaced by the server;
        // replaceAll reads the key as a regular expression and the server as a replacement
        // pattern.
        HttpPostRequest.url = getString(R.string.sync_url).replaceAll(getString(R.string.key_express_url), server);
    }

    /** Runs on the network thread: a good reply is saved and followed by the first sync. */
    private void onLoginResponse(Response response, String via, String account, String userName) {
        // ok is decided here on the network thread and captured for the main-thread block below.
        boolean ok = response != null && response.getCode() == Response.OK_200;
        if (ok) {
            User.getInstance().save(response.getData());
            // A non-200 sync reply or a failure in saveSD does not stop sign-in; only the login
            // reply decides ok.
            Response sd = StreetInvoiceAPI.makeSDRequest(false, CommonUtils.getCurrentVersion(this));
            if (sd.getCode() == Response.OK_200) {
                try {
                    SyncDAO.saveSD(sd.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        AppExecutors.getInstance().mainThread().execute(() -> {
            hideProgress();
            if (!ok) {
                // response may be null here when doLogin threw.
                CommonUtils.showServerError(this, response);
                return;
            }
            // Preferences are written only on success, so a failed attempt leaves the stored
            // account and user name as they were, apart from the server that useServer already
            // saved.
            SharedPreferenceUtil.putValue(Constants.KEY_ACCOUNT, account);
            SharedPreferenceUtil.putValue(Constants.KEY_USER_NAME, userName);
            SharedPreferenceUtil.putValue(OntrackApplication.KEY_KEEP_LOGIN, checkKeepLogin.isChecked());
            SharedPreferenceUtil.putValue("login_me_via", via);
            SharedPreferenceUtil.save();
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.putExtra(Constants.EXTRA_LOGIN_PASSED, true);
            startActivity(intent);
            // Finishing removes the sign-in screen, so going back from the dashboard does not
            // return to it.
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results without data, are ignored.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_SIGNUP) {
            // the new account signs in with what the wizard returns
            editAccount.setText(data.getStringExtra(SignupWizardActivity.NEW_ACCOUNT));
            editUserName.setText(data.getStringExtra(SignupWizardActivity.NEW_USER_NAME));
            editPassword.setText(data.getStringExtra(SignupWizardActivity.NEW_PASSWORD));
            // Calling onClick with the sign-in button reruns the whole email sign-in, including
            // the empty-field check and useServer.
            onClick(findViewById(R.id.btn_login));
        } else if (requestCode == REQUEST_SIGNUP_SOCIAL) {
            editAccount.setText(data.getStringExtra("account"));
            // The social sign-up result supplies the account shown and the email to sign in with;
            // loginWithGoogle then repeats the uid check.
            loginWithGoogle(data.getStringExtra("email"));
        }
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
