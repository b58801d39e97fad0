/*
 * Checks that the database the app opens through DatabaseUtil holds every table in TABLES and
 * exactly one System_Pref row.
 */
package com.bridenor.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridenor.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The schema in assets/database.sql, as the app creates it at start. */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {
    private static final String[] TABLES = {"System_Pref", "Customer", "Invoice_Header", "Cached_Invoice_Header",
            "Payment_Header", "Cached_Payment_Header", "Item", "Item_Price", "Price_Level", "Jobs", "Category",
            "Sales_Rep", "Status", "Referred", "Terms", "Payment_Methods", "Discount", "Tax", "Company", "Error_Code",
            "Request_Queue", "Sync_Data", "Notifications", "Print_Formats", "Report_Groups", "Payment_Gateways",
            "Saved_Cards"};

    @Test
    public void createsEveryTableTheDaosUseWithOneSystemPreferenceRow() throws Exception {
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every schema object; filtering on type='table' leaves out indexes,
        // views and triggers, and the names go into a set for lookup.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // The table name is the assertion message, so a failure names the missing table.
        for (String table : TABLES) assertTrue(table, tables.contains(table));
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM System_Pref", null)) {
            c.moveToFirst();
            // COUNT(*) always yields one row, so moveToFirst suffices; the table must hold exactly
            // one row, not zero or two.
            assertEquals(1, c.getInt(0));
        }
    }
}
