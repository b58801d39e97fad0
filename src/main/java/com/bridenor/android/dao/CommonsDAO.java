/*
 * Static helpers that screens call to read and write the local SQLite database, check server
 * replies and build common intents. Lookup methods turn query rows into lists of HashMaps keyed
 * "value" and "label", which getSpinnerValue and setSpinnerValue later read back from a Spinner's
 * adapter. loadSystemPreference copies the single System_Pref row into SystemPreference statics
 * and then points the NumberUtil and DateUtils formatters at the stored currency and date pattern.
 * verifyResponse and generateID keep state across calls in the static fields serverDownMessage and
 * lastIdSeconds.
 */
package com.bridenor.android.dao;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.bridenor.android.OntrackApplication;
import com.bridenor.android.R;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.activities.UpgradeActivity;
import com.bridenor.android.http.HttpPostRequest;
import com.bridenor.android.http.HttpRequest;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.storage.DbException;
import com.bridenor.android.util.DateUtils;
import com.bridenor.android.util.NumberUtil;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonsDAO {

	/**
	 * Column order here is a contract with loadSystemPreference, which reads the 42 columns by
	 * position 0 to 41. Inserting or removing a column shifts every later index there.
	 */
	private static final String LOAD_SYSTEM_PREFERENCE = "SELECT "
			+ "SYPR_Def_Customer_Item,"
			+ "SYPR_Def_Use_PO_Number,"
			+ "SYPR_Def_Use_Jobs,"
			+ "SYPR_Charge_Tax,"
			+ "SYPR_Def_Tax_Rate,"
			+ "SYPR_Def_Charge_Shipping,"
			+ "SYPR_Allow_Discounts,"
			+ "SYPR_Allow_Search_By_CSR_Inv,"
			+ "SYPR_Allow_Search_By_CSR_Pay,"
			+ "SYPR_Allow_AddEdit_Items,"
			+ "SYPR_Enable_Credits,"
			+ "SYPR_Enable_Refund,"
			+ "SYPR_Def_sys_item,"
			+ "SYPR_Def_Sys_Company,"
			+ "SYPR_Def_Sys_Price,"
			+ "SYPR_Show_Ads,"
			+ "SYPR_Enable_Est,"
			+ "SYPR_Enable_M_Comp,"
			+ "SYPR_Enable_M_Price,"
			+ "SYPR_Enable_C_Aging,"
			+ "SYPR_Enable_Statment,"
			+ "SYPR_Currency,"
			+ "SYPR_Date_Format,"
			+ " job_cust_f1, job_cust_f2, job_cust_f3, job_cust_f4, job_cust_f5,"
			+ "SYPR_Enable_Print,"
			+ "SYPR_Show_Cost," + "SYPR_Edit_Cost,"
			+ "SYPR_Show_Profit,"
			+ "SYPR_Enable_Reports,"
			+ "SYPR_Enable_Charts,"
			+ "SYPR_Enable_Report_Export,"
			+ "SYPR_Enable_Sign,"
			+ "SYPR_Enable_Logo,"
			+ "SYPR_Over_Invoice_Limit,"
			+ "SYPR_PO_Label,"
			+ "SYPR_Stm_Post_Send,"
			+ "SYPR_Home_Msg,"
			+ "SYPR_Def_Gateway"
			+ " FROM System_Pref";

	/**
	 * Returns the trimmed name column of the first matching row, or "" when no row matches or the
	 * query throws. verifyResponse relies on that "" to fall back to its built-in messages.
	 */
	public static String getNameById(String tableName, String nameColumn,
			String idColumn, String idValue) {
		String name = "";
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
					"SELECT trim(" + nameColumn + ") FROM " + tableName
							+ " WHERE " + idColumn + "=" + idValue, null);
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return name;
	}

	/**
	 * Encodes booleans as the "1"/"0" text that toBoolean reads back.
	 */
	public static String toString(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * Only the exact text "1" is true, so null, "", "0" or "true" all give false.
	 */
	public static boolean toBoolean(String value) {
		return "1".equals(value);
	}

	/**
	 * Reads only the first row of System_Pref. If the table is empty, the SystemPreference fields
	 * keep their earlier values, but the formatter setup below still runs with them.
	 */
	public static void loadSystemPreference() {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
					LOAD_SYSTEM_PREFERENCE, null);
			if (cursor.moveToNext()) {
				SystemPreference.customerItem = cursor.getInt(0);
				SystemPreference.usePONo = cursor.getString(1);
				SystemPreference.defUseJob = toBoolean(cursor.getString(2));
				SystemPreference.chargeTax = toBoolean(cursor.getString(3));
				SystemPreference.taxRate = cursor.getInt(4);
				SystemPreference.chargeShipping = toBoolean(cursor.getString(5));
				SystemPreference.allowDiscount = toBoolean(cursor.getString(6));
				SystemPreference.allowSearchCSR_Inv = toBoolean(cursor
						.getString(7));
				SystemPreference.allowSearchCSR_Pay = toBoolean(cursor
						.getString(8));
				SystemPreference.allowAddEditItem = toBoolean(cursor
						.getString(9));
				SystemPreference.enableCredits = toBoolean(cursor.getString(10));
				SystemPreference.enableRefunds = toBoolean(cursor.getString(11));
				SystemPreference.defSystemItem = cursor.getInt(12);
				SystemPreference.defSystemCompany = cursor.getInt(13);
				SystemPreference.defSystemPrice = cursor.getInt(14);
				SystemPreference.showAds = toBoolean(cursor.getString(15));
				SystemPreference.enableEstimate = toBoolean(cursor.getString(16));
				SystemPreference.enableMulitpleCompany = toBoolean(cursor
						.getString(17));
				SystemPreference.enableMultiplePrice = toBoolean(cursor
						.getString(18));
				SystemPreference.enableCustomerAging = toBoolean(cursor
						.getString(19));
				SystemPreference.enableStatement = toBoolean(cursor
						.getString(20));
				SystemPreference.currency = cursor.getString(21);
				SystemPreference.dateFormat = cursor.getString(22);
				SystemPreference.job_cust_f1 = cursor.getString(23);
				SystemPreference.job_cust_f2 = cursor.getString(24);
				SystemPreference.job_cust_f3 = cursor.getString(25);
				SystemPreference.job_cust_f4 = cursor.getString(26);
				SystemPreference.job_cust_f5 = cursor.getString(27);
				SystemPreference.enablePrint = toBoolean(cursor.getString(28));
				SystemPreference.showCost = toBoolean(cursor.getString(29));
				SystemPreference.editCost = toBoolean(cursor.getString(30));
				SystemPreference.showProfit = toBoolean(cursor.getString(31));
				SystemPreference.enableReports = toBoolean(cursor.getString(32));
				SystemPreference.enableCharts = toBoolean(cursor.getString(33));
				SystemPreference.enableReportExport = toBoolean(cursor
						.getString(34));
				SystemPreference.enableSign = toBoolean(cursor.getString(35));
				SystemPreference.enableLogo = toBoolean(cursor.getString(36));
				SystemPreference.overInvoiceLimit = toBoolean(cursor
						.getString(37));
				SystemPreference.po_label = cursor.getString(38);
				SystemPreference.statementPostSend = cursor.getString(39);
				SystemPreference.homeMsg = cursor.getString(40);
				SystemPreference.defPaymentGateway = cursor.getInt(41);
			}
			// The formatters are created lazily here so that the setCurrency calls below have an
			// instance to act on.
			if (NumberUtil.currencyFormat == null) {
				NumberUtil.currencyFormat = NumberFormat.getCurrencyInstance();
			}
			if (NumberUtil.currencyFormat3Decimal == null) {
				NumberUtil.initCurrencyFormat3Decimal();
			}
			// Currency.getInstance needs a valid ISO 4217 code and throws on null or an unknown
			// code. The exception is only logged, so both formatters and the symbol keep their
			// previous currency.
			try {
				NumberUtil.currencyFormat.setCurrency(Currency
						.getInstance(SystemPreference.currency));
				// The 3-decimal formatter copies the main formatter's currency so both format
				// amounts with the same symbol.
				NumberUtil.currencyFormat3Decimal
						.setCurrency(NumberUtil.currencyFormat.getCurrency());
				NumberUtil.currencySymbol = NumberUtil.currencyFormat
						.getCurrency().getSymbol();
			} catch (Exception ex) {
				Log.d("BrideNor", ex.getMessage() + "");
			}
			// A null or malformed pattern throws here and is only logged, which leaves
			// DateUtils.displayDateFormat as it was.
			try {
				DateUtils.displayDateFormat = new SimpleDateFormat(
						SystemPreference.dateFormat);
			} catch (Exception ex) {
				Log.d("BrideNor", ex.getMessage() + "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
	}

	/**
	 * Same as the full overload with no extra column, so the maps carry only "label" and "value".
	 */
	public static List<HashMap<String, String>> getSpinnerValues(
			String tableName, String valueColumn, String labelColumn,
			String whereColumn, String orderBy, HashMap<String, String> defaut) {
		return getSpinnerValues(tableName, valueColumn, labelColumn,
				whereColumn, orderBy, defaut, null);
	}

	/**
	 * Builds SELECT valueColumn,labelColumn[,otherColumn] FROM tableName [WHERE whereColumn]
	 * [ORDER BY orderBy], with whereColumn used as a complete condition. The optional defaut map
	 * goes first, so a placeholder entry sits at index 0 ahead of all rows. On a query error the
	 * list holds only what was added before the failure.
	 */
	public static List<HashMap<String, String>> getSpinnerValues(
			String tableName, String valueColumn, String labelColumn,
			String whereColumn, String orderBy,
			HashMap<String, String> defaut, String otherColumn) {
		Cursor cursor = null;
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		if (defaut != null) {
			data.add(defaut);
		}
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			StringBuilder query = new StringBuilder("SELECT ");
			query.append(valueColumn).append(",").append(labelColumn);
			if (!TextUtils.isEmpty(otherColumn)) {
				query.append(",").append(otherColumn);
			}
			query.append(" FROM ").append(tableName);
			if (whereColumn != null) {
				query.append(" WHERE ").append(whereColumn);
			}
			if (orderBy != null && orderBy.length() > 0) {
				query.append(" ORDER BY ").append(orderBy);
			}
			cursor = db.rawQuery(query.toString(), null);
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("label", cursor.getString(0));
				map.put("value", cursor.getString(1));
				// The third column is read only when an extra column was requested, under the key
				// "other_value".
				if (otherColumn != null) {
					map.put("other_value", cursor.getString(2));
				}
				data.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return data;
	}

	/**
	 * Assumes the adapter's items are the HashMaps built by the list helpers here, and returns "0"
	 * when nothing is selected.
	 */
	public static String getSpinnerValue(Spinner spinner) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) spinner
				.getSelectedItem();
		if (map != null) {
			return map.get("value");
		} else {
			return "0";
		}
	}

	/**
	 * Selects the first adapter item whose "value" equals the given text. With skip true the
	 * search starts at index 1, passing over the placeholder entry added first by the list
	 * helpers. If nothing matches, the current selection is left unchanged.
	 */
	public static void setSpinnerValue(Spinner spinner, String value,
			boolean skip) {
		int size = spinner.getAdapter().getCount();
		Adapter adapter = spinner.getAdapter();
		int i = 0;
		if (skip) {
			i = 1;
		}
		for (; i < size; i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>) adapter
					.getItem(i);
			if (map.get("value").equals(value)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	public static String getValueByType(Context context, String type) {
		if (TextUtils.isEmpty(type)) {
			return "";
		} else if ("P".equals(type)) {
			return context.getString(R.string.prefix_type_payment);
		} else if ("R".equals(type)) {
			return context.getString(R.string.prefix_type_refund);
		} else if ("I".equals(type)) {
			return context.getString(R.string.prefix_type_invoice);
		} else if ("C".equals(type)) {
			return context.getString(R.string.prefix_type_credit);
		} else if ("E".equals(type)) {
			return context.getString(R.string.prefix_type_estimate);
		} else {
			return type;
		}
	}

	/**
	 * Puts the type label before the number, e.g. type "I" and number "1005" give the invoice
	 * label, a space, then "1005". With an empty number only the label is returned.
	 */
	public static String prefixTransType(Context context, String type,
			String transNo) {
		String prefix = type == null ? "" : getValueByType(context, type);
		if (!TextUtils.isEmpty(transNo)) {
			return prefix + " " + transNo;
		} else {
			return prefix;
		}
	}

	/**
	 * Mirror of prefixTransType that puts the number first and the label after it.
	 */
	public static String postfixTransType(Context context, String type,
			String transactionNo) {
		String postfix = getValueByType(context, type);
		if (transactionNo != null && transactionNo.length() > 0) {
			return transactionNo + " " + postfix;
		} else {
			return postfix;
		}
	}

	/**
	 * Returns the parsed JSON only when its "a" field equals 200, and returns null in every other
	 * case after showing a message on otActivity when one is given. An empty response counts as an
	 * unreachable server. The first time, a request to the dev or prod URL is started on the
	 * thread pool, and its error message is both shown and cached in serverDownMessage. Later
	 * empty responses show the cached message without a new request.
	 */
	public static JSONObject verifyResponse(BridenorBaseActivity otActivity,
			String response) {
		if (TextUtils.isEmpty(response)) {
			if (otActivity == null) {
				return null;
			} else if (serverDownMessage == null) {
				// The dev URL is chosen when the current post URL contains "dev/".
				// getMixpanelInstance uses the same rule.
				String url = HttpPostRequest.url != null
						&& HttpPostRequest.url.contains("dev/") ? otActivity
						.getString(R.string.dev_url) : otActivity
						.getString(R.string.prod_url);
				HttpRequest request = new HttpRequest(url, null,
						0, (errorMessage, callbackId) -> {
							if (errorMessage == null) {
								otActivity.showMessageSafe(otActivity
										.getString(R.string.err_server_down));
							} else {
								serverDownMessage = errorMessage;
								otActivity.showMessageSafe(errorMessage);
							}
						});
				OntrackApplication.threadPool.execute(request);
			} else {
				otActivity.showMessageSafe(serverDownMessage);
			}
			return null;
		}
		try {
			JSONObject responseJson = new JSONObject(response);
			// optInt gives 0 when "a" is missing or not numeric. If the Error_Code table has no
			// row for 0, the shown message becomes "Error #0 Contact Support".
			int jsonStatus = responseJson.optInt("a");
			if (jsonStatus == 200) {
				return responseJson;
			} else {
				// A description stored in Error_Code takes priority, and the hard-coded texts
				// below apply only when getNameById returns "".
				String message = getNameById("Error_Code", "ERR_Description",
						"ERR_Error_ID", jsonStatus + "");
				if (message.equals("")) {
					if (jsonStatus == 403) {
						message = "Invalid login credentials";
					} else if (jsonStatus == 402) {
						message = "Device not registered";
					} else if (jsonStatus == 401) {
						message = "Account expired";
					} else {
						message = "Error #" + jsonStatus + " Contact Support";
					}
				}
				if (otActivity != null) {
					otActivity.showMessageSafe(message);
				}
				return null;
			}
		} catch (JSONException ex) {
			if (otActivity != null) {
				otActivity.showMessageSafe(otActivity
						.getString(R.string.err_unable_parse_response));
			}
			return null;
		}
	}

	/**
	 * A quiet form of verifyResponse. Null input, invalid JSON, a missing "a" or any status other
	 * than "200" all return null without showing a message.
	 */
	public static JSONObject parseResponse(String response) {
		try {
			JSONObject responseJson = new JSONObject(response);
			String a = responseJson.getString("a");
			if (a.equals("200")) {
				return responseJson;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static long generateID() {
		// The uid is loaded on demand so that the concatenation below has a prefix.
		User user = User.getInstance();
		if (TextUtils.isEmpty(user.getUid())) {
			User.getInstance().load();
		}
		// The id is the decimal uid text followed by epoch seconds, e.g. uid "42" at 1700000000 s
		// gives 421700000000. A call in a second already used takes the next unused second, and
		// a long uid can overflow long and throw NumberFormatException.
		long seconds = System.currentTimeMillis() / 1000;
		// The class lock makes the read, bump and write of lastIdSeconds one step. Two threads
		// calling in the same second then get different seconds, e.g. 1700000000 and 1700000001.
		synchronized (CommonsDAO.class) {
			if (seconds <= lastIdSeconds) {
				seconds = lastIdSeconds + 1;
			}
			lastIdSeconds = seconds;
		}
		return Long.parseLong(user.getUid() + seconds);
	}

	/**
	 * Last epoch second handed out by generateID within this process. It starts at 0, so the first
	 * call uses the clock as is.
	 */
	private static long lastIdSeconds;

	private static final String GET_TERMS_VALUE = "SELECT TERM_ID,TERM_Description,TERM_Days FROM Terms ORDER BY TERM_Sort";

	/**
	 * The default map is added first even when it is null. Each row gives "value" as the term id,
	 * "label" as the description and "days" as the day count, in TERM_Sort order.
	 */
	public static List<? extends Map<String, ?>> getTerms(
			HashMap<String, String> defaultValue) {
		Cursor cursor = null;
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		data.add(defaultValue);
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
					GET_TERMS_VALUE, null);
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("value", cursor.getString(0));
				map.put("label", cursor.getString(1));
				map.put("days", cursor.getString(2));
				data.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return data;
	}

	private static final String GET_TERMS_DAYS = "SELECT TERM_Days FROM Terms WHERE TERM_ID=?";

	/**
	 * Uses a bound parameter for the id. Returns the days of the first matching term, or -1 when
	 * no term matches or the query fails, so callers can tell "no term" apart from 0 days.
	 */
	public static int getTermDays(String termId) {
		Cursor cursor = null;
		int days = -1;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_TERMS_DAYS, new String[] {termId});
			while (cursor.moveToNext()) {
				days = cursor.getInt(0);
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return days;
	}

	private static final String GET_DISCOUNT_VALUE = "SELECT DISC_ID,DISC_Description,DISC_Amt_Percent,DISC_Value FROM Discount ORDER BY DISC_Sort";

	/**
	 * Same shape as getTerms. Each map also carries "discount_type", taken from DISC_Amt_Percent,
	 * and "discount_value", so callers can apply the discount without another query.
	 */
	public static List<? extends Map<String, ?>> getDiscounts(
			HashMap<String, String> defaultValue) {
		Cursor cursor = null;
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		data.add(defaultValue);
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
					GET_DISCOUNT_VALUE, null);
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("value", cursor.getString(0));
				map.put("label", cursor.getString(1));
				map.put("discount_type", cursor.getString(2));
				map.put("discount_value", cursor.getString(3));
				data.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return data;
	}

	private static final String GET_ALL_ITEMS = "SELECT TAX_ID,TAX_Description,TAX_Rate FROM Tax ORDER BY TAX_Sort ASC";

	/**
	 * Same shape as getTerms, with each tax row's rate stored as text under "tax_rate" and rows in
	 * ascending TAX_Sort order.
	 */
	public static List<? extends Map<String, ?>> getAllTax(
			HashMap<String, String> defaultValue) {
		Cursor cursor = null;
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		data.add(defaultValue);
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ALL_ITEMS,
					null);
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("value", cursor.getString(0));
				map.put("label", cursor.getString(1));
				map.put("tax_rate", cursor.getString(2));
				data.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return data;
	}

	/**
	 * Copies every element except the one at removeIndex into a new array and leaves the input
	 * untouched. An index outside 0..length-1 yields a full copy.
	 */
	public static JSONArray removeObject(JSONArray json, int removeIndex) {
		JSONArray json2 = new JSONArray();
		for (int i = 0; i < json.length(); i++) {
			if (i != removeIndex) {
				try {
					json2.put(json.get(i));
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
		return json2;
	}

	/**
	 * Only the id is bound as a parameter, while the table and column names go into the statement
	 * as given. Errors are printed and not passed back, so callers cannot tell whether a row was
	 * deleted.
	 */
	public static void delete(String tableName, String column, String id) {
		try {
			DatabaseUtil.getDatabaseInstance().delete(tableName,
					column + "=?", new String[] { id });
		} catch (DbException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a settings list code to its table and id column. CUSTS, INVHS and PAYMS all delete from
	 * Status by STAT_Status_ID, because those statuses share one table. A null type throws inside
	 * the try and is only printed.
	 */
	public static void deleteFromGeneric(String type, String id) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String tableName = null;
			String columnName = null;
			if (type.equals("CAT")) {
				tableName = "Category";
				columnName = "CAT_Category_ID";
			} else if (type.equals("CUSTS")) {
				tableName = "Status";
				columnName = "STAT_Status_ID";
			} else if (type.equals("DISC")) {
				tableName = "Discount";
				columnName = "DISC_ID";
			} else if (type.equals("INVHS")) {
				tableName = "Status";
				columnName = "STAT_Status_ID";
			} else if (type.equals("PAYM")) {
				tableName = "Payment_Methods";
				columnName = "PMET_Method_ID";
			} else if (type.equals("PAYMS")) {
				tableName = "Status";
				columnName = "STAT_Status_ID";
			} else if (type.equals("PRILE")) {
				tableName = "Price_Level";
				columnName = "PRIL_Price_Level_ID";
			} else if (type.equals("CUREF")) {
				tableName = "Referred";
				columnName = "REF_Referred_ID";
			} else if (type.equals("TAX")) {
				tableName = "Tax";
				columnName = "TAX_ID";
			} else if (type.equals("TERMS")) {
				tableName = "Terms";
				columnName = "TERM_ID";
			}
			db.delete(tableName, columnName + "=?", new String[] { id });
		} catch (DbException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by the verifyResponse callback from the server's error text. Nothing shown here resets
	 * it, so it is reused for every later empty response in the process.
	 */
	public static String serverDownMessage;
	
	/**
	 * Passes the resolved text of a string resource as the "feature" extra.
	 */
	public static void showUpgradeScreen(Context context, int message) {
		Intent intent = new Intent(context, UpgradeActivity.class);
		intent.putExtra("feature", context.getString(message));
		context.startActivity(intent);
	}
	
	/**
	 * Passes ready text under "arg_message" rather than "feature", so UpgradeActivity receives one
	 * extra or the other depending on the overload used.
	 */
	public static void showUpgradeScreen(Context context,
			String message) {
		Intent intent = new Intent(context, UpgradeActivity.class);
		intent.putExtra("arg_message", message);
		context.startActivity(intent);
	}

	/**
	 * Sends text, a file or both through the system chooser. File paths ending in .pdf, .jpg or
	 * .csv get a matching MIME type, and any other extension leaves the type unset. Text-only
	 * shares use text/plain.
	 */
	public static void share(final Context context, String message,
			String filePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(message)) {
			intent.putExtra(Intent.EXTRA_TEXT, message);
		}
		Uri uri = null;
		if (!TextUtils.isEmpty(filePath)) {
			if (filePath.endsWith(".pdf")) {
				intent.setType("application/pdf");
			} else if (filePath.endsWith(".jpg")) {
				intent.setType("image/jpg");
			} else if (filePath.endsWith(".csv")) {
				intent.setType("text/csv");
			}
			File file = new File(filePath);
			// The authority string must match the FileProvider declared in the app manifest, or
			// getUriForFile throws.
			uri = FileProvider.getUriForFile(context,
					"com.bridenor.android.provider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			intent.setType("text/plain");
		}
		Intent chooser = Intent.createChooser(intent, null);
		// Read access is granted to every package that can handle the chooser, because the flag
		// set on the inner intent may not reach the app the user picks through the chooser
		// wrapper.
		if (uri != null) {
			List<ResolveInfo> resInfoList = context.getPackageManager()
					.queryIntentActivities(chooser,
							PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				context.grantUriPermission(packageName, uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		context.startActivity(chooser);
	}

	/**
	 * Allows at most 12 digits before the decimal point and 3 after it. For example,
	 * "1234567890123.5" fails on the integer part and "12.3456" fails on the decimals. When both
	 * fail, the decimal error is set last and is the one shown. Only the first '.' splits the
	 * text. A string that starts with '.' is measured whole, so ".1234" passes at length 5.
	 */
	public static boolean checkMaxLimit(Context context, TextInputLayout textInputLayout) {
		boolean status = true;
		String amount = textInputLayout.getEditText().getText().toString();
		if (amount.indexOf('.') > 0) {
			String beforeDecimal = amount.substring(0, amount.indexOf('.'));
			String afterDecimal = amount.substring(amount.indexOf('.') + 1);
			if (beforeDecimal.length() > 12) {
				status = false;
				textInputLayout.setError(context
						.getString(R.string.err_over_max_limit));
			}
			if (afterDecimal.length() > 3) {
				status = false;
				textInputLayout.setError(context
						.getString(R.string.err_limit_decimal_places));
			}
		} else {
			if (amount.length() > 12) {
				status = false;
				textInputLayout.setError(context
						.getString(R.string.err_over_max_limit));
			}
		}
		return status;
	}

	/**
	 * Same rules and messages as the TextInputLayout overload, with the error set on the EditText
	 * itself.
	 */
	public static boolean checkMaxLimit(Context context, EditText editText) {
		boolean status = true;
		String amount = editText.getText().toString();
		if (amount.indexOf('.') > 0) {
			String beforeDecimal = amount.substring(0, amount.indexOf('.'));
			String afterDecimal = amount.substring(amount.indexOf('.') + 1);
			if (beforeDecimal.length() > 12) {
				status = false;
				editText.setError(context
						.getString(R.string.err_over_max_limit));
			}
			if (afterDecimal.length() > 3) {
				status = false;
				editText.setError(context
						.getString(R.string.err_limit_decimal_places));
			}
		} else {
			if (amount.length() > 12) {
				status = false;
				editText.setError(context
						.getString(R.string.err_over_max_limit));
			}
		}
		return status;
	}

	/**
	 * Picks the dev or prod token with the same "dev/" URL test as verifyResponse, so analytics
	 * events go to the project matching the server in use.
	 */
	public static MixpanelAPI getMixpanelInstance(Context context) {
		String token = HttpPostRequest.url != null
				&& HttpPostRequest.url.contains("dev/") ? context
				.getString(R.string.mixpanel_token_dev) : context
				.getString(R.string.mixpanel_token_prod);
		return MixpanelAPI.getInstance(context, token, false);
	}

	/**
	 * Treats null, "", the literal text "null" and "0" as having no value. Ids of 0 and the "null"
	 * text that JSON can give both count as empty.
	 */
	public static boolean isNull(String value) {
		return TextUtils.isEmpty(value) || "null".equals(value) || "0".equals(value);
	}
}
