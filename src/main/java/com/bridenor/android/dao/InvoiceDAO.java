/*
 * Reads and writes invoice header rows in the local SQLite database, alongside a
 * Cached_Invoice_Header table that holds search results. Server JSON comes in through
 * saveInvoices, which deletes entries flagged "del" = "1", upserts the rest through
 * saveInvoiceHeader, and then records the response time stamp. saveSearchedInvoices fills the
 * cached table and clearSearchedInvoices empties it. getRecentInvoices builds a filtered, sorted
 * SELECT from a Bundle plus saved preference filters and returns a cursor loader. getSummary,
 * getInvoiceCount and isAnyInvoiceOrPaymentCreated run aggregate counts. Read queries are pointed
 * at the cached table by replacing the table name in the SQL text, so both tables must carry every
 * column those queries read.
 */
package com.bridenor.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.ui.report.DatePickerActivity;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.util.NumberUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is Data Access Object for Invoice.
 */
public class InvoiceDAO {

	public static final String TABLE_INVOICE_HEADER = "Invoice_Header";

	public static final String PK_INVOICE_HEADER_ID = "INVH_Invoice_ID";

	/**
	 * Holds 26 placeholders in column order, and the bind indexes in saveInvoiceHeader follow this
	 * order: 1 is the id, 25 the due date and 26 the term id. INSERT OR REPLACE makes a row whose
	 * invoice id already exists be replaced as a whole, so an invoice received again overwrites
	 * its row instead of adding a second one.
	 */
	private static String SAVE_INVOICE_HEADER = "INSERT OR REPLACE INTO "
			+ TABLE_INVOICE_HEADER + "(" + PK_INVOICE_HEADER_ID + ","
			+ "INVH_Customer_ID" + "," + "INVH_Trans_Type" + ","
			+ "INVH_Job_ID" + "," + "INVH_CSR_ID" + "," + "INVH_Status_ID"
			+ "," + "INVH_Void" + "," + "INVH_Date" + "," + "INVH_PO_Number"
			+ "," + "INVH_Discount_ID" + "," + "INVH_Discount_Type" + ","
			+ "INVH_Discount_Value" + "," + "INVH_Amt_Taxable" + ","
			+ "INVH_Tax_Rate_ID" + "," + "INVH_Tax_Total" + ","
			+ "INVH_Shipping" + "," + "INVH_Total" + "," + "INVH_Grand_Total"
			+ "," + "INVH_Note" + "," + "INVH_Invoice_No" + ", "
			+ "INVH_Email_Stat" + ", INVH_Company_ID" + ", INVH_Paid" + ", INVH_Balance, INVH_Due_Date, INVH_Term_ID)"
			+ " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Uses the same first 24 placeholders as SAVE_INVOICE_HEADER and writes INVH_deleted as the
	 * literal 0. That leaves due date and term id at placeholders 25 and 26, so the same bind code
	 * works for both tables.
	 */
	private static String SAVE_CACHED_INVOICE_HEADER= "INSERT OR REPLACE INTO Cached_Invoice_Header(INVH_Invoice_ID,INVH_Customer_ID,INVH_Trans_Type,INVH_Job_ID,INVH_CSR_ID,INVH_Status_ID,INVH_Void,INVH_Date,INVH_PO_Number,INVH_Discount_ID,INVH_Discount_Type,INVH_Discount_Value,INVH_Amt_Taxable,INVH_Tax_Rate_ID,INVH_Tax_Total,INVH_Shipping,INVH_Total,INVH_Grand_Total,INVH_Note,INVH_Invoice_No, INVH_Email_Stat, INVH_Company_ID, INVH_Paid, INVH_Balance, INVH_deleted, INVH_Due_Date, INVH_Term_ID)"
			+ " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?,?)";

	/**
	 * Placeholder 1 is the paid flag, 2 the balance and 3 the invoice id; updateBalance binds them
	 * by index.
	 */
	private static String UPDATE_INVOICE_BALANCE = "UPDATE "
			+ TABLE_INVOICE_HEADER + " SET INVH_Paid=?, INVH_Balance=? WHERE "
			+ PK_INVOICE_HEADER_ID + "=? ";

