/*
 * Shows the Notifications rows in a two-line list fed by loader 0. onCreate builds the cursor
 * adapter and starts the loader, onLoadFinished and onLoaderReset swap the cursor in and out, and
 * the view binder sets each title's weight from its Read column. A tap reads the tapped row's key
 * and value from the adapter's current cursor, writes Read=1 for that row, restarts the loader so
 * the list rebinds, then starts the screen the key selects.
 */
package com.bridenor.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bridenor.android.R;
import com.bridenor.android.dao.NotificationsDAO;
import com.bridenor.android.storage.DatabaseUtil;

/**
 * Lists the stored push messages, newest first, unread ones in bold. Tapping one marks it read and
 * opens what it names: a URL, an invoice (OPEN_INV) or a payment (OPEN_PAY), by id.
 */
public class NotificationActivity extends BridenorBaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityLayout(R.layout.activity_notification);
        setTitle(R.string.notification_center);
        showBackButton(true);
        ListView list = findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"N_Alert", "S_TIME"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        // The binder only changes the typeface and returns false, so the adapter still fills in
        // the text itself; Read equal to 1 gives normal weight, any other value bold.
        adapter.setViewBinder((view, cursor, column) -> {
            if (view.getId() == android.R.id.text1) {
                ((TextView) view).setTypeface(null,
                        cursor.getInt(cursor.getColumnIndexOrThrow("Read")) == 1 ? Typeface.NORMAL : Typeface.BOLD);
            }
            return false;
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The shared cursor may sit on any row after binding, so it is moved to the tapped
        // position before N_Key and N_Value are read.
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        String key = c.getString(c.getColumnIndexOrThrow("N_Key"));
        String value = c.getString(c.getColumnIndexOrThrow("N_Value"));
        try {
            // The id the adapter passes in comes from the cursor's _id column, as CursorAdapter
            // requires; the update matches it against N_ID.
            DatabaseUtil.getDatabaseInstance().execSQL("UPDATE Notifications SET Read=1 WHERE N_ID=?", new Object[]{id});
            // Restarting loader 0 queries again, so the tapped row turns from bold to normal.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            // A key that matches none of the three branches is only marked read.
            if ("URL".equals(key)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            } else if ("OPEN_PAY".equals(key)) {
                startActivity(new PaymentLoadActivity.Builder().setId(value).setTransType("P").build(this));
            } else if ("OPEN_INV".equals(key)) {
                startActivity(new Intent(this, InvoiceDetailListActivity.class).putExtra("inv_id", value)
                        .putExtra("trans_type", "I"));
            }
        } catch (Exception e) {
            // Any failure, such as no app able to open a URL, is only printed; by then the row may
            // already be marked read.
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return NotificationsDAO.getNotificationCursor(this, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the adapter from reading one the loader has released.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onBackButtonClick() {
        return true;
    }
}
