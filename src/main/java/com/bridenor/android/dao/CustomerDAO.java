/*
 * Static helpers that read and write customer and job rows in the app's SQLite database, reached
 * through the shared instance from DatabaseUtil. Server data flows in as JSON keyed by Customer
 * column names, getServerCustomerJson renames those keys to the short keys that saveCustomer
 * binds, and saveCustomer then updates or inserts the row. On the read side, getCustomerDetail
 * returns a row as JSON, the name helpers resolve display names, and getCustomerCursor builds a
 * sorted, filtered loader for the customer list. Each method catches its own exceptions, so
 * callers see null, an unchanged input or partly filled data, not an error.
 */
package com.bridenor.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.bridenor.android.activities.CustomerListActivity;
import com.bridenor.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state: every method is static and opens its cursor or statement per call, closing it
 * through DatabaseUtil.closeResource.
 */
public class CustomerDAO {

	/**
	 * Local key column of Customer; the lookups here also match CUST_bb_id, so either id can be
	 * passed.
	 */
	public static final String PK_CUSTOMER_ID = "CUST_Customer_ID";
	
	public static final String TABLE_CUSTOMER = "Customer";
	
	/**
	 * LEFT JOINs turn the foreign-key ids into their descriptions (status, sales rep, referral,
	 * price level, terms, default item code), and still return the customer when a lookup row is
	 * missing, with null in those columns. The same id fills both placeholders, so it matches on
	 * either the local id or the bb id.
	 */
	private static final String GET_CUSTOMER_DETAIL = "SELECT CUST_Customer_ID,CUST_Title,CUST_First_Name,CUST_Last_Name,CUST_Company,CUST_Address_Number,CUST_Address_Street,CUST_Address2,CUST_City,CUST_State,CUST_Zip,CUST_Country,CUST_Work,CUST_Home,CUST_Mobile,CUST_Fax,CUST_Email1,CUST_Email2,STAT_Description,CUST_Active,CUST_Note," +
			"CUST_Send_Invoice,CUST_Send_Pmt_Rcpt,CUST_Send_Statements,CUST_Send_Email,CUST_Send_Email_Address,CUST_Send_Mail,CUST_Send_Fax,CUST_Send_Fax_No,CSR_Name,REF_Description,PRIL_Description,TERM_Description,CUST_Credit_Limit,CUST_Tax_Exempt,CUST_Tax_Exempt_No,ITEM_Item_Code,CUST_Use_Jobs,CUST_Use_PO,CUST_bb_id,CUST_def_comp_id,CUST_Send_Stm " +
			"FROM Customer " +
			"LEFT JOIN Sales_Rep ON CUST_CSR_ID=CSR_ID " +
			"LEFT JOIN Status ON CUST_Status=STAT_Status_ID " +
			"LEFT JOIN Referred ON CUST_Referred=REF_Referred_ID " +
			"LEFT JOIN Price_Level ON CUST_Price_Level=PRIL_Price_Level_ID " +
			"LEFT JOIN Terms ON CUST_Terms=TERM_ID " +
			"LEFT JOIN Item ON CUST_Default_Item=ITEM_Item_ID " +
			"WHERE CUST_Customer_ID=? OR CUST_bb_id=?";
	
	/**
	 * Unlike the detail query, this keeps the raw foreign-key columns (CUST_Status, CUST_Terms,
	 * and so on), which are the names getServerCustomerJson reads.
	 */
	private static final String GET_CUSTOMER_RAW_DETAIL = "SELECT * FROM Customer WHERE CUST_Customer_ID=? OR CUST_bb_id=?";
	
	private static final String GET_CUSTOMER_NAME = "SELECT CUST_First_Name, CuST_Last_Name, CUST_Company FROM Customer WHERE CUST_Customer_ID=?";
	
	/**
	 * In SQLite, || with a NULL operand yields NULL, so a NULL first or last name makes the whole
	 * first column NULL; setCustomerName then falls back to the company column.
	 */
	private static final String GET_FULL_NAME = "SELECT CUST_First_Name||' '||CUST_Last_Name, CUST_Company FROM Customer WHERE CUST_Customer_ID=?";
	