	/**
	 * Placeholder 1 is today's date, compared with INVH_Due_Date to give Is_Due; placeholder 2 is
	 * the transaction type. CustomerName is the trimmed first and last name, or the company when
	 * that is blank, followed by " ~ " and the job description; ifnull drops that suffix when no
	 * job joins, because concatenating with NULL gives NULL. Date rebuilds INVH_Date from month
	 * (characters 1–2), day (4–5) and year (7 onward) into year-month-day form. The LEFT JOINs
	 * keep invoices that have no matching customer or job.
	 */
	private static final String GET_INVOICE = "SELECT "
			+ PK_INVOICE_HEADER_ID
			+ " AS _id, CASE WHEN TRIM(CUST_First_Name|| ' ' ||CUST_Last_Name) = '' THEN CUST_Company  ELSE TRIM(CUST_First_Name|| ' ' ||CUST_Last_Name) END || ifnull(' ~ '|| JOBS_Description, '') AS CustomerName,date(substr(INVH_Date, 7) ||'-'|| substr(INVH_Date, 1,2) ||'-'|| substr(INVH_Date, 4,2)) AS Date, INVH_Grand_Total,INVH_Customer_ID, INVH_Invoice_No, INVH_PO_Number, INVH_Email_Stat, INVH_Void, INVH_Paid, INVH_Balance, INVH_Due_Date, INVH_Due_Date<? AS Is_Due FROM Invoice_Header LEFT JOIN Customer ON INVH_Customer_ID = CUST_Customer_ID LEFT JOIN Jobs ON JOBS_Job_ID = INVH_Job_ID WHERE INVH_Trans_Type=? AND INVH_deleted != 1";

	/**
	 * Placeholders are today's date, the customer id and the transaction type, in that order.
	 * Customer is joined through the WHERE clause, so an invoice without a matching customer row
	 * is left out.
	 */
	private static final String GET_CUSTOMER_INVOICE = "SELECT "
			+ PK_INVOICE_HEADER_ID
			+ " AS _id, CASE WHEN TRIM(CUST_First_Name|| ' ' ||CUST_Last_Name) = '' THEN CUST_Company  ELSE TRIM(CUST_First_Name|| ' ' ||CUST_Last_Name) END || ifnull(' ~ '|| JOBS_Description, '') AS CustomerName,date(substr(INVH_Date, 7) ||'-'|| substr(INVH_Date, 1,2) ||'-'|| substr(INVH_Date, 4,2)) AS Date, INVH_Grand_Total, INVH_Customer_ID, INVH_Invoice_No, INVH_PO_Number, INVH_Email_Stat, INVH_Void, INVH_Paid, INVH_Balance, INVH_Due_Date, INVH_Due_Date<? AS Is_Due FROM Invoice_Header,Customer LEFT JOIN Jobs ON JOBS_Job_ID = INVH_Job_ID WHERE INVH_Customer_ID = ? AND INVH_Trans_Type=? AND INVH_deleted != 1 AND INVH_Customer_ID = CUST_Customer_ID ";

	private static final String ORDER_BY = " ORDER BY ";

	/**
	 * Each tab clause starts with AND because it is appended after the base query's WHERE.
	 * WHERE_OVERDUE filters on the Is_Due alias from the select list.
	 */
	private static final String WHERE_NOT_SENT = " AND INVH_Email_Stat='N' AND INVH_Void != 1 ";
	private static final String WHERE_OVERDUE = " AND INVH_Paid=0 AND INVH_Void != 1 AND Is_Due = 1";
	private static final String WHERE_OPEN = " AND INVH_Paid=0 AND INVH_Void != 1 ";
	private static final String WHERE_PAID = " AND INVH_Paid=1 AND INVH_Void != 1 ";
	private static final String WHERE_UN_APPLIED = " AND INVH_Paid=0 AND INVH_Void != 1 ";
	private static final String WHERE_ONLY_SENT = " AND INVH_Email_Stat='S' AND INVH_Void != 1 ";

