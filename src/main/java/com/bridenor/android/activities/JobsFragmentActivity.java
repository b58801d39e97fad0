package com.bridenor.android.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bridenor.android.R;

/**
 * Hosts the fragment named by the extra fragment_name (JobsFragment or JobAddEditFragment) in
 * R.id.container, with the intent extras (customer_id, cust_name) as its arguments. The fragments
 * set the result ("job") and replace each other on the back stack themselves.
 */
public class JobsFragmentActivity extends BridenorBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.activity_jobs_fragment);
        showBackButton(true);
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        Bundle extras = getIntent().getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), extras.getString("fragment_name"));
        fragment.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * A deleted job closes its edit screen; the list is created again so that it loads afresh.
     */
    @Override
    public void onDelete() {
        getSupportFragmentManager().popBackStackImmediate();
        showFragment();
    }

    @Override
    public boolean onBackButtonClick() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return false;
        }
        return true;
    }
}
