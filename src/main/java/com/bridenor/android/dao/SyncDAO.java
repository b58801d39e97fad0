/*
 * Copies a JSON sync payload into local SQLite tables. saveSD is the entry point. It opens one
 * transaction on the shared static db through initSync, then passes each named JSON array to a
 * matching save method. Each save method upserts rows through one compiled statement,
 * deleteObjects then applies the delete list, and finishSync commits. Per-type timestamps in
 * Sync_Data are written only after that commit, on a separate database handle, and
 * getLastTimeStamp reads them back. The save methods need db to have been set by initSync, and
 * they print and swallow their own errors, so a failing type keeps its earlier rows and does not
 * stop the commit.
 */
package com.bridenor.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and is abstract, so it is never instantiated directly; callers use it
 * through its static methods.
 */
public abstract class SyncDAO {

	/**
	 * Connection shared by every save method and by deleteObjects during one sync. initSync sets
	 * it and finishSync clears it to null. While it is null, a save method fails at
	 * compileStatement inside its own try, so the call only prints a stack trace and writes
	 * nothing.
	 */
	public static SQLiteDatabase db;

	/**
	 * Each INSERT OR REPLACE replaces any existing row whose key collides with the incoming one.
	 * Sending a record again with the same id therefore overwrites the stored row instead of
	 * failing.
	 */
	private static final String SAVE_ITEM = "INSERT OR REPLACE INTO Item(ITEM_Item_ID,ITEM_Item_Code,ITEM_Description,ITEM_Taxable,ITEM_Active,ITEM_Category_ID, ITEM_deleted, ITEM_Cost) VALUES(?,?,?,?,?,?,?,?)";
	private static final String SAVE_CSR = "INSERT OR REPLACE INTO Sales_Rep(CSR_ID,CSR_Name,CSR_Sort,CSR_Active) VALUES(?,?,?,?)";
	private static final String SAVE_STATUS = "INSERT OR REPLACE INTO Status(STAT_Status_ID,STAT_Link_Code,STAT_Description,STAT_Sort) VALUES(?,?,?,?)";
	private static final String SAVE_REFERRED = "INSERT OR REPLACE INTO Referred(REF_Referred_ID,REF_Description,REF_Sort) VALUES(?,?,?)";
	private static final String SAVE_TERM = "INSERT OR REPLACE INTO Terms(TERM_ID,TERM_Description,TERM_Sort,TERM_Days) VALUES(?,?,?,?)";
	private static final String SAVE_PAYMENT_METHOD = "INSERT OR REPLACE INTO Payment_Methods(PMET_Method_ID,PMET_Method_Name,PMET_Method_Type,PMET_Sort) VALUES(?,?,?,?)";
	private static final String SAVE_DISCOUNTS = "INSERT OR REPLACE INTO Discount(DISC_ID,DISC_Description,DISC_Amt_Percent,DISC_Value,DISC_Sort) VALUES(?,?,?,?,?)";
	private static final String SAVE_PRICE_LEVEL = "INSERT OR REPLACE INTO Price_Level(PRIL_Price_Level_ID,PRIL_Description,PRIL_Sort) VALUES(?,?,?)";
	private static final String SAVE_ITEM_PRICE = "INSERT OR REPLACE INTO Item_Price(ITPR_UID,ITPR_Item_ID,ITPR_Price_Level_ID,ITPR_Price) VALUES(?,?,?,?)";
	private static final String SAVE_ERROR_CODE = "INSERT OR REPLACE INTO Error_Code(ERR_Error_ID,ERR_Description,ERR_Error_Type) VALUES(?,?,?)";
	/**
	 * Desc is single-quoted in the column list because DESC is an SQL keyword.
	 */
	private static final String SAVE_PRINT_FORMAT = "INSERT OR REPLACE INTO Print_Formats(Print_ID,Name,'Desc',Size,Object,URL) VALUES(?,?,?,?,?,?)";
	private static final String SAVE_REPORT_GROUPS = "INSERT OR REPLACE INTO Report_Groups(REPG_Group_ID, REPG_Object, REPG_Description, REPG_Sort) VALUES(?,?,?,?)";
	/**
	 * Has no WHERE clause, so it rewrites every row of System_Pref and never inserts; on an empty
	 * table it changes nothing. Its 42 placeholders line up with bind indexes 1 to 42 in
	 * saveSystemPreferences, so adding a column here means adding a bind at the same position
	 * there.
	 */
	private static final String SAVE_SYS_PREFS = "UPDATE System_Pref SET SYPR_Def_Customer_Item=?,SYPR_Def_Use_PO_Number=?,SYPR_Def_Use_Jobs=?," + "SYPR_Charge_Tax=?,SYPR_Def_Tax_Rate=?,SYPR_Def_Charge_Shipping=?,SYPR_Allow_Discounts=?," + "SYPR_Allow_Search_By_CSR_Inv=?,SYPR_Allow_Search_By_CSR_Pay=?,SYPR_Allow_AddEdit_Items=?," + "SYPR_Enable_Credits=?,SYPR_Enable_Refund=?,SYPR_Def_sys_item=?,SYPR_Def_Sys_Company=?,SYPR_Def_Sys_Price=?," + "SYPR_Show_Ads=?,SYPR_Enable_Est=?,SYPR_Enable_M_Comp=?," + "SYPR_Enable_M_Price=?,SYPR_Enable_C_Aging=?,SYPR_Enable_Statment=?,SYPR_Currency=?,SYPR_Date_Format=?,job_cust_f1=?,job_cust_f2=?,job_cust_f3=?,job_cust_f4=?,job_cust_f5=?," + "SYPR_Enable_Print=?,SYPR_Show_Cost=?,SYPR_Edit_Cost=?,SYPR_Show_Profit=?," + "SYPR_Enable_Reports=?,SYPR_Enable_Charts=?,SYPR_Enable_Report_Export=?,SYPR_Enable_Sign=?,SYPR_Enable_Logo=?," + "SYPR_Over_Invoice_Limit=?,SYPR_PO_Label=?,SYPR_Stm_Post_Send=?,SYPR_Home_Msg=?,SYPR_Def_Gateway=?";

