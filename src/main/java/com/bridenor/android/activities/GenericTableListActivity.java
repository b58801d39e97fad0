/*
 * Hosts a GenericTableDataListFragment for one object code and title taken from the intent extras,
 * with refresh and add actions in the toolbar. Add opens GenericTableAddEditActivity in create
 * mode with the same extras. A RESULT_OK from that screen, or the refresh action, calls fetchData
 * on the fragment found by its tag.
 */
package com.bridenor.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import com.bridenor.android.R;
import com.bridenor.android.fragments.GenericTableDataListFragment;

public class GenericTableListActivity extends BridenorBaseActivity {

    public static final String ARG_OBJ_CODE = "arg_obj_code";
    public static final String ARG_TITLE = "arg_title";
    private static final int ID_ACTION_ADD = 10;
    private static final int ID_ACTION_REFRESH = 11;

    /**
     * Builds the extras that this screen, its fragment and the add/edit screen all read.
     */
    public static Intent getIntent(Context context, String objCode, String title) {
        Intent intent = new Intent(context, GenericTableListActivity.class);
        intent.putExtra(ARG_OBJ_CODE, objCode);
        intent.putExtra(ARG_TITLE, title);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton(true);
        setActivityLayout(R.layout.activity_generic_data_list);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setTitle(extras.getString(ARG_TITLE));
        }
        // After recreation the fragment manager restores the fragment, so it is added only on
        // first creation; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            GenericTableDataListFragment banksListFragment = GenericTableDataListFragment.newInstance();
            // The fragment gets this activity's extras, including the object code and title.
            banksListFragment.setArguments(extras);
            banksListFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content,
                            banksListFragment, GenericTableDataListFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onBackButtonClick() {
        // Always returns true, with no prompt before leaving.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, ID_ACTION_REFRESH, Menu.NONE, R.string.action_refresh)
                .setIcon(R.drawable.baseline_refresh_white_24), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, ID_ACTION_ADD, Menu.NONE, getString(R.string.label_add))
                .setIcon(R.drawable.baseline_add_white_24), MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case ID_ACTION_ADD:
                // Request code 1 is not checked later; onActivityResult acts on the result code
                // alone.
                startActivityForResult(GenericTableAddEditActivity.getIntentForNew(this, getIntent().getExtras()), 1);
                break;
            case ID_ACTION_REFRESH:
                refreshList();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void refreshList() {
        // The lookup returns null if the fragment is not attached yet, and then nothing is
        // refreshed.
        GenericTableDataListFragment f = (GenericTableDataListFragment) getSupportFragmentManager().findFragmentByTag(GenericTableDataListFragment.TAG);
        if (f != null)
            f.fetchData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK refreshes; cancelling or backing out of the add/edit screen leaves the
        // list as it is.
        switch (resultCode) {
            case Activity.RESULT_OK:
                refreshList();
                break;
        }
    }
}
