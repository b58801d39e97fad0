package com.bridenor.android.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * DatabaseUtil can be only be initialized once. This class can be used to
 * constants to onCreate() and onUpgrade() when initializing DatabaseUtil
 * 
 * @see com.bridenor.android.storage.DatabaseUtil
 * 
 */
public abstract class DatabaseConfig {
	/**
	 * Called when created database
	 * 
	 * @param db
	 */
	public abstract void onCreate(SQLiteDatabase db) throws Exception;

	/**
	 * Called when database version is upgraded
	 * 
	 * @param db
	 */
	public abstract void onUpgrade(SQLiteDatabase db) throws Exception;

}
