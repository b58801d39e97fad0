/*
 * Reads the rows of Print_Formats whose Object column matches the argument. Each row comes back as
 * a map with "_id", "Name" and "Size".
 */
package com.bridenor.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridenor.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrintFormatsDAO {


	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static List<HashMap<String,String>> getPrintForamts(String object){
		// The capacity of 3 is only an initial size. An unmatched object or a failed query returns
		// an empty list, never null.
		List<HashMap<String,String>> list = new ArrayList<>(3);
		
		Cursor cursor = null;
		try{
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			cursor = database.rawQuery(GET_PRINT_FORAMTS, new String[]{object});
			while(cursor.moveToNext()){
				HashMap<String,String> item = new HashMap<>();
				// "_id" holds Print_ID as a string, taken from the aliased first column.
				item.put("_id", cursor.getString(0));
				item.put("Name", cursor.getString(1));
				item.put("Size", cursor.getString(2));
				list.add(item);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return list;
	}
	
	private static final String GET_PRINT_FORAMTS =
			"SELECT Print_ID AS _id,Name,Size FROM Print_Formats WHERE Object=?";
}