	/**
	 * #1 is a token that getCustomerCursor replaces with a name expression before running the
	 * query. The _id alias is the row id column that Android cursor adapters expect. Name falls
	 * back to the company only when both name parts have length zero. The first placeholder takes
	 * the active threshold chosen in getCustomerCursor.
	 */
	private static final String GET_CUSTOMER = "SELECT CUST_Customer_ID AS _id,  CASE  WHEN length(CUST_Last_Name) = 0 AND length(CUST_First_Name) = 0 THEN CUST_Company ELSE #1 END AS Name, TRIM(CUST_Company ||' '|| CUST_Address_Number ||' '||  CUST_Address_Street ||' '||  CUST_Address2 ||' '||  CUST_City ||' '||  CUST_State ||' '||  CUST_Zip ||' '||  CUST_Country) AS Detail, CUST_Active, CUST_Company, CUST_First_Name FROM Customer " +
			"WHERE CUST_Active>? AND CUST_deleted=0 ";
	
	/**
	 * Sixteen LIKE placeholders, one per searched column; getCustomerCursor must supply exactly
	 * sixteen pattern arguments after the active threshold, in this order.
	 */
	private static final String FILTER_CUSTOMER = " AND (CUST_First_Name LIKE ? OR CUST_Last_Name LIKE ? " +
			"OR CUST_Company LIKE ? OR CUST_Home LIKE ? " +
			"OR CUST_Work LIKE ? OR CUST_Mobile LIKE ? " +
			"OR CUST_Fax LIKE ? OR CUST_Email1 LIKE ? " +
			"OR CUST_Email2 LIKE ? OR CUST_City LIKE ? " +
			"OR CUST_State LIKE ? OR CUST_Country LIKE ? " +
			"OR CUST_Address_Number LIKE ? OR CUST_Address_Street LIKE ? " +
			"OR CUST_Address2 LIKE ? OR CUST_Zip LIKE ?) ";
	
	/**
	 * Forty-two columns and forty-two placeholders, grouped line by line to match. saveCustomer
	 * binds positions 1 to 42 in this column order, so adding a column means changing the list,
	 * the placeholders and the binds together.
	 */
	private static final String INSERT_CUSTOMER = 
			"INSERT INTO Customer(CUST_Customer_ID,CUST_Title,CUST_First_Name,CUST_Last_Name,CUST_Company,CUST_Address_Number,CUST_Address_Street," +
										"CUST_Address2,CUST_City,CUST_State,CUST_Zip,CUST_Country,CUST_Work,CUST_Home,CUST_Mobile,CUST_Fax," +
									"CUST_Email1,CUST_Email2,CUST_Status,CUST_Active,CUST_Send_Invoice,CUST_Send_Pmt_Rcpt," +
									"CUST_Send_Statements,CUST_Send_Email,CUST_Send_Email_Address,CUST_Send_Mail,CUST_Send_Fax,CUST_Send_Fax_No," +
									"CUST_CSR_ID,CUST_Referred,CUST_Price_Level,CUST_Terms,CUST_Credit_Limit,CUST_Tax_Exempt," +
									"CUST_Tax_Exempt_No,CUST_Default_Item,CUST_Use_Jobs,CUST_Use_PO,CUST_bb_id,CUST_def_comp_id," +
									"CUST_Note,CUST_Send_Stm) " +
			"VALUES(?,?,?,?,?,?,?," +
					"?,?,?,?,?,?,?,?,?," +
					"?,?,?,?,?,?," +
					"?,?,?,?,?,?," +
					"?,?,?,?,?,?," +
					"?,?,?,?,?,?," +
					"?,?)";
	
	/**
	 * Forty SET columns followed by two WHERE placeholders, forty-two binds in all. Neither id
	 * column is in the SET list, so an update never changes a customer's keys.
	 */
	private static final String UPDATE_CUSTOMER = 
			"UPDATE Customer SET CUST_Title=?,CUST_First_Name=?,CUST_Last_Name=?," +
								"CUST_Company=?,CUST_Address_Number=?,CUST_Address_Street=?," +
								"CUST_Address2=?,CUST_City=?,CUST_State=?,CUST_Zip=?,CUST_Country=?," +
								"CUST_Work=?,CUST_Home=?,CUST_Mobile=?,CUST_Fax=?,CUST_Email1=?," +
								"CUST_Email2=?,CUST_Status=?,CUST_Active=?,CUST_Send_Invoice=?," +
								"CUST_Send_Pmt_Rcpt=?,CUST_Send_Statements=?,CUST_Send_Email=?," +
								"CUST_Send_Email_Address=?,CUST_Send_Mail=?,CUST_Send_Fax=?," +
								"CUST_Send_Fax_No=?,CUST_CSR_ID=?,CUST_Referred=?,CUST_Price_Level=?," +
								"CUST_Terms=?,CUST_Credit_Limit=?,CUST_Tax_Exempt=?,CUST_Tax_Exempt_No=?," +
								"CUST_Default_Item=?,CUST_Use_Jobs=?,CUST_Use_PO=?,CUST_def_comp_id=?," +
								"CUST_Note=?,CUST_Send_Stm=? " +
			"WHERE CUST_Customer_ID=? OR CUST_bb_id=?";
	
