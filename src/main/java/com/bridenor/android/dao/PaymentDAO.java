/*
 * Stores and reads payment headers, saved cards, payment gateways and payment methods in the app's
 * SQLite database, all through static methods. Sync data enters through savePayments, which
 * deletes or upserts each server row through savePaymentDetail and then records the sync
 * timestamp. Search results go through a separate cache table: clearSearchedPayments empties it,
 * saveSearchedPayments fills it, and getRecentPayments or getSummary in search mode read it by
 * rewriting the table name in their SQL. The lookup helpers return a list headed by the caller's
 * default item, or null, false or an empty map when nothing is found or a query fails.
 */
package com.bridenor.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.Loader;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.bridenor.android.activities.PaymentViaCreditCard;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.ui.report.DatePickerActivity;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PaymentDAO {
    public static final String TABLE_PAYMENT_HEADER = "Payment_Header";
    public static final String PK_PAYMENT_HEADER_ID = "PAYH_Payment_ID";// Primary key in payment header table
    private static final String ORDER_BY = " ORDER BY ";

    /**
     * These fragments start with AND because they are appended after the WHERE clause of the list
     * queries. Open is the alias computed in those queries as PAYH_Applied<PAYH_Amount, so a
     * payment is open while less than its full amount has been applied.
     */
    private static final String WHERE_OPEN = " AND Open = 1 AND PAYH_Void != 1 ";
    private static final String WHERE_CLOSED = " AND Open = 0 AND PAYH_Void != 1 ";
    private static final String WHERE_NOT_SENT = " AND PAYH_Email_Stat='N' AND PAYH_Void != 1 ";

    /**
     * There are 24 columns but only 21 placeholders. PAYH_CC_Response is fixed to '' and
     * PAYH_CSR_ID and PAYH_Status to 0, so placeholder 15 maps to PAYH_Payment_No. A row that
     * conflicts on a unique key is replaced rather than rejected.
     */
    private static final String SAVE_PAYMENT_DETAIL = "INSERT OR REPLACE INTO Payment_Header(PAYH_Payment_ID,PAYH_Customer_ID,PAYH_Date,PAYH_Amount,PAYH_Payment_Method_ID,PAYH_Payment_Ref,PAYH_Check_Date,PAYH_CC_No,PAYH_CC_Exp,PAYH_CC_CVV,PAYH_CC_Name_On_Card,PAYH_CC_Address_Number,PAYH_CC_Zip,PAYH_Note,PAYH_CC_Response,PAYH_CSR_ID,PAYH_Status,PAYH_Payment_No,PAYH_Trans_Type, PAYH_Void,PAYH_Company_ID,PAYH_Email_Stat,PAYH_Applied,PAYH_Total_Refund) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'',0,0,?,?,?,?,?,?,?)";
    /**
     * The Date alias rebuilds the stored text into YYYY-MM-DD form: characters 7 onward give the
     * year, 1-2 the month and 4-5 the day. CustomerName falls back to CUST_Company when first plus
     * last name trims to empty. The only placeholder is the transaction type.
     */
    private static final String GET_RECENT_PAYMENT = "SELECT PAYH_Payment_ID AS _id, CASE WHEN TRIM(CUST_First_Name|| ' ' ||CUST_Last_Name) = '' THEN CUST_Company  ELSE TRIM(CUST_First_Name|| ' ' ||CUST_Last_Name) END AS CustomerName,  date(substr(PAYH_Date, 7) ||'-'|| substr(PAYH_Date, 1,2) ||'-'|| substr(PAYH_Date, 4,2)) AS Date, PAYH_Amount,PAYH_Customer_ID,PAYH_Payment_No, PAYH_Email_Stat, (PAYH_Amount - PAYH_Applied) as Unapplied, PAYH_Total_Refund, PAYH_Void, PMET_Method_Name AS PaymentMethod, PAYH_Applied<PAYH_Amount AS Open FROM Payment_Header LEFT JOIN Customer ON PAYH_Customer_ID = CUST_Customer_ID  LEFT JOIN Payment_Methods ON PMET_Method_ID = PAYH_Payment_Method_ID WHERE PAYH_Trans_Type=? AND PAYH_deleted != 1 ";
    /**
     * Same columns as the recent query, but the customer placeholder comes before the transaction
     * type. getRecentPayments adds its arguments in that order.
     */
    private static final String GET_CUST_ALL_PAYMENT = "SELECT PAYH_Payment_ID AS _id, CASE WHEN TRIM(CUST_First_Name|| ' ' ||CUST_Last_Name) = '' THEN CUST_Company  ELSE TRIM(CUST_First_Name|| ' ' ||CUST_Last_Name) END AS CustomerName,date(substr(PAYH_Date, 7) ||'-'|| substr(PAYH_Date, 1,2) ||'-'|| substr(PAYH_Date, 4,2)) AS Date, PAYH_Amount, PAYH_Customer_ID, PAYH_Payment_No, PAYH_Email_Stat, (PAYH_Amount - PAYH_Applied) as Unapplied, PAYH_Total_Refund, PAYH_Void, PMET_Method_Name AS PaymentMethod, PAYH_Applied<PAYH_Amount AS Open FROM Payment_Header LEFT JOIN Customer ON PAYH_Customer_ID = CUST_Customer_ID LEFT JOIN Payment_Methods ON PMET_Method_ID = PAYH_Payment_Method_ID WHERE PAYH_Customer_ID = ? AND PAYH_Trans_Type=? AND PAYH_deleted != 1 ";

    /**
     * Uses the same 21 placeholders in the same order as SAVE_PAYMENT_DETAIL, plus a literal 0 for
     * PAYH_deleted. This lets saveSearchedPayments bind exactly as savePaymentDetail does.
     */
    private static final String SAVE_SEARCHED_PAYMENTS = "INSERT OR REPLACE INTO Cached_Payment_Header(PAYH_Payment_ID,PAYH_Customer_ID,PAYH_Date,PAYH_Amount,PAYH_Payment_Method_ID,PAYH_Payment_Ref,PAYH_Check_Date,PAYH_CC_No,PAYH_CC_Exp,PAYH_CC_CVV,PAYH_CC_Name_On_Card,PAYH_CC_Address_Number,PAYH_CC_Zip,PAYH_Note,PAYH_CC_Response,PAYH_CSR_ID,PAYH_Status,PAYH_Payment_No,PAYH_Trans_Type, PAYH_Void,PAYH_Company_ID,PAYH_Email_Stat,PAYH_Applied,PAYH_Total_Refund,PAYH_deleted) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'',0,0,?,?,?,?,?,?,?,0)";

    private static final String GET_SUMMARY = "SELECT count(*), sum(PAYH_Amount) FROM Payment_Header WHERE PAYH_deleted != 1 AND PAYH_Trans_Type = ?";
    /**
     * The placeholder order is transaction type, then customer, which matches the argument array
     * built in getSummary.
     */
    private static final String GET_SUMMARY_FOR_CUSTOMER = GET_SUMMARY + " AND PAYH_Customer_ID = ?";

    private static final String HAS_SAVED_CARDS = "SELECT COUNT(SC_ID) FROM Saved_Cards WHERE SC_Customer_ID=?";
    private static final String SAVE_SAVED_CARDS = "INSERT OR REPLACE INTO Saved_Cards ('SC_ID', 'SC_Desc','SC_Gateway_ID','SC_Customer_ID','SC_Sort','SC_Default') VALUES (?,?,?,?,?,?)";
    private static final String GET_DEFAULT_SAVED_CARDS = "SELECT SC_ID,SC_Desc, SC_Gateway_ID FROM Saved_Cards WHERE SC_Customer_ID=? AND SC_Default=?";
    /**
     * The _id alias is the column name Android's CursorAdapter requires for row ids.
     */
    private static final String GET_SAVED_CARDS = "SELECT SC_ID AS _id,SC_Desc AS desc, SC_Gateway_ID FROM Saved_Cards WHERE SC_Customer_ID=? ORDER BY SC_Sort ASC";

    private static final String GET_PAYMENT_GATEWAY = "SELECT PAYG_ID,PAYG_Name FROM Payment_Gateways ORDER BY PAYG_Sort ASC";
    public static final String GET_PAYMENT_GATEWAY_DETAIL = "SELECT PAYG_Code, PAYG_Key FROM Payment_Gateways WHERE PAYG_ID = ?";
    private static final String GET_PAYMENT_METHODS = "SELECT PMET_Method_ID,PMET_Method_Name,PMET_Method_Type FROM Payment_Methods ORDER BY PMET_Sort ASC";

    /**
     * Each returned map has the keys value, label and type, in PMET_Sort order, after defaultItem
     * at index 0. When excludeRefund is set, rows whose type equals R in any case are skipped,
     * while rows with a null type are kept. If the query fails, the list holds whatever was read
     * before the failure, which is at least the default item.
     */
    public static List<HashMap<String, String>> getPaymentMethods(HashMap<String, String> defaultItem, boolean excludeRefund) {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.add(defaultItem);
        HashMap<String, String> item;
        Cursor c = null;
        try {
            c = DatabaseUtil.getDatabaseInstance().rawQuery(GET_PAYMENT_METHODS, null);
            String type;
            while (c.moveToNext()) {
                type = c.getString(2);
                // The null check comes first because equalsIgnoreCase cannot be called on a null
                // type.
                if (excludeRefund && type != null && type.equalsIgnoreCase("R"))
                    continue;
                item = new HashMap<String, String>();
                item.put("value", c.getString(0));
                item.put("label", c.getString(1));
                item.put("type", type);
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Passing null for the statement closes only the cursor, and this runs on both success
            // and failure.
            DatabaseUtil.closeResource(null, c);
        }
        return list;
    }

    /**
     * Works like getPaymentMethods but without the type key or filtering, and rows come in
     * PAYG_Sort order.
     */
    public static List<HashMap<String, String>> getPaymentGateways(HashMap<String, String> defaultItem) {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.add(defaultItem);
        HashMap<String, String> item;
        Cursor c = null;
        try {
            c = DatabaseUtil.getDatabaseInstance().rawQuery(GET_PAYMENT_GATEWAY, null);
            while (c.moveToNext()) {
                item = new HashMap<String, String>();
                item.put("value", c.getString(0));
                item.put("label", c.getString(1));
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return list;
    }

    /**
     * The keys id and cust are read with getLong, so a missing or non-numeric value throws here.
     * That exception is caught below and nothing is written. All other keys are optional and
     * default to an empty string, except method (0), email_stat (N), apl (0) and ref_tot (0).
     */
    public static void savePaymentDetail(JSONObject item) {
        SQLiteStatement stmt = null;
        try {
            stmt = DatabaseUtil.getDatabaseInstance().compileStatement(SAVE_PAYMENT_DETAIL);
            stmt.bindLong(1, item.getLong("id"));
            stmt.bindLong(2, item.getLong("cust"));
            stmt.bindString(3, item.optString("date"));
            stmt.bindString(4, item.optString("amt"));
            stmt.bindLong(5, item.optInt("method"));
            stmt.bindString(6, item.optString("ref_no"));
            stmt.bindString(7, item.optString("chk_date"));
            stmt.bindString(8, item.optString("cc_no"));
            stmt.bindString(9, item.optString("cc_exp"));
            stmt.bindString(10, item.optString("cc_cvv"));
            stmt.bindString(11, item.optString("cc_name"));
            stmt.bindString(12, item.optString("cc_add_no"));
            stmt.bindString(13, item.optString("cc_zip"));
            stmt.bindString(14, item.optString("note"));
            stmt.bindString(15, item.optString("pay_no"));
            stmt.bindString(16, item.optString("trans_t"));
            stmt.bindString(17, item.optString("void"));
            stmt.bindString(18, item.optString("comp"));
            stmt.bindString(19, item.optString("email_stat", "N"));
            stmt.bindString(20, item.optString("apl", "0"));
            stmt.bindString(21, item.optString("ref_tot", "0"));
            stmt.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }
    }

    /**
     * Builds the SQL text and its selection arguments side by side, so every appended ? must be
     * matched by an argument added at the same point. For example, with customer 12, the Open tab,
     * no filters and no search text, the arguments are just the customer id "12" and the
     * transaction type.
     */
    public static SQLiteCursorLoader getRecentPayments(Context context, Bundle args) {
        long customerId = args.getLong("arg_cust_id");
        String transType = args.getString("arg_trans_type");
        List<String> selectionArgs = new ArrayList<String>();
        StringBuilder queryBuilder = new StringBuilder();
        if (customerId > 0) {
            queryBuilder.append(GET_CUST_ALL_PAYMENT);
            selectionArgs.add(String.valueOf(customerId));
            selectionArgs.add(transType);
        } else {
            queryBuilder.append(GET_RECENT_PAYMENT);
            selectionArgs.add(transType);
        }

        // A null or unrecognised tab adds no status clause, so the list shows every non-deleted
        // row of that transaction type.
        Constants.DB.PaymentTabs paymentTab = (Constants.DB.PaymentTabs) args.getSerializable("arg_tab_filter");
        if (paymentTab == Constants.DB.PaymentTabs.Open) {
            queryBuilder.append(WHERE_OPEN);
        } else if (paymentTab == Constants.DB.PaymentTabs.NotSent) {
            queryBuilder.append(WHERE_NOT_SENT);
        } else if (paymentTab == Constants.DB.PaymentTabs.Closed) {
            queryBuilder.append(WHERE_CLOSED);
        }

        // None of the stored filters apply unless payment_filter_on is true.
        if (SharedPreferenceUtil.getBoolean("payment_filter_on", false)) {
            if (SharedPreferenceUtil.contains("payment_filter_date_span")) {
                // The dates are compared as text against the YYYY-MM-DD Date alias, so
                // dbDateFormat must produce text that sorts the same way. BETWEEN includes both
                // ends.
                Date startDate = DatePickerActivity.getStartDateByFixedSpan(SharedPreferenceUtil.getInt("payment_filter_date_span", 5));
                Date endDate = new Date();
                queryBuilder.append(" AND Date BETWEEN '").append(DateUtils.dbDateFormat.format(startDate)).append("' AND '").append(DateUtils.dbDateFormat.format(endDate)).append("' ");
            }
            // If both a fixed span and an explicit start are stored, both ranges are appended and
            // a row must fall inside both. A missing end defaults to the current time.
            if (SharedPreferenceUtil.contains("payment_filter_date_start")) {
                Date startDate = new Date(SharedPreferenceUtil.getLong("payment_filter_date_start", System.currentTimeMillis()));
                Date endDate = new Date(SharedPreferenceUtil.getLong("payment_filter_date_end", System.currentTimeMillis()));
                queryBuilder.append(" AND Date BETWEEN '").append(DateUtils.dbDateFormat.format(startDate)).append("' AND '").append(DateUtils.dbDateFormat.format(endDate)).append("' ");
            }
            // Stored filters are JSON-style lists; turn "[...]" into an SQL "(...)" list
            String payment_filter_company = SharedPreferenceUtil.getString("payment_filter_company", null);
            if (!TextUtils.isEmpty(payment_filter_company))
                queryBuilder.append(" AND PAYH_Company_ID IN ").append(payment_filter_company.replaceFirst("\\[", "\\(").replaceFirst("\\]", "\\)"));
            String payment_filter_sales_rep = SharedPreferenceUtil.getString("payment_filter_sales_rep", null);
            if (!TextUtils.isEmpty(payment_filter_sales_rep))
                queryBuilder.append(" AND PAYH_CSR_ID IN ").append(payment_filter_sales_rep.replaceFirst("\\[", "\\(").replaceFirst("\\]", "\\)"));
            String payment_filter_method = SharedPreferenceUtil.getString("payment_filter_method", null);
            if (!TextUtils.isEmpty(payment_filter_method))
                queryBuilder.append(" AND PAYH_Payment_Method_ID IN ").append(payment_filter_method.replaceFirst("\\[", "\\(").replaceFirst("\\]", "\\)"));
            String payment_filter_status = SharedPreferenceUtil.getString("payment_filter_status", null);
            if (!TextUtils.isEmpty(payment_filter_status))
                queryBuilder.append(" AND PAYH_Status IN ").append(payment_filter_status.replaceFirst("\\[", "\\(").replaceFirst("\\]", "\\)"));
            String payment_filter_sent_status = SharedPreferenceUtil.getString("payment_filter_sent_status", null);
            if (!TextUtils.isEmpty(payment_filter_sent_status))
                queryBuilder.append(" AND PAYH_Email_Stat IN ").append(payment_filter_sent_status.replaceFirst("\\[", "\\(").replaceFirst("\\]", "\\)"));
            String payment_filter_customer_status = SharedPreferenceUtil.getString("payment_filter_customer_status", null);
            if (!TextUtils.isEmpty(payment_filter_customer_status))
                queryBuilder.append(" AND CUST_Status IN ").append(payment_filter_customer_status.replaceFirst("\\[", "\\(").replaceFirst("\\]", "\\)"));
            String payment_filter_amount_min = SharedPreferenceUtil.getString("payment_filter_amount_min", null);
            String payment_filter_amount_max = SharedPreferenceUtil.getString("payment_filter_amount_max", null);
            // Unlike the list filters, an empty stored string still counts as set here, because
            // only null is tested. When both bounds are present, min is added before max to match
            // BETWEEN ? AND ?.
            if (payment_filter_amount_min != null && payment_filter_amount_max != null) {
                queryBuilder.append(" AND ").append(" PAYH_Amount BETWEEN ? AND ?");
                selectionArgs.add(payment_filter_amount_min);
                selectionArgs.add(payment_filter_amount_max);
            } else if (payment_filter_amount_min != null) {
                queryBuilder.append(" AND ").append(" PAYH_Amount >= ?");
                selectionArgs.add(payment_filter_amount_min);
            } else if (payment_filter_amount_max != null) {
                queryBuilder.append(" AND ").append(" PAYH_Amount <= ?");
                selectionArgs.add(payment_filter_amount_max);
            }
            // When a customer id is passed, the customer query already limits the results, so the
            // stored customer filter is only used for the all-customer list.
            if (customerId <= 0) {
                String payment_filter_customer = SharedPreferenceUtil.getString("payment_filter_customer", null);
                if (!TextUtils.isEmpty(payment_filter_customer))
                    queryBuilder.append(" AND PAYH_Customer_ID=").append(payment_filter_customer);
            }
        }

        String query = args.getString("arg_query");
        if (!TextUtils.isEmpty(query)) {
            // Single quotes are stripped before the text is wrapped in %...%. For example, ab
            // becomes %ab%, which matches any of the seven columns containing ab.
            query = query.replaceAll("'", "");
            queryBuilder.append(" AND (CustomerName LIKE ?")
                    .append(" OR PAYH_Payment_No LIKE ?")
                    .append(" OR PMET_Method_Name LIKE ?")
                    .append(" OR Date LIKE ?")
                    .append(" OR PAYH_Amount LIKE ?")
                    .append(" OR PAYH_Applied LIKE ?")
                    .append(" OR PAYH_Total_Refund LIKE ?")
                    .append(") ");
            String likePattern = "%" + query + "%";
            // The count 7 must equal the number of LIKE ? clauses appended above. Otherwise SQLite
            // reports a mismatch between placeholders and arguments.
            for (int i = 0; i < 7; i++)
                selectionArgs.add(likePattern);
        }

        // The sort column and direction are appended as text. A missing arg_sort_order throws a
        // NullPointerException at toString.
        queryBuilder.append(ORDER_BY).append(args.getString("arg_sort_by")).append(" ").append(args.getSerializable("arg_sort_order").toString());

        String sql = queryBuilder.toString();

        boolean search_mode = args.getBoolean("arg_search_mode");
        // This runs after the whole statement is built, so every clause targets the cache table
        // too. The name contains no regex metacharacters, so replaceAll matches it literally.
        if (search_mode)
            sql = sql.replaceAll(TABLE_PAYMENT_HEADER, "Cached_" + TABLE_PAYMENT_HEADER);

        // The argument array keeps the order in which placeholders were appended above.
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sql, selectionArgs.toArray(new String[0]));
    }

    /**
     * Removes every cached search row and silently ignores any failure.
     */
    public static void clearSearchedPayments() {
        try {
            DatabaseUtil.getDatabaseInstance().delete("Cached_" + TABLE_PAYMENT_HEADER, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Reuses one compiled statement inside one transaction for the whole array. An item whose id
     * or cust is missing or non-numeric, or that is not an object, throws inside the inner try and
     * is skipped, while the remaining items are still written.
     */
    public static void saveSearchedPayments(JSONArray array) {
        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        JSONObject item;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            db.beginTransaction();
            stmt = db.compileStatement(SAVE_SEARCHED_PAYMENTS);
            for (int i = 0; i < array.length(); i++) {
                try {
                    item = array.optJSONObject(i);
                    stmt.bindLong(1, item.getLong("id"));
                    stmt.bindLong(2, item.getLong("cust"));
                    stmt.bindString(3, item.optString("date"));
                    stmt.bindString(4, item.optString("amt"));
                    stmt.bindLong(5, item.optInt("method"));
                    stmt.bindString(6, item.optString("ref_no"));
                    stmt.bindString(7, item.optString("chk_date"));
                    stmt.bindString(8, item.optString("cc_no"));
                    stmt.bindString(9, item.optString("cc_exp"));
                    stmt.bindString(10, item.optString("cc_cvv"));
                    stmt.bindString(11, item.optString("cc_name"));
                    stmt.bindString(12, item.optString("cc_add_no"));
                    stmt.bindString(13, item.optString("cc_zip"));
                    stmt.bindString(14, item.optString("note"));
                    stmt.bindString(15, item.optString("pay_no"));
                    stmt.bindString(16, item.optString("trans_t"));
                    stmt.bindString(17, item.optString("void"));
                    stmt.bindString(18, item.optString("comp"));
                    stmt.bindString(19, item.optString("email_stat", "N"));
                    stmt.bindString(20, item.optString("apl", "0"));
                    stmt.bindString(21, item.optString("ref_tot", "0"));
                    stmt.execute();
                } catch (Exception e) {
                }
                // Runs after every item, including a skipped one, so each item starts from empty
                // bindings.
                stmt.clearBindings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The transaction is committed even after a failure, keeping the rows already written
            if (db != null)
                try {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Exception e) {
                }
            DatabaseUtil.closeResource(stmt, null);
        }
    }

    /**
     * Returns total_count and total_amount, with the amount formatted by
     * NumberUtil.currencyFormat. The map stays empty if the query fails. In search mode the table
     * name is swapped for the cache table, just as in getRecentPayments.
     */
    public static HashMap<String, String> getSummary(long customerId, String transType, boolean search_mode) {
        HashMap<String, String> summary = new HashMap<String, String>(2);
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            if (customerId > 0)
                c = db.rawQuery(search_mode ? GET_SUMMARY_FOR_CUSTOMER.replaceAll(TABLE_PAYMENT_HEADER, "Cached_" + TABLE_PAYMENT_HEADER) : GET_SUMMARY_FOR_CUSTOMER, new String[]{transType, String.valueOf(customerId)});
            else
                c = db.rawQuery(search_mode ? GET_SUMMARY.replaceAll(TABLE_PAYMENT_HEADER, "Cached_" + TABLE_PAYMENT_HEADER) : GET_SUMMARY, new String[]{transType});
            // An aggregate query without GROUP BY yields exactly one row, so this is true whenever
            // the query succeeds, even for zero payments.
            if (c.moveToFirst()) {
                summary.put("total_count", String.valueOf(c.getInt(0)));
                summary.put("total_amount", NumberUtil.currencyFormat.format(c.getDouble(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return summary;
    }

    /**
     * Returns null when no gateway has this id or the query fails. The id field is copied from the
     * argument, not read from the row.
     */
    public static PaymentViaCreditCard.PaymentGatewayVO getPaymentGatewayVO(String id) {
        PaymentViaCreditCard.PaymentGatewayVO item = null;
        Cursor c = null;
        try {
            c = DatabaseUtil.getDatabaseInstance().rawQuery(GET_PAYMENT_GATEWAY_DETAIL, new String[]{id});
            if (c.moveToFirst()) {
                item = new PaymentViaCreditCard.PaymentGatewayVO();
                item.id = id;
                item.code = c.getString(0);
                item.key = c.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return item;
    }

    public static Loader<Cursor> getSavedCards(Context context, String customerId) {
        // Rows come in SC_Sort order and are read when the loader runs.
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_SAVED_CARDS, new String[]{customerId});
    }

    /**
     * Returns the first row for the customer with SC_Default equal to 1, or null when there is
     * none or the query fails. The query has no ORDER BY, so if several cards are marked default,
     * which one comes first is not fixed.
     */
    public static CreditCardVO getDefaultSavedCard(String customerId) {
        CreditCardVO item = null;
        Cursor c = null;
        try {
            c = DatabaseUtil.getDatabaseInstance().rawQuery(GET_DEFAULT_SAVED_CARDS, new String[]{customerId, "1"});
            if (c.moveToFirst()) {
                item = new CreditCardVO();
                item.setId(c.getString(0));
                item.setName(c.getString(1));
                item.setGateway(c.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return item;
    }

    /**
     * Returns true only when the count is above zero. Both a failed query and an empty result give
     * false.
     */
    public static boolean hasSavedCreditCards(String customerId) {
        boolean has = false;
        Cursor c = null;
        try {
            c = DatabaseUtil.getDatabaseInstance().rawQuery(HAS_SAVED_CARDS, new String[]{customerId});
            if (c.moveToFirst() && c.getInt(0) > 0)
                has = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return has;
    }

    /**
     * The token becomes SC_ID and the card type becomes SC_Desc. Every card is saved with sort 0
     * and default 1, and saving the same token again replaces its row. The bind order follows the
     * column list, not the parameter order: gateway is bound before customer.
     */
    public static void saveCard(String ccToken, String ccType, String customerId, String gatewayId) {
        SQLiteStatement stmt = null;
        try {
            stmt = DatabaseUtil.getDatabaseInstance().compileStatement(SAVE_SAVED_CARDS);
            stmt.bindString(1, ccToken);
            stmt.bindString(2, ccType);
            stmt.bindString(3, gatewayId);
            stmt.bindString(4, customerId);
            stmt.bindString(5, "0");
            stmt.bindString(6, "1");
            stmt.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The close is wrapped in its own try so that a null statement, left null when
            // compilation fails, does not throw out of finally.
            try {
                stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each item in the payh array is either deleted by id, when del is 1, or upserted through
     * savePaymentDetail. A missing or empty array skips straight to the timestamp.
     */
    public static void savePayments(JSONObject response) {
        JSONArray array = response.optJSONArray("payh");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item.optString("del").equals("1"))
                    CommonsDAO.delete(TABLE_PAYMENT_HEADER, PK_PAYMENT_HEADER_ID, item.optString("id"));
                else
                    PaymentDAO.savePaymentDetail(item);
            }
        }
        // The timestamp is stored after all rows are handled, and even when payh is absent. An
        // empty time_s leaves the last sync timestamp unchanged.
        String timeStamp = response.optString("time_s");
        if (!TextUtils.isEmpty(timeStamp))
            SyncDAO.setLastTimeStamp(Constants.DB.SyntData.RecordType.PAYMENT, timeStamp);
    }
}