	/**
	 * With no matching rows, count(*) is 0 and sum() is NULL.
	 */
	private static final String GET_SUMMARY = "SELECT count(*), sum(INVH_Grand_Total)  FROM "
			+ TABLE_INVOICE_HEADER + " WHERE INVH_deleted != 1 AND INVH_Trans_Type = ?";

	private static final String GET_SUMMARY_FOR_CUSTOMER = "SELECT count(*), sum(INVH_Grand_Total)  FROM "
			+ TABLE_INVOICE_HEADER
			+ " WHERE INVH_deleted != 1 AND INVH_Trans_Type = ? AND  INVH_Customer_ID = ?";

	/**
	 * Builds the SQL text and the argument list together, so every ? appended gets its value added
	 * at the same point and in the same order. Returns a loader that runs the finished query
	 * through the shared open helper.
	 */
	public static SQLiteCursorLoader getRecentInvoices(Context context,
			Bundle searchCriteriaBundle) {
		String transactionType = searchCriteriaBundle
				.getString("arg_trans_type");
		String sortByColumn = searchCriteriaBundle
				.getString("arg_sort_by");
		Serializable sortOrder = searchCriteriaBundle
				.getSerializable("arg_sort_order");
		// Null when the key is absent; then none of the tab clauses below is added.
		Constants.DB.InvoiceTabs invoiceTabs = (Constants.DB.InvoiceTabs) searchCriteriaBundle
				.getSerializable("arg_tab_filter");
		String query = searchCriteriaBundle
				.getString("arg_query");
		String customerFilter = null;
		// getLong gives 0 when the key is absent, which selects the query over all customers.
		long customerId = searchCriteriaBundle
				.getLong("arg_cust_id");

		boolean isSearchModeOn = searchCriteriaBundle
				.getBoolean("arg_search_mode");
		StringBuilder sql = new StringBuilder();
		List<String> args = new ArrayList<String>();
		// Today's date, formatted for the database, is the first argument of both base queries and
		// drives Is_Due.
		String today = DateUtils.dbDateFormat.format(new Date());

		// The arguments are added in the placeholder order of the chosen query; the customer query
		// needs the id between the date and the type.
		if (customerId > 0) {
			sql.append(GET_CUSTOMER_INVOICE);
			args.add(today);
			args.add(String.valueOf(customerId));
			args.add(transactionType);
		} else {
			sql.append(GET_INVOICE);
			args.add(today);
			args.add(transactionType);
		}
		// At most one tab clause is added. A null tab, or any value not listed, leaves the list
		// unfiltered by status.
		if (invoiceTabs == Constants.DB.InvoiceTabs.NotSent) {
			sql.append(WHERE_NOT_SENT);
		} else if (invoiceTabs == Constants.DB.InvoiceTabs.Open) {
			sql.append(WHERE_OPEN);
		} else if (invoiceTabs == Constants.DB.InvoiceTabs.Paid) {
			sql.append(WHERE_PAID);
		} else if (invoiceTabs == Constants.DB.InvoiceTabs.Overdue) {
			sql.append(WHERE_OVERDUE);
		} else if (invoiceTabs == Constants.DB.InvoiceTabs.Sent) {
			sql.append(WHERE_ONLY_SENT);
		} else if (invoiceTabs == Constants.DB.InvoiceTabs.UnApplied) {
			sql.append(WHERE_UN_APPLIED);
		}

		// Saved filters apply only while this flag is true; it defaults to false.
		if (SharedPreferenceUtil.getBoolean(
				"invoice_filter_on", false)) {

			// The fixed span and the explicit range are checked separately. If both keys exist,
			// two BETWEEN clauses are added and a row must satisfy both. The dates are written
			// into the SQL as literals and compared with the year-month-day Date alias.
			if (SharedPreferenceUtil.contains(
					"invoice_filter_date_span")) {
				Date startDate = DatePickerActivity.getStartDateByFixedSpan(SharedPreferenceUtil
						.getInt("invoice_filter_date_span",
								5));
				Date endDate = new Date();
				sql.append(" AND Date BETWEEN '");
				sql.append(DateUtils.dbDateFormat.format(startDate));
				sql.append("' AND '");
				sql.append(DateUtils.dbDateFormat.format(endDate));
				sql.append("' ");
			}
			if (SharedPreferenceUtil.contains(
					"invoice_filter_date_start")) {
				// A missing start or end key falls back to the current time.
				Date startDate =  new Date(SharedPreferenceUtil
						.getLong( "invoice_filter_date_start",
								System.currentTimeMillis()));
				Date endDate = new Date(SharedPreferenceUtil.getLong(
						"invoice_filter_date_end",
						System.currentTimeMillis()));
				sql.append(" AND Date BETWEEN '");
				sql.append(DateUtils.dbDateFormat.format(startDate));
				sql.append("' AND '");
				sql.append(DateUtils.dbDateFormat.format(endDate));
				sql.append("' ");
			}
			// saved list filters are stored as "[a,b]" and turned into "(a,b)" for IN clauses
			String companyFilter = SharedPreferenceUtil.getString(
					"invoice_filter_company",
					null);
			// For example, a stored "[3,7]" becomes "(3,7)", giving " AND INVH_Company_ID IN
			// (3,7)". Only the first bracket of each kind is replaced.
			if (!TextUtils.isEmpty(companyFilter)) {
				companyFilter = companyFilter.replaceFirst("\\[", "\\(")
						.replaceFirst("\\]", "\\)");
				sql.append(" AND INVH_Company_ID IN ");
				sql.append(companyFilter);
			}
			String salesRepFilter = SharedPreferenceUtil.getString(
					"invoice_filter_sales_rep",
					null);
			if (!TextUtils.isEmpty(salesRepFilter)) {
				salesRepFilter = salesRepFilter.replaceFirst("\\[", "\\(")
						.replaceFirst("\\]", "\\)");
				sql.append(" AND INVH_CSR_ID IN ");
				sql.append(salesRepFilter);
			}
			String termsFilter = SharedPreferenceUtil.getString(
					"invoice_filter_terms",
					null);
			if (!TextUtils.isEmpty(termsFilter)) {
				termsFilter = termsFilter.replaceFirst("\\[", "\\(")
						.replaceFirst("\\]", "\\)");
				sql.append(" AND INVH_Term_ID IN ");
				sql.append(termsFilter);
			}
			String statusFilter = SharedPreferenceUtil.getString(
					"invoice_filter_status",
					null);
			if (!TextUtils.isEmpty(statusFilter)) {
				statusFilter = statusFilter.replaceFirst("\\[", "\\(")
						.replaceFirst("\\]", "\\)");
				sql.append(" AND INVH_Status_ID IN ");
				sql.append(statusFilter);
			}
			String sentStatusFilter = SharedPreferenceUtil.getString(
					"invoice_filter_sent_status",
					null);
			if (!TextUtils.isEmpty(sentStatusFilter)) {
				sentStatusFilter = sentStatusFilter.replaceFirst("\\[", "\\(")
						.replaceFirst("\\]", "\\)");
				sql.append(" AND INVH_Email_Stat IN ");
				sql.append(sentStatusFilter);
			}
			String jobFilter = SharedPreferenceUtil.getString(
					"invoice_filter_job",
					null);
			if (!TextUtils.isEmpty(jobFilter)) {
				jobFilter = jobFilter.replaceFirst("\\[", "\\(").replaceFirst(
						"\\]", "\\)");
				sql.append(" AND INVH_Job_ID IN ");
				sql.append(jobFilter);
			}
			String customerStatusFilter = SharedPreferenceUtil.getString(
					"invoice_filter_customer_status",
					null);
			if (!TextUtils.isEmpty(customerStatusFilter)) {
				customerStatusFilter = customerStatusFilter.replaceFirst("\\[",
						"\\(").replaceFirst("\\]", "\\)");
				// CUST_Status comes from the joined Customer table, not from the invoice row.
				sql.append(" AND CUST_Status IN ");
				sql.append(customerStatusFilter);
			}

			String amountFilterMin = SharedPreferenceUtil.getString(
					"invoice_filter_amount_min",
					null);
			String amountFilterMax = SharedPreferenceUtil.getString(
					"invoice_filter_amount_max",
					null);

			// Amount bounds are passed as parameters. BETWEEN includes both ends, so a minimum of
			// "10" and a maximum of "50" keep totals from 10 to 50. The null checks pick one of
			// three clause forms.
			if ((amountFilterMin != null) && (amountFilterMax != null)) {
				sql.append(" AND INVH_Grand_Total BETWEEN ? AND ?");
				args.add(amountFilterMin);
				args.add(amountFilterMax);
			} else if (amountFilterMin != null) {
				sql.append(" AND INVH_Grand_Total >= ?");
				args.add(amountFilterMin);
			} else if (amountFilterMax != null) {
				sql.append(" AND INVH_Grand_Total <= ?");
				args.add(amountFilterMax);
			}

			// The saved customer filter is used only when no customer id was passed, because the
			// customer query already restricts to that id.
			if (customerId <= 0) {
				customerFilter = SharedPreferenceUtil.getString(
						"invoice_filter_customer",
						null);
				if (!TextUtils.isEmpty(customerFilter)) {
					sql.append(" AND INVH_Customer_ID=?");
					args.add(customerFilter);
				}
			}

		}
		// The search text is matched as a substring against five columns. The same value is added
		// five times, once for each placeholder. Date is the year-month-day alias, so a date
		// search must use that form.
		if (!TextUtils.isEmpty(query)) {
			sql.append(" AND (CustomerName");
			sql.append(" LIKE '%' || ? || '%' OR ");
			sql.append("INVH_Invoice_No");
			sql.append(" LIKE '%' || ? || '%' OR ");
			sql.append("INVH_PO_Number");
			sql.append(" LIKE '%' || ? || '%' OR ");
			sql.append("Date");
			sql.append(" LIKE '%' || ? || '%' OR ");
			sql.append("INVH_Grand_Total");
			sql.append(" LIKE '%' || ? || '%') ");
			for (int i = 0; i < 5; i++) {
				args.add(query);
			}
		}
		// The sort column and order are appended as text, and sortOrder must be non-null or
		// toString throws. Sorting by INVH_Invoice_ID DESC as a second key settles the order of
		// rows that tie on the chosen column.
		sql.append(ORDER_BY).append(sortByColumn).append(" ")
				.append(sortOrder.toString()).append(", INVH_Invoice_ID DESC");
		// in search mode the results come from the cached copy of the table
		String sqlToExceute = (isSearchModeOn) ? sql.toString()
				.replaceAll(TABLE_INVOICE_HEADER, "Cached_Invoice_Header")
				: sql.toString();
		return new SQLiteCursorLoader(context,
				DatabaseUtil.getmOpenHelper(), sqlToExceute,
				args.toArray(new String[args.size()]));
	}