	/**
	 * On a uniqueness clash in Jobs, SQLite's OR REPLACE deletes the clashing row and inserts this
	 * one, so the same call both creates and overwrites a job.
	 */
	private static final String INSERT_OR_UPDATE_JOB = 
			"INSERT OR REPLACE INTO Jobs(JOBS_Job_ID,JOBS_Customer_ID,JOBS_Description,JOBS_Active) VALUES(?,?,?,?)";
	
	/**
	 * Resolves a bb id to the row's local CUST_Customer_ID.
	 */
	private static final String CUST_CURRENT_ID = "SELECT CUST_Customer_ID FROM Customer WHERE CUST_bb_id=?";
	
	/**
	 * Returns null when no row matches or the query fails. Otherwise it copies the first matching
	 * row, with each column read as a string under its column name. Android's JSONObject.put drops
	 * the key when the value is null, so NULL columns are absent and later optString calls see an
	 * empty string. With isRaw the keys are the plain Customer column names.
	 */
	public static JSONObject getCustomerDetail(String custId, boolean isRaw) {
		Cursor c = null;
		JSONObject customer = null; 
		try {
			// The id is passed twice because the query tests it against both CUST_Customer_ID and
			// CUST_bb_id.
			c = DatabaseUtil.getDatabaseInstance().rawQuery(
					isRaw ? GET_CUSTOMER_RAW_DETAIL : GET_CUSTOMER_DETAIL, new String[]{custId, custId});
			if(c.moveToFirst()) {
				customer = new JSONObject();
				for(int i=0; i<c.getColumnCount(); i++)
					customer.put(c.getColumnName(i), c.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return customer;
	}
	
	/**
	 * Falls back to the argument itself when no row has that bb id or the query fails. For
	 * example, if bb id "A7" belongs to a row whose local id is "12", the result is "12"; an
	 * unknown "A7" comes back as "A7".
	 */
	public static String getCustomerCurrentRealID(String bb_id) {
		String custId=bb_id;
		Cursor c = null;
		try {
			c = DatabaseUtil.getDatabaseInstance().rawQuery(CUST_CURRENT_ID, new String[]{bb_id});
			if(c != null && c.moveToFirst()) custId=c.getString(0);
		} catch (Exception e) {
			
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return custId;
	}
	
	/**
	 * A cust_id other than "0" takes the update path, matched on either id column. A missing
	 * cust_id reads as an empty string and also goes that way. Every value is bound as a string
	 * from optString, so absent keys store empty strings, not NULL. Failures are printed and
	 * swallowed, so the caller cannot tell whether the row was saved.
	 */
	public static void saveCustomer(JSONObject customer) {
		SQLiteStatement stmp = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			if(!customer.optString("cust_id").equals("0")) {
				//update customer
				stmp = db.compileStatement(UPDATE_CUSTOMER);
				// Bind positions 1 to 40 follow the SET order of UPDATE_CUSTOMER exactly.
				stmp.bindString(1, customer.optString("title"));
				stmp.bindString(2, customer.optString("f_name"));
				stmp.bindString(3, customer.optString("l_name"));
				stmp.bindString(4, customer.optString("comp"));
				stmp.bindString(5, customer.optString("adr_no"));
				stmp.bindString(6, customer.optString("adr_st"));
				stmp.bindString(7, customer.optString("adr2"));
				stmp.bindString(8, customer.optString("city"));
				stmp.bindString(9, customer.optString("state"));
				stmp.bindString(10, customer.optString("zip"));
				stmp.bindString(11, customer.optString("country"));
				stmp.bindString(12, customer.optString("work"));
				stmp.bindString(13, customer.optString("home"));
				stmp.bindString(14, customer.optString("mobile"));
				stmp.bindString(15, customer.optString("fax"));
				stmp.bindString(16, customer.optString("email1"));
				stmp.bindString(17, customer.optString("email2"));
				stmp.bindString(18, customer.optString("stat"));
				stmp.bindString(19, customer.optString("active"));
				stmp.bindString(20, customer.optString("send_inv"));
				stmp.bindString(21, customer.optString("send_rcpt"));
				stmp.bindString(22, customer.optString("send_stmnt"));
				stmp.bindString(23, customer.optString("send_email"));
				stmp.bindString(24, customer.optString("send_email_add"));
				stmp.bindString(25, customer.optString("send_mail"));
				stmp.bindString(26, customer.optString("send_fax"));
				stmp.bindString(27, customer.optString("send_fax_no"));
				stmp.bindString(28, customer.optString("csr"));
				stmp.bindString(29, customer.optString("referred"));
				stmp.bindString(30, customer.optString("price_l"));
				stmp.bindString(31, customer.optString("terms"));
				stmp.bindString(32, customer.optString("cr_lmt"));
				stmp.bindString(33, customer.optString("tax_exempt"));
				stmp.bindString(34, customer.optString("tax_no"));
				stmp.bindString(35, customer.optString("def_item"));
				stmp.bindString(36, customer.optString("use_job"));
				stmp.bindString(37, customer.optString("use_po"));
				stmp.bindString(38, customer.optString("def_comp_id"));
				stmp.bindString(39, customer.optString("note"));
				stmp.bindString(40, customer.optString("send_stm_post"));
				// Positions 41 and 42 fill the two WHERE placeholders with the same id.
				stmp.bindString(41, customer.optString("cust_id"));
				stmp.bindString(42, customer.optString("cust_id"));
				stmp.executeInsert();
			} else {
				//new customer
				stmp = db.compileStatement(INSERT_CUSTOMER);
				// A new row stores cust_id_bb both as CUST_Customer_ID (position 1) and as
				// CUST_bb_id (position 39), so the later lookups by either column find it.
				String cId = customer.optString("cust_id_bb");
				stmp.bindString(1, cId);
				stmp.bindString(2, customer.optString("title"));
				stmp.bindString(3, customer.optString("f_name"));
				stmp.bindString(4, customer.optString("l_name"));
				stmp.bindString(5, customer.optString("comp"));
				stmp.bindString(6, customer.optString("adr_no"));
				stmp.bindString(7, customer.optString("adr_st"));
				stmp.bindString(8, customer.optString("adr2"));
				stmp.bindString(9, customer.optString("city"));
				stmp.bindString(10, customer.optString("state"));
				stmp.bindString(11, customer.optString("zip"));
				stmp.bindString(12, customer.optString("country"));
				stmp.bindString(13, customer.optString("work"));
				stmp.bindString(14, customer.optString("home"));
				stmp.bindString(15, customer.optString("mobile"));
				stmp.bindString(16, customer.optString("fax"));
				stmp.bindString(17, customer.optString("email1"));
				stmp.bindString(18, customer.optString("email2"));
				stmp.bindString(19, customer.optString("stat"));
				stmp.bindString(20, customer.optString("active"));
				stmp.bindString(21, customer.optString("send_inv"));
				stmp.bindString(22, customer.optString("send_rcpt"));
				stmp.bindString(23, customer.optString("send_stmnt"));
				stmp.bindString(24, customer.optString("send_email"));
				stmp.bindString(25, customer.optString("send_email_add"));
				stmp.bindString(26, customer.optString("send_mail"));
				stmp.bindString(27, customer.optString("send_fax"));
				stmp.bindString(28, customer.optString("send_fax_no"));
				stmp.bindString(29, customer.optString("csr"));
				stmp.bindString(30, customer.optString("referred"));
				stmp.bindString(31, customer.optString("price_l"));
				stmp.bindString(32, customer.optString("terms"));
				stmp.bindString(33, customer.optString("cr_lmt"));
				stmp.bindString(34, customer.optString("tax_exempt"));
				stmp.bindString(35, customer.optString("tax_no"));
				stmp.bindString(36, customer.optString("def_item"));
				stmp.bindString(37, customer.optString("use_job"));
				stmp.bindString(38, customer.optString("use_po"));
				stmp.bindString(39, cId);
				stmp.bindString(40, customer.optString("def_comp_id"));
				stmp.bindString(41, customer.optString("note"));
				stmp.bindString(42, customer.optString("send_stm_post"));
				stmp.executeInsert();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmp, null);
		}
	}
	
	/**
	 * Adds cust_name in place to each object in the array and returns the same array. Null or
	 * empty input is returned at once. Per element, a missing custKey, a non-object entry or a
	 * failed query skips that element only, and an id with no customer row gets no cust_name.
	 */
	public static JSONArray setCustomerName(JSONArray array, String custKey) {
		if(array == null || array.length() <= 0) return array;
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			for(int i =0; i<array.length(); i++) {
				try {
					JSONObject o = array.getJSONObject(i);
					c = db.rawQuery(GET_FULL_NAME, new String[]{o.getString(custKey)});
					// Example: first "Ann", last "Lee" gives "Ann Lee". If either part is NULL the
					// concatenation is NULL, and with both empty it is " ", which trims to
					// nothing; both cases store the company instead.
					if(c.moveToFirst()) {
						String name = c.getString(0);
						if(name != null && name.trim().length()>0) {
							o.put("cust_name", name);
						} else {
							o.put("cust_name", c.getString(1));
						}
					}
					// Closed on each pass because the same variable is reassigned on the next
					// element; the finally block only covers the last one.
					c.close();
				} catch (Exception e) {
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return array;
	}
	
	/**
	 * Returns "" when the id is unknown or the query fails.
	 */
	public static String getCustomerName(String customerId) {
		StringBuilder builder = new StringBuilder();
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			c = db.rawQuery(GET_CUSTOMER_NAME, new String[]{customerId});
			if(c != null && c.moveToFirst()) {
				builder.append(c.getString(0));
				builder.append(" ");
				builder.append(c.getString(1));
				// Company is used only when the first and last names trim to nothing. Example: ""
				// and "" give " ", so "Acme" is appended to make " Acme", which the final trim
				// turns into "Acme".
				if(builder.toString().trim().length()==0) builder.append(c.getString(2));
			}
		} catch (Exception e) {
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return builder.toString().trim();
	}
	
	/**
	 * Renames the Customer column keys to the short keys that saveCustomer reads, including
	 * cust_id_bb. Absent columns become empty strings through optString. CUST_Customer_ID becomes
	 * cust_id, so a value of "0" sends saveCustomer to its insert branch. On a JSONException the
	 * partly filled object is still returned.
	 */
	public static JSONObject getServerCustomerJson(JSONObject o) {
		JSONObject cust = new JSONObject();
		try {
			cust.put("cust_id", o.optString("CUST_Customer_ID"))
			.put("f_name", o.optString("CUST_First_Name"))
			.put("title", o.optString("CUST_Title"))
			.put("l_name", o.optString("CUST_Last_Name"))
			.put("comp", o.optString("CUST_Company"))
			.put("adr_no", o.optString("CUST_Address_Number"))
			.put("adr_st", o.optString("CUST_Address_Street"))
			.put("adr2", o.optString("CUST_Address2"))
			.put("city", o.optString("CUST_City"))
			.put("state", o.optString("CUST_State"))
			.put("zip", o.optString("CUST_Zip"))
			.put("country", o.optString("CUST_Country"))
			.put("work", o.optString("CUST_Work"))
			.put("home", o.optString("CUST_Home"))
			.put("mobile", o.optString("CUST_Mobile"))
			.put("fax", o.optString("CUST_Fax"))
			.put("email1", o.optString("CUST_Email1"))
			.put("email2", o.optString("CUST_Email2"))
			.put("stat", o.optString("CUST_Status"))
			.put("active", o.optString("CUST_Active"))
			.put("send_inv", o.optString("CUST_Send_Invoice"))
			.put("send_rcpt", o.optString("CUST_Send_Pmt_Rcpt"))
			.put("send_stmnt", o.optString("CUST_Send_Statements"))
			.put("send_email", o.optString("CUST_Send_Email"))
			.put("send_email_add", o.optString("CUST_Send_Email_Address"))
			.put("send_mail", o.optString("CUST_Send_Mail"))
			.put("send_fax", o.optString("CUST_Send_Fax"))
			.put("send_fax_no", o.optString("CUST_Send_Fax_No"))
			.put("csr", o.optString("CUST_CSR_ID"))
			.put("referred", o.optString("CUST_Referred"))
			.put("price_l", o.optString("CUST_Price_Level"))
			.put("terms", o.optString("CUST_Terms"))
			.put("cr_lmt", o.optString("CUST_Credit_Limit"))
			.put("tax_exempt", o.optString("CUST_Tax_Exempt"))
			.put("tax_no", o.optString("CUST_Tax_Exempt_No"))
			.put("def_item", o.optString("CUST_Default_Item"))
			.put("use_job", o.optString("CUST_Use_Jobs"))
			.put("use_po", o.optString("CUST_Use_PO"))
			.put("def_comp_id", o.optString("CUST_def_comp_id"))
			.put("note", o.optString("CUST_Note"))
			.put("send_stm_post", o.optString("CUST_Send_Stm"))
			.put("cust_id_bb", o.optString("CUST_bb_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cust;
	}
	
	/**
	 * Builds a loader over one of three name orderings chosen by type: ID_SORT_FIRST_NAME sorts by
	 * "First, Last", ID_SORT_LAST_NAME by "Last, First", ID_SORT_COMPANY_NAME by company and then
	 * "Last, First". Any other type leaves the query empty, so the loader gets a blank SQL string.
	 * When filter is non-empty, sixteen LIKE arguments follow the active flag, one for each
	 * placeholder in FILTER_CUSTOMER, and the two counts must stay equal.
	 */
	public static SQLiteCursorLoader getCustomerCursor(Context context, String filter, boolean showAll, int type) {
		StringBuilder builder = new StringBuilder();
		if(type==CustomerListActivity.ID_SORT_FIRST_NAME) {
			// replaceAll treats its replacement as a pattern replacement, so the name expressions
			// must not contain $ or a backslash. TRIM strips spaces only: first "Ann" with an
			// empty last name gives "Ann, " and then "Ann,".
			builder.append(GET_CUSTOMER.replaceAll("#1", "TRIM(CUST_First_Name ||', '|| CUST_Last_Name)"));
			if(!TextUtils.isEmpty(filter)) builder.append(FILTER_CUSTOMER);
			// CUST_Customer_ID breaks ties between equal names, so rows with the same name keep a
			// fixed order.
			builder.append(" ORDER BY Name COLLATE nocase, CUST_Customer_ID ASC");
		} else if(type==CustomerListActivity.ID_SORT_LAST_NAME) {
			builder.append(GET_CUSTOMER.replaceAll("#1", "TRIM(CUST_Last_Name ||', '|| CUST_First_Name)"));
			if(!TextUtils.isEmpty(filter)) builder.append(FILTER_CUSTOMER);
			builder.append(" ORDER BY Name COLLATE nocase, CUST_Customer_ID ASC");
		} else if(type==CustomerListActivity.ID_SORT_COMPANY_NAME) {
			// Company sorting reuses the "Last, First" name expression as its second sort key.
			builder.append(GET_CUSTOMER.replaceAll("#1", "TRIM(CUST_Last_Name ||', '|| CUST_First_Name)"));
			if(!TextUtils.isEmpty(filter)) builder.append(FILTER_CUSTOMER);
			builder.append(" ORDER BY CUST_Company COLLATE nocase, Name COLLATE nocase, CUST_Customer_ID ASC");
		}
		// The first argument fills CUST_Active>? and must come first because that placeholder
		// precedes the filter ones: "-1" when showAll, otherwise "0". The filter text is wrapped
		// in % on both sides for a substring match.
		String[] args = TextUtils.isEmpty(filter) ? 
				new String[]{showAll ? "-1" : "0"} : 
					new String[]{showAll ? "-1" : "0", "%"+filter+"%", 
						"%"+filter+"%", "%"+filter+"%", 
						"%"+filter+"%", "%"+filter+"%", 
						"%"+filter+"%", "%"+filter+"%", 
						"%"+filter+"%", "%"+filter+"%", 
						"%"+filter+"%", "%"+filter+"%", 
						"%"+filter+"%", "%"+filter+"%", 
						"%"+filter+"%", "%"+filter+"%", "%"+filter+"%"};
		// The loader runs the assembled SQL itself against the helper's database, so this method
		// only builds the query and returns.
		return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), builder.toString(), args);
	}
	
	/**
	 * Takes jobs_id, or jobs_id_bb when jobs_id is empty or missing; with both absent an empty id
	 * is bound. Errors are printed and swallowed.
	 */
	public static void saveJob(JSONObject job) {
		SQLiteStatement stmp = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			stmp = db.compileStatement(INSERT_OR_UPDATE_JOB);
			String id = job.optString("jobs_id");
			if(id.equals("")) id = job.optString("jobs_id_bb");
			stmp.bindString(1, id);
			stmp.bindString(2, job.optString("cust_id"));
			stmp.bindString(3, job.optString("name"));
			stmp.bindString(4, job.optString("active"));
			stmp.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmp, null);
		}
	}
	
}
