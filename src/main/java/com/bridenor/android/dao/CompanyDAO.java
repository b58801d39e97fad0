/*
 * Saves and counts rows of the Company table through the shared database from DatabaseUtil.
 * saveCompany writes one company from a JSON object, and getCount reports how many are active.
 */
package com.bridenor.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bridenor.android.storage.DatabaseUtil;

import org.json.JSONObject;

public abstract class CompanyDAO {
    /**
     * INSERT OR REPLACE means a second save with an existing COMP_ID overwrites that row instead
     * of adding a duplicate.
     */
    private static final String SAVE_COMPANY =
            "INSERT OR REPLACE INTO Company(COMP_ID,COMP_Name,COMP_Active) VALUES(?,?,?)";
    /**
     * Counts only rows with COMP_Active=1; the result stays 0 for an empty table or when the query
     * throws.
     */
    private final static String GET_COUNT="SELECT COUNT(COMP_ID) FROM Company WHERE COMP_Active=1";
    public static int getCount(){
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_COUNT, null);
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;
    }

    public static void saveCompany(JSONObject object){
        SQLiteStatement statement = null;
        try
        {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            statement = database.compileStatement(SAVE_COMPANY);
            // "id" is required: getInt throws when it is missing, and nothing is saved. "name" and
            // "active" fall back to "" and 0, so a company saved without "active" is left out of
            // getCount.
            statement.bindLong(1, object.getInt("id"));
            statement.bindString(2, object.optString("name"));
            statement.bindLong(3, object.optInt("active"));
            statement.execute();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
        finally
        {
            try
            {
                statement.close();
            }
            catch (Exception e) {}
        }
    }
}