	/**
	 * Inserts or replaces an Invoice Header, given as a JSON object, in the
	 * Invoice Header table.
	 * 
	 * @param invoiceHeaderJSON
	 */
	public static void saveInvoiceHeader(JSONObject invoiceHeaderJSON) {
		SQLiteDatabase db = null;
		SQLiteStatement insertStatement = null;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			insertStatement = db.compileStatement(SAVE_INVOICE_HEADER);
			// When "id" is absent, the id comes from CommonsDAO.generateID().
			insertStatement.bindLong(1, invoiceHeaderJSON.optLong("id",
					CommonsDAO.generateID()));
			// "cust" and "trans_t" are required: getString throws when either is missing, and
			// parseLong throws on a non-numeric customer. The catch then logs the error and no row
			// is written.
			insertStatement.bindLong(2,
					Long.parseLong(invoiceHeaderJSON.getString("cust")));
			insertStatement.bindString(3, invoiceHeaderJSON.getString("trans_t"));
			// optInt gives 0 and optString gives "" for missing keys, so optional fields are
			// stored as 0 or an empty string rather than NULL.
			insertStatement.bindLong(4, invoiceHeaderJSON.optInt("job"));
			insertStatement.bindLong(5, invoiceHeaderJSON.optInt("csr"));
			insertStatement.bindLong(6, invoiceHeaderJSON.optInt("status"));
			insertStatement.bindString(7, invoiceHeaderJSON.optString("void"));
			insertStatement.bindString(8, invoiceHeaderJSON.optString("date"));
			insertStatement.bindString(9, invoiceHeaderJSON.optString("po_no"));
			insertStatement.bindLong(10, invoiceHeaderJSON.optInt("disc_id"));
			insertStatement
					.bindString(11, invoiceHeaderJSON.optString("disc_t"));
			insertStatement.bindDouble(12,
					invoiceHeaderJSON.optDouble("disc_v", 0));
			insertStatement.bindDouble(13,
					invoiceHeaderJSON.optDouble("taxable", 0));
			insertStatement
			.bindDouble(14, invoiceHeaderJSON.optInt("tax_rate"));
			insertStatement.bindDouble(15,
					invoiceHeaderJSON.optDouble("tax_tot", 0));
			insertStatement.bindDouble(16,
					invoiceHeaderJSON.optDouble("ship", 0));
			insertStatement.bindDouble(17,
					invoiceHeaderJSON.optDouble("total", 0));
			double grandTotal = invoiceHeaderJSON.optDouble("g_total", 0);
			insertStatement.bindDouble(18, grandTotal);
			insertStatement.bindString(19, invoiceHeaderJSON.optString("note"));
			insertStatement.bindString(20, invoiceHeaderJSON.optString("inv_no"));
			insertStatement.bindString(21,
					invoiceHeaderJSON.optString("email_stat", "N"));
			insertStatement.bindLong(22, invoiceHeaderJSON.optInt("comp"));			
			// The balance is the grand total minus the applied amount "apl". For example, 100 with
			// 40 applied leaves 60 and is unpaid; with 100 applied it leaves 0 and is paid.
			// Without "apl" the balance equals the grand total and the paid flag is false, even
			// when the total is 0.
			double balance = grandTotal - invoiceHeaderJSON.optDouble("apl", 0);
			insertStatement.bindString(23, CommonsDAO
					.toString((invoiceHeaderJSON.has("apl") && balance <= 0)));
			insertStatement.bindDouble(24, balance);
			// The due date arrives in the API format and is stored in the database format. A parse
			// failure throws, and the whole save is abandoned in the catch.
			String dueDate = invoiceHeaderJSON.optString("due_date");
			if(!TextUtils.isEmpty(dueDate)){
				dueDate = DateUtils.dbDateFormat.format(DateUtils.apiDateFormat.parse(dueDate));
			}
			// A missing due date is stored as NULL. NULL compared with today gives NULL for
			// Is_Due, so the invoice never matches the overdue filter.
			if (TextUtils.isEmpty(dueDate)) {
				insertStatement.bindNull(25);
			} else {
				insertStatement.bindString(25, dueDate);
			}
			insertStatement.bindLong(26, invoiceHeaderJSON.optInt("terms"));
			insertStatement.execute();			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the compiled statement is closed here; the database instance stays open for
			// other callers.
			DatabaseUtil.closeResource(insertStatement, null);
		}

	}

	/**
	 * Sets the paid flag from the balance alone: a balance of 0 or less counts as paid, and 25.5
	 * does not. Binding is by index, so the calls below may come in any order. Nothing happens if
	 * no row has the given id.
	 */
	public static void updateBalance(String invoiceId, double balance) {
		SQLiteStatement updateStatement = null;
		try {
			updateStatement = DatabaseUtil.getDatabaseInstance()
					.compileStatement(UPDATE_INVOICE_BALANCE);
			updateStatement.bindString(2, String.valueOf(balance));
			updateStatement
					.bindString(1, CommonsDAO.toString((balance <= 0)));
			updateStatement.bindString(3, invoiceId);
			updateStatement.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(updateStatement, null);
		}
	}
	
	/**
	 * Removes every row from the cached table; any error is ignored.
	 */
	public static void clearSearchedInvoices() {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("Cached_Invoice_Header", null, null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Compiles one statement and rebinds it for each array element. Indexes 1–26 are set on every
	 * pass (25 as either NULL or a string), so no value carries over from the previous invoice.
	 * The inner try logs a bad element and moves on, so one faulty invoice does not stop the rest.
	 */
	public static void saveSearchedInvoices(JSONArray invoicesJsonArray) {
		SQLiteDatabase db = null;		
		SQLiteStatement insertStatement = null;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			insertStatement = db.compileStatement(SAVE_CACHED_INVOICE_HEADER);
			for (int i = 0; i < invoicesJsonArray.length(); i++) {
				try {
					JSONObject invoiceHeaderJSON = invoicesJsonArray
							.optJSONObject(i);
					insertStatement.bindLong(1, invoiceHeaderJSON.optLong("id",
							CommonsDAO.generateID()));
					insertStatement.bindLong(2,
							Long.parseLong(invoiceHeaderJSON.getString("cust")));
					insertStatement.bindString(3, invoiceHeaderJSON.getString("trans_t"));
					insertStatement.bindLong(4, invoiceHeaderJSON.optInt("job"));
					insertStatement.bindLong(5, invoiceHeaderJSON.optInt("csr"));
					insertStatement.bindLong(6, invoiceHeaderJSON.optInt("status"));
					insertStatement.bindString(7, invoiceHeaderJSON.optString("void"));
					insertStatement.bindString(8, invoiceHeaderJSON.optString("date"));
					insertStatement.bindString(9, invoiceHeaderJSON.optString("po_no"));
					insertStatement.bindLong(10, invoiceHeaderJSON.optInt("disc_id"));
					insertStatement
							.bindString(11, invoiceHeaderJSON.optString("disc_t"));
					insertStatement.bindDouble(12,
							invoiceHeaderJSON.optDouble("disc_v", 0));
					insertStatement.bindDouble(13,
							invoiceHeaderJSON.optDouble("taxable", 0));
					insertStatement
					.bindDouble(14, invoiceHeaderJSON.optInt("tax_rate"));
					insertStatement.bindDouble(15,
							invoiceHeaderJSON.optDouble("tax_tot", 0));
					insertStatement.bindDouble(16,
							invoiceHeaderJSON.optDouble("ship", 0));
					insertStatement.bindDouble(17,
							invoiceHeaderJSON.optDouble("total", 0));
					double grandTotal = invoiceHeaderJSON.optDouble("g_total", 0);
					insertStatement.bindDouble(18, grandTotal);
					insertStatement.bindString(19, invoiceHeaderJSON.optString("note"));
					insertStatement.bindString(20, invoiceHeaderJSON.optString("inv_no"));
					insertStatement.bindString(21,
							invoiceHeaderJSON.optString("email_stat", "N"));
					insertStatement.bindLong(22, invoiceHeaderJSON.optInt("comp"));
					double balance = grandTotal - invoiceHeaderJSON.optDouble("apl", 0);
					// As in saveInvoiceHeader, an invoice counts as paid when the balance is 0 or
					// less, so an overpaid negative balance also counts as paid.
					insertStatement.bindString(23, CommonsDAO
							.toString((invoiceHeaderJSON.has("apl") && balance <= 0)));
					insertStatement.bindDouble(24, balance);
					String dueDate = invoiceHeaderJSON.optString("due_date");
					if(!TextUtils.isEmpty(dueDate)){
						dueDate = DateUtils.dbDateFormat.format(DateUtils.apiDateFormat.parse(dueDate));
					}
					if (TextUtils.isEmpty(dueDate)) {
						insertStatement.bindNull(25);
					} else {
						insertStatement.bindString(25, dueDate);
					}
					insertStatement.bindLong(26, invoiceHeaderJSON.optInt("terms"));
					insertStatement.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(insertStatement, null);
		}
	}

	/**
	 * Returns a map with "total_count" and a currency-formatted "total_amount". The map is empty
	 * if the query fails or returns no row. When isForJobContact is true, the query reads
	 * Cached_Invoice_Header instead.
	 */
	public static HashMap<String, String> getSummary(long customerId,
			String transType, boolean isForJobContact) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		HashMap<String, String> summaryMap = new HashMap<String, String>(2);
		try {
			db = DatabaseUtil.getDatabaseInstance();
			// The transaction opened here is marked successful and ended in the finally block
			// whether or not the query succeeds.
			db.beginTransaction();
			if (customerId > 0) {
				String summarySql = (isForJobContact) ? GET_SUMMARY_FOR_CUSTOMER
						.replaceAll(TABLE_INVOICE_HEADER,
								"Cached_Invoice_Header") : GET_SUMMARY_FOR_CUSTOMER;
				// The argument order, type first and then customer id, matches the placeholders of
				// GET_SUMMARY_FOR_CUSTOMER.
				cursor = db.rawQuery(summarySql, new String[] {
						transType, String.valueOf(customerId) });
			} else {
				String summarySql = (isForJobContact) ? GET_SUMMARY
						.replaceAll(TABLE_INVOICE_HEADER,
								"Cached_Invoice_Header") : GET_SUMMARY;
				cursor = db.rawQuery(summarySql, new String[] { transType });
			}
			if (cursor.moveToFirst()) {
				summaryMap.put("total_count", String.valueOf(cursor.getInt(0)));
				double totalsumAmount = cursor.getDouble(1);
				summaryMap.put("total_amount",
						NumberUtil.currencyFormat.format(totalsumAmount));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
			}
			DatabaseUtil.closeResource(null, cursor);

		}
		return summaryMap;
	}

	/**
	 * Checks invoices first and queries Payment_Header only when no invoice row exists. Returns
	 * false if either query fails.
	 */
	public static boolean isAnyInvoiceOrPaymentCreated() {
		boolean isAnyInvoiceOrPaymentCreated = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery("SELECT COUNT(" + PK_INVOICE_HEADER_ID
					+ ") FROM " + TABLE_INVOICE_HEADER, null);
			if (cursor.moveToFirst()) {
				isAnyInvoiceOrPaymentCreated = (cursor.getInt(0) > 0);
			}
			if(!isAnyInvoiceOrPaymentCreated){
				// The first cursor is closed before the variable is reused, so the finally block
				// only has to close the last one.
				cursor.close();
				cursor = db.rawQuery("SELECT COUNT(PAYH_Payment_ID) FROM Payment_Header", null);
				if (cursor.moveToFirst()) {
					isAnyInvoiceOrPaymentCreated = (cursor.getInt(0) > 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return isAnyInvoiceOrPaymentCreated;
	}

	/**
	 * Entries flagged "del" = "1" are deleted by id; all others are upserted. saveInvoiceHeader
	 * catches its own errors, so the time stamp below is stored even if some entries failed to
	 * save.
	 */
	public static void saveInvoices(JSONObject responseJSON) {

		JSONArray invoicesJsonArray = responseJSON.optJSONArray("inv_h");
		if (invoicesJsonArray != null && invoicesJsonArray.length() > 0) {
			for (int i = 0; i < invoicesJsonArray.length(); i++) {
				JSONObject invoiceJSON = invoicesJsonArray.optJSONObject(i);
				if (invoiceJSON.optString("del").equals("1")) {
					CommonsDAO.delete(TABLE_INVOICE_HEADER,
							PK_INVOICE_HEADER_ID, invoiceJSON.optString("id"));
				} else {
					InvoiceDAO.saveInvoiceHeader(invoiceJSON);
				}
			}
		}

		String timeStamp = responseJSON.optString("time_s");
		if (!TextUtils.isEmpty(timeStamp)) {
			// The time stamp is saved only when the response includes a non-empty "time_s".
			SyncDAO.setLastTimeStamp(Constants.DB.SyntData.RecordType.INVOICE,
					timeStamp);
		}

	}

	/**
	 * Counts every row in Invoice_Header, including rows with INVH_deleted set, unlike the summary
	 * queries. Returns 0 if the query fails.
	 */
	public static int getInvoiceCount() {
		int invoiceCount = 0;
		Cursor cursor = null;
		try {
			String countQuery = "SELECT COUNT(" + PK_INVOICE_HEADER_ID
					+ ") FROM " + TABLE_INVOICE_HEADER;
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(countQuery,
					null);
			if (cursor.moveToFirst()) {
				invoiceCount = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return invoiceCount;
	}
}