	private static final String SAVE_JOB = "INSERT OR REPLACE INTO Jobs(JOBS_Job_ID,JOBS_Customer_ID," + "JOBS_Description,JOBS_Active,JOBS_deleted) VALUES(?,?,?,?,?)";
	private static final String SAVE_CATEGORY = "INSERT OR REPLACE INTO Category(CAT_Category_ID,CAT_Description,CAT_Sort) VALUES(?,?,?)";
	/**
	 * The 41 columns are bound by position in saveCustomerData, indexes 1 to 41 in this order.
	 * Inserting a column in the middle shifts every later index.
	 */
	private static final String SAVE_CUSTOMER = "INSERT OR REPLACE INTO Customer(CUST_Customer_ID,CUST_Title," + "CUST_First_Name," + "CUST_Last_Name," + "CUST_Company," + "CUST_Address_Number," + "CUST_Address_Street," + "CUST_Address2," + "CUST_City," + "CUST_State," + "CUST_Zip," + "CUST_Country," + "CUST_Work," + "CUST_Home," + "CUST_Mobile," + "CUST_Fax," + "CUST_Email1," + "CUST_Email2," + "CUST_Status," + "CUST_Active," + "CUST_Send_Invoice," + "CUST_Send_Pmt_Rcpt," + "CUST_Send_Statements," + "CUST_Send_Email," + "CUST_Send_Email_Address," + "CUST_Send_Mail," + "CUST_Send_Fax," + "CUST_Send_Fax_No," + "CUST_CSR_ID," + "CUST_Referred," + "CUST_Price_Level," + "CUST_Terms," + "CUST_Credit_Limit," + "CUST_Tax_Exempt," + "CUST_Tax_Exempt_No," + "CUST_Default_Item," + "CUST_Use_Jobs," + "CUST_Use_PO,CUST_def_comp_id, CUST_deleted,CUST_Note) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String SAVE_TAX = "INSERT OR REPLACE INTO Tax(TAX_ID,TAX_Rate,TAX_Description," + "TAX_Sort) VALUES(?,?,?,?)";
	private static final String SAVE_COMPANY = "INSERT OR REPLACE INTO Company(COMP_ID,COMP_Name,COMP_Active)" + " VALUES(?,?,?)";
	/**
	 * Looks up the row whose object_name equals the RecordType's toString value.
	 * SET_LAST_MODIFIED_DATETIME keeps one row per type only if object_name is unique in
	 * Sync_Data.
	 */
	private static final String GET_LAST_MODIFIED_DATETIME = "SELECT last_modified FROM Sync_Data WHERE object_name=?";
	private static final String SET_LAST_MODIFIED_DATETIME = "INSERT OR REPLACE INTO Sync_Data(object_name, last_modified) VALUES(?,?)";
	private static final String SAVE_SAVED_CARDS = "INSERT OR REPLACE INTO Saved_Cards ('SC_ID', 'SC_Desc','SC_Gateway_ID','SC_Customer_ID','SC_Sort','SC_Default') VALUES (?,?,?,?,?,?)";
	private static final String SAVE_PAYMENT_GATEWAYS = "INSERT OR REPLACE INTO Payment_Gateways ('PAYG_ID', 'PAYG_Company_ID','PAYG_Name','PAYG_Code','PAYG_Sort','PAYG_Key') VALUES (?,?,?,?,?,?)";


