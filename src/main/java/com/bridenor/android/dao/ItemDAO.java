/*
 * Static helpers that read and write items and their per-price-level prices in the app's SQLite
 * database, returning JSON objects, hash maps, SelectedItem objects or a cursor loader. Each
 * method gets the shared database from DatabaseUtil and runs one of the SQL constants at the
 * bottom. Exceptions are mostly printed and swallowed, so callers see null, an empty result or a
 * default value instead of an error. saveItemDetail is the only writer: it applies an item row and
 * then its price rows in one transaction, matching existing rows by local id or by the bb id
 * column. getItemDetail(String) and getPriceDetail build JSON with the same keys that
 * saveItemDetail reads back, with "item_price" holding the price array.
 */
package com.bridenor.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.bridenor.android.activities.NewItemPickActivity;
import com.bridenor.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDAO {

	/**
	 * Adds an "item_name" key holding the item code to each object in array, in place, looking the
	 * item up by the id stored under idKey. If an entry has no such key or its lookup fails, the
	 * per-entry catch skips it and the loop moves on; an id with no matching row leaves the object
	 * unchanged.
	 */
	public static void setItemNames(JSONArray array,String idKey){
		SQLiteDatabase db=null;
		Cursor cursor=null;
		try{
			if(array!=null  && array.length()>0){
				db=DatabaseUtil.getDatabaseInstance();
				JSONObject itemObj=null;
				for (int i = 0; i < array.length(); i++) {
					try {
						itemObj = array.getJSONObject(i);
						cursor=db.rawQuery(GET_ITEM_NAME, new String[]{itemObj.getString(idKey)});
						if(cursor.moveToNext())
							itemObj.put("item_name", cursor.getString(0));
						// The cursor is closed on each pass because the next pass reassigns it,
						// and the finally block only sees the last one.
						cursor.close();
					} catch (Exception e) {}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
	}

	/**
	 * Returns null when no Item row has this id or the query fails. Otherwise it returns the row's
	 * columns as strings plus the item's price list under "item_price".
	 */
	public static JSONObject getItemDetail(String itemId){
		SQLiteDatabase db=null;Cursor cursor=null;JSONObject json=null;
		try{
			db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery(SELECT_ITEM_DETAIL, new String[]{itemId});
			if(cursor.moveToNext()){
				json=new JSONObject();
				json.put("item_id", itemId);
				json.put("item_c", cursor.getString(0));
				json.put("desc", cursor.getString(1));
				json.put("tax", cursor.getString(2));
				json.put("active", cursor.getString(3));
				json.put("cat", cursor.getString(4));
				json.put("cost", cursor.getString(5));
				// Passes the already open database so the price query reuses it.
				json.put("item_price", getPriceDetail(db, itemId));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return json;

	}

	/**
	 * SELECT_PRICE_DETAIL left-joins from Price_Level, so there is one entry per price level in
	 * PRIL_Sort order even when the item has no price at that level. In that case ITPR_UID and the
	 * price come back null.
	 */
	public static JSONArray getPriceDetail(SQLiteDatabase db,String itemId){
		JSONArray jsonArray=new JSONArray();
		Cursor cursor=null;
		try{
			cursor=db.rawQuery(SELECT_PRICE_DETAIL, new String[]{itemId});
			JSONObject json=null;
			while(cursor.moveToNext()){
				json=new JSONObject();
				try {
					// String.valueOf on a null column yields the text "null", so a level without a
					// price row gets price_id "null" instead of a missing key.
					json.put("price_id",String.valueOf(cursor.getString(0)));
					json.put("item_id",itemId);
					json.put("price_l_id",String.valueOf(cursor.getString(3)));
					json.put("price_l_name",cursor.getString(1));
					// Stamps each entry with the current database version taken from the User
					// singleton.
					json.put("db",User.getInstance().getDbVer());
					try{
						json.put("price",cursor.getString(2));
					}catch (Exception e) {
						json.put("price","0");
					}
				} catch (JSONException e) {}
				jsonArray.put(json);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return jsonArray;
	}

	/**
	 * Map key under which getPriceLevel stores each level's PRIL_Sort value.
	 */
	private final static String KEY_PRICE_LEVEL_SORT="KEY_PRICE_LEVEL_SORT";
	/**
	 * The returned list always starts with placeholderMap, followed by one value/label/sort map
	 * per level. With multiple prices off, only the default system level is returned; otherwise
	 * only levels not already listed. For example, priceLevelIds "1,3" produces
	 * "...PRIL_Price_Level_ID  NOT IN(1,3) ORDER BY PRIL_Sort". The ids are concatenated into the
	 * SQL as given, so the caller must pass a comma-separated id list. On failure, only the
	 * placeholder is returned.
	 */
	public static List<HashMap<String, String>> getPriceLevel(String priceLevelIds,HashMap<String,String> placeholderMap){
		SQLiteDatabase db=null;List<HashMap<String, String>> list=new ArrayList<HashMap<String, String>>();
		list.add(placeholderMap);
		Cursor cursor=null;
		try{
			String query=SELECT_EMPTY_PRICE_LEVEL;
			if(!SystemPreference.enableMultiplePrice)	query+="="+SystemPreference.defSystemPrice;
			else 	query+=" NOT IN("+priceLevelIds+")";
			query+=" ORDER BY PRIL_Sort";
			db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery(query, null);
			while(cursor.moveToNext()){
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("value", cursor.getString(0));
				map.put("label", cursor.getString(1));
				map.put(KEY_PRICE_LEVEL_SORT, cursor.getString(2));
				list.add(map);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * Action "A" inserts the item and any other action updates it. Price entries are then
	 * inserted, updated or deleted according to their own action, and any other action is ignored.
	 */
	public static void saveItemDetail(JSONObject json){
		SQLiteDatabase db=null;Cursor cursor=null;SQLiteStatement statement=null;
		try {

			db=DatabaseUtil.getDatabaseInstance();
			// All writes share one transaction. It is committed only if setTransactionSuccessful
			// is reached, so any exception, such as getLong failing on a missing id, rolls back
			// the item and every price change together.
			db.beginTransaction();
			String values=null;
			if(json.optString("action").equals("A")){
				statement=db.compileStatement(SAVE_ITEM_DETAIL);
				statement.bindLong(1, json.getLong("item_id"));
				statement.bindString(2, json.optString("item_c"));
				statement.bindString(3, json.optString("desc"));
				statement.bindString(4, json.optString("tax"));
				statement.bindString(5, json.optString("active"));
				statement.bindString(6, json.optString("cat"));
				// The same item_id is stored both as the local key and as ITEM_bb_id, so later
				// updates that match either column find this row.
				statement.bindString(7, json.optString("item_id"));
				statement.bindString(8, json.optString("cost"));
				statement.executeInsert();
				statement.close();
			}
			else{
				statement=db.compileStatement(UPDATE_ITEM_DETAIL);
				statement.bindString(1,json.optString("item_c"));
				statement.bindString(2, json.optString("desc"));
				statement.bindString(3,json.optString("tax"));
				statement.bindString(4,json.optString("active"));
				statement.bindString(5,json.optString("cat"));
				statement.bindString(6,json.optString("cost"));
				values=json.optString("item_id");
				statement.bindString(7,values);
				// The id is bound twice so the row matches whether the caller sent the local id or
				// the bb id.
				statement.bindString(8,values);
				statement.executeInsert();
				statement.close();
				// resolve the local item id from the synced bb id for the price rows
				cursor=db.rawQuery("SELECT ITEM_Item_ID FROM Item WHERE ITEM_bb_id=?", new String[]{values});
				try {
					// After this step, values holds the local item id, or null if no row carries
					// that bb id.
					if(cursor!=null && cursor.moveToFirst())	values=cursor.getString(0);
					else										values=null;
				} catch (Exception e1) {
					values=null;
				} finally {
					DatabaseUtil.closeResource(null, cursor);
				}
			}

			JSONArray _json=json.optJSONArray("item_price");
			if(_json!=null && _json.length()>0){
				for (int i = 0; i < _json.length(); i++) {
					JSONObject obj= (JSONObject) _json.get(i);
					String action=obj.optString("action");
					if(action.equals("A")){
						statement=db.compileStatement(SAVE_PRICE_DETAIL);
						// On the insert path values is still null here, so the first added price
						// supplies the item id from its own item_id. That value is then reused for
						// every later added price in the loop.
						if(TextUtils.isEmpty(values))
							values=obj.optString("item_id");
						statement.bindLong(1, obj.optLong("price_id"));
						statement.bindString(2,values);
						statement.bindDouble(3, obj.optDouble("price"));
						statement.bindLong(4, obj.optInt("price_l_id"));
						// price_id is stored both as the row key and as the bb id, matching the OR
						// lookups used for updates and deletes.
						statement.bindString(5, obj.optString("price_id"));
						statement.executeInsert();
						statement.close();
					}else if(action.equals("U")){
						statement=db.compileStatement(UPDATE_PRICE_DETAIL);
						statement.bindDouble(1, obj.optDouble("price"));
						statement.bindLong(2, obj.optInt("price_l_id"));
						String priceId=obj.optString("price_id");
						statement.bindString(3, priceId);
						// The same price id is matched against ITPR_UID or ITPR_bb_id.
						statement.bindString(4, priceId);
						statement.executeInsert();
						statement.close();
					}else if(action.equals("D")){
						statement=db.compileStatement(DELTE_ITEM_PRICE);
						statement.bindLong(1, obj.getLong("price_id"));
						statement.bindLong(2, obj.getLong("price_id"));
						statement.execute();
						statement.close();
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}finally{
			// db is null only if getting the database failed, so no transaction was started.
			// Otherwise endTransaction commits or rolls back.
			if(db!=null)	db.endTransaction();
			// Only the last compiled statement is still referenced here; earlier ones were closed
			// right after they ran.
			DatabaseUtil.closeResource(statement, null);
		}

	}

	/**
	 * Returns the customer's price level, or SystemPreference.defSystemPrice when the customer has
	 * no row or the query fails.
	 */
	public static int getCustPriceLevel(String custId){
		int priceLevelId=SystemPreference.defSystemPrice;
		SQLiteDatabase db=null;Cursor cursor=null;
		try {
			db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery(GET_PRICE_LEVEL_OF_CUSTOMER, new String[]{custId});
			if(cursor.moveToNext())
				priceLevelId=cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return priceLevelId;
	}

	/**
	 * Builds a loader for active items matching a search text in code or description, with each
	 * item's price at priceLvl, or 0 when there is none. For example, "ab" becomes "%ab%".
	 * categoryId "-1" means all categories. The argument order must match the placeholders: price
	 * level, active flag, two LIKE patterns, then the optional category. Returns null if building
	 * fails, including when categoryId is null.
	 */
	public static SQLiteCursorLoader getItemsWithPriceByCateogory(Context context,String priceLvl, String categoryId,String searchQuery, boolean active) {
		if(searchQuery==null)	searchQuery="";
		searchQuery="%"+searchQuery+"%";
		String isActive=CommonsDAO.toString(active);
		String[] projectionArgs=null;
		SQLiteCursorLoader loader=null;
		try {
				
		StringBuilder query = new StringBuilder(ItemDAO.GET_ITEMS_WITH_PRICE);
		
		if (!categoryId.equals("-1")) {
			query.append(" AND ITEM_Category_ID=?");
			projectionArgs=new String[]{priceLvl, isActive,searchQuery,searchQuery,categoryId};
		} else{
			projectionArgs=new String[]{priceLvl, isActive,searchQuery,searchQuery};
		}
		// NOCASE sorts codes without regard to letter case.
		query.append(" ORDER BY ITEM_Item_Code COLLATE NOCASE");
		loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),query.toString(), projectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loader;
	}

	/**
	 * Returns null when the customer has no default item (0 or missing), or when that item is
	 * inactive, deleted or absent. A customer price level of 0 falls back to the system default
	 * level.
	 */
	public static NewItemPickActivity.SelectedItem getCustomerDefaultItem(String custCode){
		
		JSONObject custJson = CustomerDAO.getCustomerDetail(custCode, true);
		int defItemId = custJson.optInt("CUST_Default_Item",0);
		if(defItemId==0)	return null;
		int custPrice = custJson.optInt("CUST_Price_Level",0);
		if(custPrice==0)	custPrice = SystemPreference.defSystemPrice;
		NewItemPickActivity.SelectedItem item = null;
		SQLiteDatabase db=null;Cursor cursor=null;
		try {
			db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery(GET_CUST_DEFAUL_ITEM, new String[]{String.valueOf(custPrice),String.valueOf(defItemId)});
			if(cursor.moveToNext()){
				item=new NewItemPickActivity.SelectedItem();
				item.setId(cursor.getLong(0));
				item.setName(cursor.getString(1));
				item.setDesc(cursor.getString(2));
				item.setTaxable(CommonsDAO.toBoolean(cursor.getString(3)));
				item.setPrice(cursor.getDouble(4));
				item.setCost(cursor.getDouble(5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return item;
	}
	
	/**
	 * Same lookup as the default-item query, with quantity preset to 1. priceLvl comes first
	 * because the join's placeholder precedes the WHERE placeholder.
	 */
	public static NewItemPickActivity.SelectedItem getItemDetail(String itemId,String priceLvl){
		SQLiteDatabase db=null;Cursor cursor=null;NewItemPickActivity.SelectedItem item=null;
		try {
			db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery(GET_ITEM_DETAIL, new String[]{priceLvl,itemId});
			if(cursor.moveToNext()){
				item=new NewItemPickActivity.SelectedItem();
				item.setId(cursor.getLong(0));
				item.setName(cursor.getString(1));
				item.setDesc(cursor.getString(2));
				item.setTaxable(CommonsDAO.toBoolean(cursor.getString(3)));
				item.setPrice(cursor.getDouble(4));
				item.setQuantity(1d);
				item.setCost(cursor.getDouble(5));	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return item;
	}

	/*==========================< SQL >=========*/
	public static final String TABLE_ITEM="Item";
	public static final String TABLE_ITEM_PRICE="Item_Price";

	public static final String PK_ITEM_ID="ITEM_Item_ID";
	public static final String PK_ITEM_PRICE_ID="ITPR_UID";
	
	private static final String SAVE_ITEM_DETAIL="INSERT INTO Item(ITEM_Item_ID,ITEM_Item_Code,ITEM_Description,ITEM_Taxable,ITEM_Active,ITEM_Category_ID,ITEM_bb_id,ITEM_Cost) VALUES(?,?,?,?,?,?,?,?)";

	private static final String SELECT_ITEM_DETAIL="SELECT ITEM_Item_Code,ITEM_Description,ITEM_Taxable,ITEM_Active,ITEM_Category_ID,ITEM_Cost FROM Item WHERE ITEM_Item_ID=?";
	
	private static final String UPDATE_ITEM_DETAIL="UPDATE Item SET ITEM_Item_Code=?,ITEM_Description=?,ITEM_Taxable=?,ITEM_Active=?,ITEM_Category_ID=?,ITEM_Cost=? WHERE ITEM_Item_ID=? OR ITEM_bb_id=?";

	private static final String SAVE_PRICE_DETAIL="INSERT INTO Item_Price(ITPR_UID,ITPR_Item_ID,ITPR_Price,ITPR_Price_Level_ID,ITPR_bb_id) VALUES(?,?,?,?,?)";

	private static final String DELTE_ITEM_PRICE="DELETE FROM Item_Price WHERE ITPR_UID=? OR  ITPR_bb_id=?";

	/**
	 * GROUP BY keeps one row per price level.
	 */
	private static final String SELECT_PRICE_DETAIL="SELECT ITPR_UID,PRIL_Description, ITPR_Price,PRIL_Price_Level_ID FROM Price_Level  LEFT JOIN Item_Price ON ITPR_Price_Level_ID = PRIL_Price_Level_ID AND ITPR_Item_ID=? GROUP BY PRIL_Price_Level_ID ORDER BY PRIL_Sort";

	private static final String UPDATE_PRICE_DETAIL="UPDATE Item_Price SET ITPR_Price=?,ITPR_Price_Level_ID=? WHERE ITPR_UID=? OR ITPR_bb_id=?";

	private static final String SELECT_EMPTY_PRICE_LEVEL="SELECT PRIL_Price_Level_ID,PRIL_Description,PRIL_Sort FROM  Price_Level where PRIL_Price_Level_ID ";

	private static final String GET_ITEM_NAME="SELECT ITEM_Item_Code FROM Item WHERE ITEM_Item_ID = ?";
	
	private static final String GET_PRICE_LEVEL_OF_CUSTOMER="SELECT PRIL_Price_Level_ID FROM Price_Level LEFT JOIN Customer ON CUST_Price_Level = PRIL_Price_Level_ID WHERE CUST_Customer_ID = ?";
	
	private static final String GET_ITEMS_WITH_PRICE="SELECT ITEM_Item_ID AS _id,ITEM_Item_Code,ITEM_Description,ITEM_Taxable,ifnull(ITPR_Price,0) AS Price,ITEM_Cost FROM Item LEFT JOIN Item_Price ON ITPR_Item_ID = ITEM_Item_ID AND ITPR_Price_Level_ID = ? WHERE (ITEM_Active=? AND ITEM_deleted != 1) AND (ITEM_Item_Code LIKE ? OR ITEM_Description LIKE ?)";
	
	private static final String GET_CUST_DEFAUL_ITEM="SELECT ITEM_Item_ID,ITEM_Item_Code,ITEM_Description,ITEM_Taxable,ifnull(ITPR_Price,0) AS Price,ITEM_Cost FROM Item LEFT JOIN Item_Price ON ITPR_Item_ID = ITEM_Item_ID AND ITPR_Price_Level_ID = ? WHERE ITEM_Item_ID = ? AND (ITEM_Active=1 AND ITEM_deleted != 1)";
	
	private static final String GET_ITEM_DETAIL="SELECT ITEM_Item_ID,ITEM_Item_Code,ITEM_Description,ITEM_Taxable,ifnull(ITPR_Price,0) AS Price,ITEM_Cost FROM Item LEFT JOIN Item_Price ON ITPR_Item_ID = ITEM_Item_ID AND ITPR_Price_Level_ID = ? WHERE ITEM_Item_ID = ? AND (ITEM_Active=1 AND ITEM_deleted != 1)";
	
	/**
	 * Counts price rows of the item whose price equals the given value at any level.
	 */
	private static final String IS_PRICE_CHANGED="SELECT COUNT(ITPR_UID) AS Cnt FROM Item_Price WHERE ITPR_Price=? AND ITPR_Item_ID=?";
	
	private static final String IS_DESC_CHANGED="SELECT COUNT(ITEM_Item_ID) FROM Item WHERE ITEM_Description=? AND ITEM_Item_ID=?";

	/**
	 * Returns true when desc differs from the stored description, or when no price row of the item
	 * equals price. The price check is skipped once the description already differs. For example,
	 * stored "Bolt" with a 2.5 price row, called with "Bolt" and "2.5", gives counts 1 and 1, so
	 * the result is false. Also returns false on failure.
	 */
	public static boolean isPriceOrDescUpdate(long itemId,String price,String desc){
		SQLiteDatabase db=null;Cursor cursor=null;
		boolean isUpdate=false;
		try {
			db=DatabaseUtil.getDatabaseInstance();
			String[] args = new String[]{desc,String.valueOf(itemId)};
			cursor=db.rawQuery(IS_DESC_CHANGED, args);
			if(cursor!=null && cursor.moveToFirst()){
				int val = cursor.getInt(0);
				if(val<=0)	isUpdate = true;
			}
			if(cursor!=null)	cursor.close();
			if(!isUpdate){
				args = new String[]{price,String.valueOf(itemId)};
				cursor=db.rawQuery(IS_PRICE_CHANGED, args);
				
				if(cursor!=null && cursor.moveToFirst()){
					int val = cursor.getInt(0);
					if(val<=0)	isUpdate = true;
				}
				if(cursor!=null)	cursor.close();	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUpdate;
	}
}
