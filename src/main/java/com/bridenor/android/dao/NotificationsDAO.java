/*
 * Writes incoming notifications into the Notifications table and supplies a cursor loader that
 * lists them newest first for display.
 */
package com.bridenor.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.util.DateUtils;

import java.util.Date;

public abstract class NotificationsDAO {
    
    /**
     * Read is fixed to 0 in the SQL, so every inserted notification starts unread.
     */
    private static final String INSERT_NOTIFICATION = "INSERT INTO "+
            "Notifications(N_Key, N_Value, N_Alert, Read, S_TIME) VALUES(?,?,?,0,?)";

    /**
     * N_ID is aliased to _id because Android cursor adapters require that column, and descending
     * N_ID puts the latest insert first.
     */
    private final static String SQL_SELECT_NOTIFICATIONS =
            "SELECT N_ID AS _id, N_Alert, N_Key, N_Value, S_TIME, Read FROM Notifications ORDER BY N_ID DESC";

    
    public static void addNotitification(String alert, String key, String value) {
        SQLiteStatement statement = null;
        
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            statement = database.compileStatement(INSERT_NOTIFICATION);
            
            // Null arguments become "" because SQLiteStatement.bindString rejects null.
            if (value == null)
                value = "";
            
            if (alert == null)
                alert = "";

            statement.bindString(1, key == null ? "" : key);
            statement.bindString(2, value);
            statement.bindString(3, alert);
            // The stored time is the moment of insertion, formatted by DateUtils.getSqlDate.
            statement.bindString(4, DateUtils.getSqlDate(new Date()));

            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null)
                statement.close();
            DatabaseUtil.closeResource(null, null);
        }
    }

	/**
	 * The loader runs the fixed query through the shared open helper with no selection arguments,
	 * so every notification is returned.
	 */
	public static SQLiteCursorLoader getNotificationCursor(Context ctx, Bundle bundle) {
        
        return new SQLiteCursorLoader(ctx, DatabaseUtil.getmOpenHelper(),
                				SQL_SELECT_NOTIFICATIONS, null);

    }

}
