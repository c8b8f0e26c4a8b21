/*
 * Wraps DbOpenHelper with insert, delete, update and query calls that each open the database, run
 * one operation and close it in finally. Exceptions are printed and turned into false or an empty
 * result instead of being thrown. The two read methods copy cursor rows into maps from column name
 * to string value.
 */
package cn.alvifen.tool.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbService {
	private DbOpenHelper helper = null;
	/**
	 * Reassigned by every method, so it holds only the handle of the most recent call.
	 */
	private SQLiteDatabase datebase = null;
	
	public DbService(Context context){
		helper = new DbOpenHelper(context);
	}

	public boolean add(String table,ContentValues initialValues){
		boolean flag = false;
		try{
			datebase = helper.getWritableDatabase();
			// insert returns the new row id, or -1 when the row could not be stored; an exception
			// also leaves the result false.
			if(datebase.insert(table, null, initialValues) != -1){
				flag = true;
			}else{
				flag = false;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return flag;
	}
	
	public boolean delete(String table,String whereClause, String[] whereArgs){
		boolean flag = false;
		try{
			datebase = helper.getWritableDatabase();
			// True only if at least one row matched; zero matches and errors both give false.
			if(datebase.delete(table, whereClause, whereArgs)>0){
				 flag = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return flag;
	}
	
	public boolean update( String table,ContentValues values, String whereClause, String[] whereArgs ){
		boolean flag = false;
		try{
			datebase = helper.getWritableDatabase();
			// As with delete, success means at least one row changed.
			if(datebase.update(table, values, whereClause, whereArgs)>0){
				 flag = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return flag;
	}	
	
	public Map<String,String> viewInfo(boolean distinct, String table,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy,String limit){
		Map<String,String> map = new HashMap<String, String>();
		try{
			datebase = helper.getReadableDatabase();
			Cursor cursor = datebase.query(true, table, null, selection, selectionArgs, groupBy, having, orderBy, limit);
			int colums = cursor.getColumnCount();
			// Every row writes the same keys into one map, so the last row's values win; e.g. rows
			// with content a then b give content=b, and no rows give an empty map.
			while (cursor.moveToNext()) { 
				for(int i = 0; i < colums ; i++){
					String cols_name = cursor.getColumnName(i);
					String cols_value = cursor.getString(cursor.getColumnIndex(cols_name));
					// SQL NULL becomes an empty string, so callers cannot tell NULL from an empty
					// value.
					cols_value = (cols_value == null) ? "" : cols_value;
					map.put(cols_name, cols_value);
				} 
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return map;
	}
	
	public List<Map<String,String>> listInfo(boolean distinct, String table,String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy,String limit){
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try{
			datebase = helper.getReadableDatabase();
			Cursor cursor = datebase.query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			int colums = cursor.getColumnCount();
			while (cursor.moveToNext()) { 
				// A fresh map per row keeps rows separate; columns set to null returns every
				// column.
				Map<String,String> map = new HashMap<String, String>();
				for(int i = 0; i < colums ; i++){
					String cols_name = cursor.getColumnName(i);
					String cols_value = cursor.getString(cursor.getColumnIndex(cols_name));
					cols_value = (cols_value == null) ? "" : cols_value;
					map.put(cols_name, cols_value);
				} 
				list.add(map);
			}
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return list;
	}
}
