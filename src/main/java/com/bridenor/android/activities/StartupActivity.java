package com.bridenor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.bridenor.android.OntrackApplication;
import com.bridenor.android.dao.User;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.Constants;

/**
 * Launcher. A kept sign-in with a stored uid goes straight to the dashboard; anything else, a
 * logout included, goes to the sign-in screen.
 */
public class StartupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next;
        if (SharedPreferenceUtil.getBoolean(OntrackApplication.KEY_KEEP_LOGIN, false)
                && !TextUtils.isEmpty(User.getInstance().getUid())) {
            next = new Intent(this, DashboardActivity.class);
            next.putExtra(Constants.EXTRA_LOGIN_PASSED, true);
        } else {
            next = new Intent(this, OnTrackLoginActivity.class);
            // a Google account is signed out with the app's session, so its choice is asked again
            if (getIntent().getBooleanExtra("extra_logout_google", false)
                    || SharedPreferenceUtil.getBoolean("extra_logout_google", false)) {
                SharedPreferenceUtil.putValue("extra_logout_google", false);
                SharedPreferenceUtil.putValue("login_me_via", "email");
                SharedPreferenceUtil.save();
            }
        }
        startActivity(next);
        finish();
    }
}