	/**
	 * Must run before any save method and must be paired with finishSync. It stores the handle in
	 * db and opens the transaction that all save and delete writes share, so those writes commit
	 * together when the transaction ends.
	 */
	public static void initSync() throws Exception {
		db = DatabaseUtil.getDatabaseInstance();
		db.beginTransaction();

	}

	/**
	 * The transaction is marked successful before it ends, which is what makes SQLite commit
	 * rather than roll back. db is cleared in finally even when ending fails, so a later sync must
	 * call initSync again. Any exception is rethrown to the caller.
	 */
	public static void finishSync() throws Exception {
		try {
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch(Exception ex) {
			throw ex;
		} finally {
			db = null;
		}
	}

	/**
	 * Upserts Item rows. Every save method below follows this shape. A null or empty array returns
	 * at once. One statement is compiled and reused for each row, bindings are cleared after each
	 * execute, and the statement is closed in finally. A missing or non-numeric id makes getInt
	 * throw, which ends the loop and skips all later rows but keeps the rows already written.
	 */
	public static void saveItemData(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_ITEM);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				// getInt also parses numeric strings, so an entry of {"id":"12"} binds 12.
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.optString("item_c"));
				statement.bindString(3, obj.optString("Desc"));
				statement.bindLong(4, obj.optInt("tax"));
				statement.bindLong(5, obj.optInt("active"));
				statement.bindLong(6, obj.optInt("cat"));
				// An absent del is stored as 0, meaning not deleted. An absent cost becomes 0.0
				// rather than the NaN that optDouble returns when no fallback is given.
				statement.bindLong(7, obj.optInt("del", 0));
				statement.bindDouble(8, obj.optDouble("cost", 0));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Unlike the item save, Desc and sort are read with strict getters, so an entry missing either
	 * one also ends the loop.
	 */
	public static void savePriceLevel(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_PRICE_LEVEL);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.getString("Desc"));
				statement.bindLong(3, obj.getInt("sort"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}


	/**
	 * All three fields are required, and the error type is bound as text; the first incomplete
	 * entry stops the remaining rows.
	 */
	public static void saveErrorCode(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_ERROR_CODE);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.getString("Desc"));
				statement.bindString(3, obj.getString("type"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Only save method with a try around each row. A malformed rep is printed and skipped while
	 * the loop carries on, so one bad entry does not drop the reps after it.
	 */
	public static void saveCSR(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_CSR);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				try {
					obj = array.getJSONObject(i);
					statement.bindLong(1, obj.getInt("id"));
					statement.bindString(2, obj.optString("name"));
					// sort and active are bound as text with fallbacks of "0" and "1", so a rep
					// sent without active is stored as active.
					statement.bindString(3, obj.optString("sort", "0"));
					statement.bindString(4, obj.optString("active", "1"));
					statement.execute();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				// Sits outside the inner try, so each row starts from cleared bindings even after
				// the previous row failed.
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * All four fields use strict getters, so any gap ends the loop. price is read as a double, so
	 * {"price": 12} binds 12.0.
	 */
	public static void saveItemPrice(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_ITEM_PRICE);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindLong(2, obj.getInt("item_id"));
				statement.bindLong(3, obj.getInt("price_l_id"));
				statement.bindDouble(4, obj.getDouble("price"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	public static void saveDiscounts(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_DISCOUNTS);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.optString("Desc"));
				// amt_pct is kept as text. val has no fallback, so optDouble reads an absent val
				// as NaN before it is bound.
				statement.bindString(3, obj.optString("amt_pct"));
				statement.bindDouble(4, obj.optDouble("val"));
				statement.bindLong(5, obj.optInt("sort"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Reads lowercase desc where most other types read Desc. JSON keys are case sensitive, so an
	 * entry that carries only Desc makes getString throw and ends the loop.
	 */
	public static void saveStatus(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_STATUS);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.getString("l_code"));
				statement.bindString(3, obj.getString("desc"));
				statement.bindLong(4, obj.getInt("sort"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Requires id, Desc and sort on every entry, like the category and price level saves.
	 */
	public static void saveReferred(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_REFERRED);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.getString("Desc"));
				statement.bindLong(3, obj.getInt("sort"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}


	public static void saveTerm(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_TERM);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.optString("Desc"));
				statement.bindLong(3, obj.optInt("sort"));
				// A term without days is stored as -1, which keeps it distinct from a term sent
				// with 0 days.
				statement.bindLong(4, obj.optInt("days", -1));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * desc and type are optional here, so an absent one is bound as an empty string rather than
	 * stopping the loop.
	 */
	public static void savePaymentMethod(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_PAYMENT_METHOD);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.optString("desc"));
				statement.bindString(3, obj.optString("type"));
				statement.bindLong(4, obj.optInt("sort"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}


	/**
	 * A job must have id, cust_id, Desc and active. Only the deleted flag is optional, and it
	 * falls back to 0.
	 */
	public static void saveJOBS(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_JOB);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindLong(2, obj.getInt("cust_id"));
				statement.bindString(3, obj.getString("Desc"));
				statement.bindLong(4, obj.getInt("active"));
				statement.bindLong(5, obj.optInt("del", 0));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}


	/**
	 * Every field is required; the first entry missing id, Desc or sort stops the remaining rows.
	 */
	public static void saveCategory(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_CATEGORY);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.getString("Desc"));
				statement.bindLong(3, obj.getInt("sort"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Only id is required. Every other field uses an opt getter, so absent text fields become
	 * empty strings and absent numbers become 0.
	 */
	public static void saveCustomerData(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_CUSTOMER);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.optString("title"));
				statement.bindString(3, obj.optString("f_name"));
				statement.bindString(4, obj.optString("l_name"));
				statement.bindString(5, obj.optString("comp"));
				statement.bindString(6, obj.optString("add_no"));
				statement.bindString(7, obj.optString("add_st"));
				statement.bindString(8, obj.optString("add2"));
				statement.bindString(9, obj.optString("city"));
				statement.bindString(10, obj.optString("state"));
				statement.bindString(11, obj.optString("zip"));
				statement.bindString(12, obj.optString("country"));
				statement.bindString(13, obj.optString("work"));
				statement.bindString(14, obj.optString("home"));
				statement.bindString(15, obj.optString("mobile"));
				statement.bindString(16, obj.optString("fax"));
				statement.bindString(17, obj.optString("email1"));
				statement.bindString(18, obj.optString("email2"));
				statement.bindLong(19, obj.optInt("stat"));
				statement.bindLong(20, obj.optInt("active"));
				statement.bindLong(21, obj.optInt("send_inv"));
				statement.bindLong(22, obj.optInt("send_rcpt"));
				statement.bindLong(23, obj.optInt("send_stmnt"));
				statement.bindString(24, obj.optString("send_email"));
				statement.bindString(25, obj.optString("send_email_add"));
				statement.bindLong(26, obj.optInt("send_mail"));
				statement.bindLong(27, obj.optInt("send_fax"));
				statement.bindString(28, obj.optString("send_fax_no"));
				statement.bindLong(29, obj.optInt("csr"));
				statement.bindLong(30, obj.optInt("referred"));
				statement.bindLong(31, obj.optInt("price_l"));
				statement.bindLong(32, obj.optInt("terms"));
				// The credit limit is read with optInt, so a fractional value is truncated:
				// 1500.75 is stored as 1500.
				statement.bindLong(33, obj.optInt("cr_lmt"));
				statement.bindLong(34, obj.optInt("tax_exempt"));
				statement.bindString(35, obj.optString("tax_no"));
				statement.bindLong(36, obj.optInt("def_item"));
				statement.bindLong(37, obj.optInt("use_job"));
				statement.bindLong(38, obj.optInt("use_po"));
				statement.bindLong(39, obj.optInt("def_comp_id"));
				statement.bindLong(40, obj.optInt("del", 0));
				statement.bindString(41, obj.optString("note"));

				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}


	/**
	 * Save TAX Data
	 */
	public static void saveTax(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_TAX);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				// An absent rate is stored as 0 rather than NaN; only id is required.
				statement.bindDouble(2, obj.optDouble("rate", 0));
				statement.bindString(3, obj.optString("Desc"));
				statement.bindLong(4, obj.optInt("sort"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}// end saveTax()

	/**
	 * Requires only id; name and active fall back to an empty string and 0.
	 */
	public static void saveCompany(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_COMPANY);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.optString("name"));
				statement.bindLong(3, obj.optInt("active"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Unlike the other saves, each entry runs the same unconditional UPDATE. Every entry
	 * overwrites all System_Pref rows, so the last entry in the array wins. Bindings are not
	 * cleared between entries, and every index is bound again on each pass.
	 */
	public static void saveSystemPreferences(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_SYS_PREFS);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindString(1, obj.optString("def_cust_item"));
				statement.bindString(2, obj.optString("def_use_po"));
				statement.bindString(3, obj.optString("def_use_jobs"));
				statement.bindString(4, obj.optString("def_charge_tax"));
				statement.bindString(5, obj.optString("def_tax_id"));
				statement.bindString(6, obj.optString("def_charge_ship"));
				statement.bindString(7, obj.optString("allow_disc"));
				statement.bindString(8, obj.optString("search_csr_inv"));
				statement.bindString(9, obj.optString("search_csr_pay"));
				statement.bindString(10, obj.optString("edit_item"));
				statement.bindString(11, obj.optString("enable_credit"));
				statement.bindString(12, obj.optString("enable_refund"));
				statement.bindString(13, obj.optString("def_sys_item"));
				statement.bindString(14, obj.optString("def_comp_id"));
				statement.bindString(15, obj.optString("def_sys_price"));
				// Indexes 16 to 21 are bound as integers through optLong, so absent flags become
				// 0. The other indexes are bound as text.
				statement.bindLong(16, obj.optLong("show_adds"));
				statement.bindLong(17, obj.optLong("enable_est"));
				statement.bindLong(18, obj.optLong("enable_m_comp"));
				statement.bindLong(19, obj.optLong("enable_m_price"));
				statement.bindLong(20, obj.optLong("enable_c_aging"));
				statement.bindLong(21, obj.optLong("enable_statement"));
				statement.bindString(22, obj.optString("currency"));
				statement.bindString(23, obj.optString("date_format"));
				statement.bindString(24, obj.optString("job_cust_f1"));
				statement.bindString(25, obj.optString("job_cust_f2"));
				statement.bindString(26, obj.optString("job_cust_f3"));
				statement.bindString(27, obj.optString("job_cust_f4"));
				statement.bindString(28, obj.optString("job_cust_f5"));
				statement.bindString(28, obj.optString("job_cust_f5"));
				statement.bindString(29, obj.optString("enable_mob_print"));
				statement.bindString(30, obj.optString("show_cost"));
				statement.bindString(31, obj.optString("edit_cost"));
				statement.bindString(32, obj.optString("show_profit"));
				statement.bindString(33, obj.optString("enable_reports"));
				statement.bindString(34, obj.optString("enable_charts"));
				statement.bindString(35, obj.optString("enable_reports_exp"));
				// Absent sign, logo and invoice-limit flags fall back to "0", an absent PO label
				// to an empty string, and stm_post_send to "S".
				statement.bindString(36, obj.optString("enable_sign", "0"));
				statement.bindString(37, obj.optString("enable_logo", "0"));
				statement.bindString(38, obj.optString("over_inv_limit", "0"));
				statement.bindString(39, obj.optString("def_po_label", ""));
				statement.bindString(40, obj.optString("stm_post_send", "S"));
				statement.bindString(41, obj.optString("home_msg"));
				// An absent def_gateway is stored as 0.
				statement.bindLong(42, obj.optInt("def_gateway"));

				statement.execute();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}


	/**
	 * Gets its handle from DatabaseUtil instead of db, so it works outside an initSync and
	 * finishSync pair. For RecordType ITEM it returns the last_modified text stored under ITEM's
	 * toString value.
	 */
	public static String getLastTimeStamp(Constants.DB.SyntData.RecordType type) {
		Cursor c = null;
		String result = null;
		try {
			SQLiteDatabase db2 = DatabaseUtil.getDatabaseInstance();
			c = db2.rawQuery(GET_LAST_MODIFIED_DATETIME, new String[]{type.toString()});
			// Only the first matching row is read.
			if(c.moveToNext()) {
				result = c.getString(0);
			}
			// an empty string means no timestamp was stored; null means the lookup failed
			if(null == result) {
				result = "";
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);

		}
		return result;
	}

	/**
	 * Like getLastTimeStamp, it uses its own handle and does not need db. A failure is printed and
	 * swallowed, and the previously stored timestamp stays unchanged.
	 */
	public static void setLastTimeStamp(Constants.DB.SyntData.RecordType type, String dateTime) {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db2 = DatabaseUtil.getDatabaseInstance();
			statement = db2.compileStatement(SET_LAST_MODIFIED_DATETIME);
			statement.bindString(1, type.toString());
			statement.bindString(2, dateTime);
			statement.execute();

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);

		}
	}

	/**
	 * Only id is required; name, desc, size, object and url fall back to empty strings.
	 */
	public static void savePrintFormats(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_PRINT_FORMAT);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.optString("name"));
				statement.bindString(3, obj.optString("desc"));
				statement.bindString(4, obj.optString("size"));
				statement.bindString(5, obj.optString("object"));
				statement.bindString(6, obj.optString("url"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Only id is required; object and desc fall back to empty strings and sort falls back to 0.
	 */
	public static void saveReportGroups(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_REPORT_GROUPS);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindString(2, obj.optString("object"));
				statement.bindString(3, obj.optString("desc"));
				statement.bindLong(4, obj.optInt("sort"));
				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Accepts either a full payload nested under the static response key or, when that key is
	 * absent, a bare payload from which only sys_pref is saved. Both branches end by calling
	 * CommonsDAO.loadSystemPreference. An exception that escapes to the outer catch, such as one
	 * rethrown by finishSync, skips that call.
	 */
	public static void saveSD(JSONObject rObj) {
		try {
			JSONObject obj = rObj.optJSONObject(Constants.Response.Static.staticR);
			if(obj != null) {
				// The data version is saved before the transaction opens, so it is kept even if
				// the commit later fails.
				if(obj.has("ver")) {
					User.getInstance().saveDataVersion(obj.optString("ver", "0"));
				}
				initSync();
				// deleteObjects runs after every upsert. A record that appears both in its array
				// and in the delete list therefore ends up deleted or flagged.
				saveCustomerData(obj.optJSONArray("customer"));
				saveItemData(obj.optJSONArray("item"));
				savePriceLevel(obj.optJSONArray("price_l"));
				saveErrorCode(obj.optJSONArray("error_code"));
				saveDiscounts(obj.optJSONArray("disc"));
				saveCSR(obj.optJSONArray("csr"));
				saveItemPrice(obj.optJSONArray("item_price"));
				saveStatus(obj.optJSONArray("status"));
				saveReferred(obj.optJSONArray("referred"));
				saveTerm(obj.optJSONArray("term"));
				savePaymentMethod(obj.optJSONArray("payment_methods"));
				saveJOBS(obj.optJSONArray("job"));
				saveCategory(obj.optJSONArray("category"));
				saveTax(obj.optJSONArray("tax"));
				saveSystemPreferences(obj.optJSONArray("sys_pref"));
				saveCompany(obj.optJSONArray("company"));
				savePrintFormats(obj.optJSONArray("print_format"));
				saveReportGroups(obj.optJSONArray("report_group"));
				savePaymentGateways(obj.optJSONArray("payment_gateway"));
				saveSavedCards(obj.optJSONArray("c_card"));
				deleteObjects(obj.optJSONArray("delete"));

				// Commits every write above in one step. The timestamps are written after it, so a
				// commit that throws jumps to the catch and leaves them unchanged.
				finishSync();
				// Each timestamp is written only when its key is present. A payload without
				// cust_date_s, for example, keeps the customer timestamp from the previous sync.
				if(obj.has("item_date_s")) {
					setLastTimeStamp(Constants.DB.SyntData.RecordType.ITEM, obj.optString("item_date_s"));
				}
				if(obj.has("item_price_date_s")) {
					setLastTimeStamp(Constants.DB.SyntData.RecordType.ITEM_PRICE, obj.optString("item_price_date_s"));
				}
				if(obj.has("cust_date_s")) {
					setLastTimeStamp(Constants.DB.SyntData.RecordType.CUSTOMER, obj.optString("cust_date_s"));
				}
				if(obj.has("jobs_date_s")) {
					setLastTimeStamp(Constants.DB.SyntData.RecordType.JOBS, obj.optString("jobs_date_s"));
				}
				if(obj.has("del_date_s")) {
					setLastTimeStamp(Constants.DB.SyntData.RecordType.DELETED_OBJECT, obj.optString("del_date_s"));
				}
				if(obj.has("c_card_date_s")) {
					setLastTimeStamp(Constants.DB.SyntData.RecordType.SAVED_CARDS, obj.optString("c_card_date_s"));
				}
			} else {
				// Without the static section only system preferences are refreshed. The UPDATE
				// still runs inside initSync and finishSync because saveSystemPreferences writes
				// through db.
				initSync();
				saveSystemPreferences(rObj.optJSONArray("sys_pref"));
				finishSync();
			}
			CommonsDAO.loadSystemPreference();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The key is read from card_id rather than id, and the gateway from gatway_id. def falls back
	 * to 0.
	 */
	public static void saveSavedCards(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_SAVED_CARDS);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("card_id"));
				statement.bindString(2, obj.optString("desc"));
				statement.bindLong(3, obj.optInt("gatway_id"));
				statement.bindLong(4, obj.optInt("cust_id"));
				statement.bindLong(5, obj.optInt("sort"));
				statement.bindLong(6, obj.optInt("def", 0));

				statement.execute();
				statement.clearBindings();
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Besides the upsert, records the first gateway id as the default while
	 * SystemPreference.defPaymentGateway is still 0. With rows 5 then 7 and a starting default of
	 * 0, the default becomes 5, and row 7 leaves it alone.
	 */
	public static void savePaymentGateways(JSONArray array) {
		SQLiteStatement statement = null;
		if(array == null || array.length() <= 0) { return; }
		try {
			statement = db.compileStatement(SAVE_PAYMENT_GATEWAYS);
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				obj = array.getJSONObject(i);
				statement.bindLong(1, obj.getInt("id"));
				statement.bindLong(2, obj.optInt("comp_id", 0));
				statement.bindString(3, obj.optString("name"));
				statement.bindString(4, obj.optString("code"));
				statement.bindLong(5, obj.optInt("sort", 0));
				statement.bindString(6, obj.optString("key"));

				statement.execute();
				statement.clearBindings();
				// Checked after execute, so a row whose write throws never becomes the default.
				if(SystemPreference.defPaymentGateway == 0) {
					SystemPreference.defPaymentGateway = obj.optInt("id");
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Runs on db inside the sync transaction. Each entry gives a type code in obj and a key in id.
	 * ITEM and CUST rows are flagged through their deleted column, every other listed code deletes
	 * its row, and unknown codes fall to default and are ignored. For {"obj":"TAX","id":"3"}, the
	 * Tax row with TAX_ID 3 is removed.
	 */
	public static void deleteObjects(JSONArray array) {
		if(array == null || array.length() <= 0) { return; }
		try {
			JSONObject obj;
			for(int i = 0; i < array.length(); i++) {
				// One try wraps the whole loop, so an exception on any entry skips every entry
				// after it.
				obj = array.optJSONObject(i);
				String type = obj.optString("obj");
				// id is read as text and passed as a selection argument; an absent id becomes an
				// empty string.
				String objectId = obj.optString("id");
				switch(type) {
					case "ITEM": {
						// items are only flagged as deleted, not removed
						ContentValues itemValues = new ContentValues();
						itemValues.put("ITEM_deleted", "1");
						db.update("Item", itemValues, "ITEM_Item_ID=?", new String[]{objectId});
						break;
					}
					case "TAX":
						db.delete("Tax", "TAX_ID=?", new String[]{objectId});
						break;
					case "CAT":
						db.delete("Category", "CAT_Category_ID=?", new String[]{objectId});
						break;
					case "PRILE":
						db.delete("Price_Level", "PRIL_Price_Level_ID=?", new String[]{objectId});
						break;
					case "PAYM":
						db.delete("Payment_Methods", "PMET_Method_ID=?", new String[]{objectId});
						break;
					case "CCRD":
						db.delete("Saved_Cards", "SC_ID=?", new String[]{objectId});
						break;
					case "CUREF":
						db.delete("Referred", "REF_Referred_ID=?", new String[]{objectId});
						break;
					case "TERMS":
						db.delete("Terms", "TERM_ID=?", new String[]{objectId});
						break;
					case "STAT":
						db.delete("Status", "STAT_Status_ID=?", new String[]{objectId});
						break;
					case "DISC":
						db.delete("Discount", "DISC_ID=?", new String[]{objectId});
						break;
					case "ITPR":
						db.delete("Item_Price", "ITPR_UID=?", new String[]{objectId});
						break;
					// Customers are flagged with CUST_deleted rather than removed, the same way
					// items are.
					case "CUST":
						ContentValues cv = new ContentValues();
						cv.put("CUST_deleted", "1");
						db.update("Customer", cv, "CUST_Customer_ID=?", new String[]{objectId});
						break;
					default:
						break;
				}
			}


		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}

}
