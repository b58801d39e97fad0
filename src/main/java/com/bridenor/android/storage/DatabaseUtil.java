package com.bridenor.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class for database Utility
 * 
 */

public class DatabaseUtil {

	/**
	 * Kept from the first init() call; the asset reader and deleteDB() use it after init()
	 * returns.
	 */
	private static Context context;
	private static String TAG = "DatabaseUtil";
	private static final String DATABASE_RESOURCE_FILE_NAME = "database.sql";

	private static DatabaseHelper mOpenHelper;
	private static String dbName = "";

	/**
	 * Initialize database; database.sql is run to execute required Sql
	 * statements when the database is created
	 * 
	 * @param context
	 * @param databaseName
	 * @param version
	 * @param config - DatabaseConfig are called when database version is upgraded or
	 *         created
	 */
	public static void init(Context context, String databaseName, int version, DatabaseConfig config) {
		// Only the first call takes effect; later calls with another name, version or config are
		// ignored until destroy() clears the helper.
		if (mOpenHelper == null) {
			DatabaseUtil.context = context;
			DatabaseHelper helper = new DatabaseHelper(context, databaseName, version, config);
			mOpenHelper = helper;
			dbName = databaseName;

			try {
				// Opening once here forces onCreate or onUpgrade to run now rather than on the
				// first real query; failures are only printed.
				helper.getWritableDatabase().close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Get Database instance if instance available otherwise throws
	 * DbException.
	 * 
	 * @return SQLiteDatabase
	 */
	public static SQLiteDatabase getDatabaseInstance() throws DbException {
		if (mOpenHelper == null)
			throw new DbException("DatabaseUtil.init() is not called.");
		// Each call returns the helper's shared connection, so callers should not close it if
		// others still use the database.
		return mOpenHelper.getWritableDatabase();
	}
	
	/**
	 * This convenience method would close all created resources.
	 * 
	 * @param sqliteStatement
	 * @param cursor
	 */
	public static void closeResource(SQLiteStatement sqliteStatement, Cursor cursor) {

		// Each close is guarded separately so a failure closing the statement still lets the
		// cursor be closed.
		if (sqliteStatement != null) {
			try {
				sqliteStatement.close();
			} catch (Exception e) {
			}

		}
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Helper class for Sqlite operation class for initializing and managing
	 * database life cycle and Delegate call for further customization once
	 * database was created created or upgraded.
	 * 
	 * @see #onCreate(SQLiteDatabase)
	 * @see #onUpgrade(SQLiteDatabase, int, int)
	 * 
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseConfig config;

		public DatabaseHelper(Context context, String databaseName, int databaseVersion, DatabaseConfig config) {
			super(context, databaseName, null, databaseVersion);
			this.config = config;

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The asset script runs before the config hook, so config.onCreate can rely on the
			// tables the script creates.
			execteStatement(db);

			if (null != config) {

				try {
					config.onCreate(db);
				} catch (Exception e) {
					// A failing hook is only logged; the open still succeeds and the version is
					// still recorded.
					Log.d(TAG, "" + e.getMessage());

				}

			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (null != config) {

				try {
					// Old and new version numbers are not passed on, so the config must work out
					// on its own what to migrate.
					config.onUpgrade(db);
				} catch (Exception e) {
					Log.d(TAG, "" + e.getMessage());

				}
			}

		}

	}

	/**
	 * Runs database.sql one line at a time: each non-blank line must hold one whole statement.
	 * Lines starting with "#" are skipped, but only when "#" is the first character.
	 */
	private static void execteStatement(SQLiteDatabase database) {
		InputStream inputStream = null;
		try {

			inputStream = context.getAssets().open(DATABASE_RESOURCE_FILE_NAME);
			if (null != inputStream) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() > 0 && !line.startsWith("#")) {
						try {
							// A failing statement is printed and skipped; later lines still run.
							database.execSQL(line);

						} catch (Exception exception) {
							exception.printStackTrace();
						}

					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Close opened database to clean up resources if any
	 * 
	 */
	public static void destroy() {
		if (mOpenHelper != null) {
			mOpenHelper.close();
			// Clearing the helper lets init() set up the database again.
			mOpenHelper = null;
		}
	}

	/**
	 * Delete Database
	 * 
	 */
	public static void deleteDB() {
		// The helper stays, so the next use creates the database afresh.
		mOpenHelper.close();

		// Uses the context and name from the last init(); throws if init() was never called.
		context.deleteDatabase(dbName);
	}

	/**
	 * @return the mOpenHelper
	 */
	public static DatabaseHelper getmOpenHelper() {
		return mOpenHelper;
	}

}
