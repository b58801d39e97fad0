// Stand-in for CWAC LoaderEx's com.commonsware.cwac.loaderex.SQLiteCursorLoader (not served): loads a raw query.
package com.commonsware.cwac.loaderex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Runs rawQuery(sql, args) on the helper's readable database in the background and keeps the
 * cursor until the next load or a reset, like CursorLoader does for a content provider.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private final SQLiteOpenHelper helper;
    private final String sql;
    private final String[] args;
    private Cursor cursor;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String sql, String[] args) {
        super(context);
        this.helper = helper;
        this.sql = sql;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = helper.getReadableDatabase().rawQuery(sql, args);
        c.getCount(); // runs the query here, off the main thread
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        if (isReset()) {
            if (c != null) {
                c.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = c;
        if (isStarted()) {
            super.deliverResult(c);
        }
        if (old != null && old != c && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
