/*
 * Keeps a persistent queue of pending requests in the Request_Queue table, where each row holds a
 * table name, a data payload, a creation time and a local primary key. Producers add rows with
 * addToQueue, and a consumer reads one row at a time with getData and then deletes it by req_id
 * with removeData, or flags it with markAsReported. updateID and updateOther rewrite columns in
 * other tables by name. Every method gets the shared database from DatabaseUtil and releases its
 * statement or cursor in finally. Most failures are printed and replaced by a default result,
 * while updateID rethrows them.
 */
package com.bridenor.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.storage.DbException;
import com.bridenor.android.util.DateUtils;

import java.util.Date;

public class QueueDAO {
    private static final String GET_COUNT = "SELECT count(req_id) FROM Request_Queue";
    private static final String INSERT_INTO = "INSERT INTO Request_Queue(table_name,data,created_on,pk_id) VALUES(?,?,?,?)";
    /**
     * This returns a single row per call, so draining the queue takes one getData and removeData
     * round for each row.
     */
    private static final String GET_DATA = "SELECT req_id,data FROM Request_Queue LIMIT 1";
    private static final String DELETE_DATA = "DELETE FROM Request_Queue WHERE req_id=?";
    private static final String DISCARD_FROM_QUEUE = "DELETE FROM Request_Queue WHERE table_name=? AND pk_id=?";
    private static final String SET_REPORTED = "UPDATE Request_Queue SET reported=1 WHERE req_id=?";
    private static final String GET_REPORTED = "SELECT reported FROM Request_Queue WHERE req_id=?";

    /**
     * Counts the non-null req_id values, and returns 0 when the query fails.
     */
    public static int getQueueCount() {
        int res = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            c = db.rawQuery(GET_COUNT, null);
            if (c.moveToFirst()) {
                res = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = 0;
        } finally {
            // closeResource takes the statement first and the cursor second, with null for
            // whichever one is unused.
            DatabaseUtil.closeResource(null, c);
        }
        return res;
    }

    /**
     * Sets the reported flag on the matching row; an unknown reqId updates nothing, and errors are
     * swallowed, so the caller gets no signal either way.
     */
    public static void markAsReported(String reqId) {
        SQLiteStatement s = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            s = db.compileStatement(SET_REPORTED);
            s.bindString(1, reqId);
            s.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(s, null);
        }
    }

    /**
     * Reads the reported column as text and converts it with CommonsDAO.toBoolean, giving false
     * when the row is missing or the query fails.
     */
    public static boolean isReported(String reqId) {
        boolean res = false;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            c = db.rawQuery(GET_REPORTED, new String[]{reqId});
            // A fresh cursor starts before the first row, so moveToNext here acts like
            // moveToFirst.
            if (c.moveToNext()) {
                res = CommonsDAO.toBoolean(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return res;
    }

    /**
     * The created_on value is the current time formatted by DateUtils.getSqlDate, and req_id is
     * not bound here. Android's bindString rejects null, so a null argument lands in the catch and
     * nothing is inserted.
     */
    public static void addToQueue(String tn, String data, String idOnMobile) {
        SQLiteStatement s = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            s = db.compileStatement(INSERT_INTO);
            s.bindString(1, tn);
            s.bindString(2, data);
            s.bindString(3, DateUtils.getSqlDate(new Date()));
            s.bindString(4, idOnMobile);
            s.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(s, null);
        }
    }

    /**
     * Returns {req_id, data} for one queued row, or null when the queue is empty or the query
     * fails, so callers must check for null.
     */
    public static String[] getData() {
        String[] res = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            c = db.rawQuery(GET_DATA, null);
            if (c.moveToFirst()) {
                res = new String[2];
                res[0] = c.getString(0);
                res[1] = c.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return res;
    }

    /**
     * Deletes one row by req_id, normally the first element from getData. Only DbException is
     * caught, so other exceptions reach the caller.
     */
    public static void removeData(String id) {
        SQLiteStatement s = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            s = db.compileStatement(DELETE_DATA);
            s.bindString(1, id);
            s.execute();
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(s, null);
        }
    }

    /**
     * Removes every queued row for one table name and local pk_id, however many times that record
     * was queued.
     */
    public static void discardFromQueue(String tn, String id) {
        SQLiteStatement s = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            s = db.compileStatement(DISCARD_FROM_QUEUE);
            s.bindString(1, tn);
            s.bindString(2, id);
            s.execute();
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(s, null);
        }
    }

    /**
     * tn and fn are spliced into the SQL text and only the values are bound. For example, tn
     * "Orders", fn "id", idOnMobile "m12" and idRemote "845" give UPDATE Orders SET id=? WHERE
     * id=?, bound to 845 and m12. A null or empty idOnMobile returns without touching the
     * database, and errors are rethrown once the statement is closed.
     */
    public static void updateID(String tn, String fn, String idOnMobile, String idRemote) throws Exception {
        if (idOnMobile == null || idOnMobile.length() == 0) {
            return;
        }
        SQLiteStatement s = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            StringBuffer sb = new StringBuffer("UPDATE ").append(tn).append(" SET ").append(fn).append("=?")
                    .append(" WHERE ").append(fn).append("=?");
            s = db.compileStatement(sb.toString());
            // bindValue lets a null idRemote set the column to NULL.
            bindValue(s, 1, idRemote);
            bindValue(s, 2, idOnMobile);
            s.executeInsert();
        } catch (Exception e) {
            throw e;
        } finally {
            DatabaseUtil.closeResource(s, null);
        }
    }

    /**
     * Sets column to status on the rows of table tn where fn equals id, with names concatenated as
     * in updateID. Failures are printed and swallowed.
     */
    public static void updateOther(String tn, String column, String status, String fn, String id) {
        SQLiteStatement s = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            StringBuffer sb = new StringBuffer("UPDATE ").append(tn).append(" SET ").append(column).append("=?")
                    .append(" WHERE ").append(fn).append("=?");
            s = db.compileStatement(sb.toString());
            // the new value is bound so quotes in it cannot break the statement
            s.bindString(1, status);
            // When id is null it is bound as NULL, and fn=NULL is never true in SQL, so no row is
            // updated.
            bindValue(s, 2, id);
            s.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(s, null);
        }
    }

    /**
     * bindString cannot take null, so null values are sent to bindNull instead.
     */
    private static void bindValue(SQLiteStatement s, int index, String value) {
        if (value == null) {
            s.bindNull(index);
        } else {
            s.bindString(index, value);
        }
    }
}
