/*
 * Converts between database cursors, JSON objects, maps and models, keyed by the table ids
 * declared on each table class. The cursor readers turn rows into string maps and close the
 * cursor. The copy methods resolve a table's column list through getTableColumnsById and copy only
 * those columns, minus any names in removeField. getInArgs and getItemByValue help callers build
 * SQL IN lists and look up rows in the resulting lists.
 */
package cn.fenvefen.xsqlite.util;

import android.content.ContentValues;
import android.database.Cursor;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.table.TAttachedContent;
import cn.fenvefen.xsqlite.table.TAttachedTask;
import cn.fenvefen.xsqlite.table.TAttachedTaskCheck;
import cn.fenvefen.xsqlite.table.TNote;
import cn.fenvefen.xsqlite.table.TPosition;
import cn.fenvefen.xsqlite.table.TProject;
import cn.fenvefen.xsqlite.table.TProjectUserMap;
import cn.fenvefen.xsqlite.table.TSchedule;
import cn.fenvefen.xsqlite.table.TScheduleAlert;
import cn.fenvefen.xsqlite.table.TScheduleCheck;
import cn.fenvefen.xsqlite.table.TScheduleRepeat;
import cn.fenvefen.xsqlite.table.TTag;
import cn.fenvefen.xsqlite.table.TTask;
import cn.fenvefen.xsqlite.table.TTaskTagMap;
import cn.fenvefen.xsqlite.table.TTaskUserMap;
import cn.fenvefen.xsqlite.table.TTeam;
import cn.fenvefen.xsqlite.table.TTeamUserMap;
import cn.fenvefen.xsqlite.table.TUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BatchData {
	
	/**
	 * 非列表的数据转成Map
	 * @param cursor 一行数据的游标
	 */
	public static Map<String, String> fromCursorToMap(Cursor cursor) {
		
		// Reads the cursor's current position without moving it, so the caller must already have
		// placed it on a row; a null cursor yields an empty map.
		Map<String, String> result = new HashMap<String, String>();
		if (cursor != null) {
			try {
				for (int j = 0; j < cursor.getColumnCount(); j++) {
					result.put(cursor.getColumnName(j), cursor.getString(j));
				}
			} finally {
				// Closed in finally, so the cursor is released even when reading throws and cannot
				// be reused by the caller.
				if (cursor != null)
					cursor.close();
			}	
		} 
		return result;
	}	
	/**
	 * 从游标中获取列表数据
	 * @param cursor 游标数据
	 * @return List格式的数据
	 */
	public static ArrayList<Map<String, String>> fromCursorToList(Cursor cursor) {
		
		// A null cursor or one with no rows yields an empty list, never null.
		ArrayList<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						HashMap<String, String> rsMap = new HashMap<String, String>();
						for (int j = 0; j < cursor.getColumnCount(); j++) {
	
							// Each row gets its own HashMap; if a query returns two columns with
							// the same name, the later one overwrites the earlier.
							rsMap.put(cursor.getColumnName(j), cursor.getString(j));
	
						}
	
						resultList.add(rsMap);
	
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}	
		} 
		return resultList;
	}
	/**
	 * 由Json数据填入model
	 */
	public static void fromJsonToTargetModel(int tableId, BaseModel targetModel, JSONObject sqlSrcData, String ... removeField) {
		// An unknown table id gives a null column list, and the overload below then copies
		// nothing.
		String[] targetTableColums = BatchData.getTableColumnsById(tableId);
		fromJsonToTargetModel(targetTableColums, targetModel, sqlSrcData, removeField);
	}
	/**
	 * 由Json数据填入model
	 */
	public static void fromJsonToTargetModel(String[] targetTableColums, BaseModel targetModel, JSONObject sqlSrcData, String ... removeField) {
		if (targetTableColums != null) {
			for (String key : targetTableColums) {
				boolean isRemove = false;
				if(removeField != null){
					for(String item:removeField){
						if(item.equals(key)){
							isRemove = true;
							break;
						}
					}
				}
				// A key missing from the JSON leaves the model's value untouched, while an
				// explicit JSON null is set as null rather than the text optString would give.
				if(!isRemove){
					if(sqlSrcData.has(key))
						targetModel.setData(key, sqlSrcData.isNull(key) ? null : sqlSrcData.optString(key));
				}
			}
		}
	}
	/**
	 * 由MAP数据填入model
	 */
	public static void fromMapToTargetModel(int tableId, BaseModel targetModel, Map<String, String> sqlSrcData, String ... removeField) {
		String[] targetTableColums = BatchData.getTableColumnsById(tableId);
		fromMapToTargetModel(targetTableColums, targetModel, sqlSrcData, removeField);
	}
	/**
	 * 由MAP数据填入model
	 */
	public static void fromMapToTargetModel(String[] targetTableColums, BaseModel targetModel, Map<String, String> sqlSrcData, String ... removeField) {
		if (targetTableColums != null) {
			for (String key : targetTableColums) {
				boolean isRemove = false;
				if(removeField != null){
					for(String item:removeField){
						if(item.equals(key)){
							isRemove = true;
							break;
						}
					}
				}
				if(!isRemove){
					// containsKey is used, so a key mapped to null is still copied as null.
					if(sqlSrcData.containsKey(key))
						targetModel.setData(key, sqlSrcData.get(key));
				}
			}
		}
	}
	/**
	 * Same copy rules as the model versions, but into a fresh ContentValues; an unknown table id
	 * yields an empty one.
	 */
	public static ContentValues fromMapToTargetContentValue(int targetTableId, Map<String, String> sqlSrcData, String ... removeField) {
		String[] targetTableColums = BatchData.getTableColumnsById(targetTableId);
		return fromMapToTargetContentValue(targetTableColums, sqlSrcData, removeField);
	}
	public static ContentValues fromMapToTargetContentValue(String[] targetTableColums, Map<String, String> sqlSrcData, String ... removeField) {
		ContentValues cv = new ContentValues();
		
		if (targetTableColums != null) {
			for (String key : targetTableColums) {
				boolean isRemove = false;
				if(removeField != null){
					for(String item:removeField){
						if(item.equals(key)){
							isRemove = true;
							break;
						}
					}
				}
				if(!isRemove){
					if(sqlSrcData.containsKey(key))
						cv.put(key, sqlSrcData.get(key));
				}
			}
		}
		return cv;
	}
	public static ContentValues fromJosnToTargetContentValue(int targetTableId, JSONObject sqlSrcData, String ... removeField) {
		String[] targetTableColums = BatchData.getTableColumnsById(targetTableId);
		return fromJosnToTargetContentValue(targetTableColums, sqlSrcData, removeField);
	}
	public static ContentValues fromJosnToTargetContentValue(String[] targetTableColums, JSONObject sqlSrcData, String ... removeField) {
		ContentValues cv = new ContentValues();
		
		if (targetTableColums != null) {
			for (String key : targetTableColums) {
				boolean isRemove = false;
				if(removeField != null){
					for(String item:removeField){
						if(item.equals(key)){
							isRemove = true;
							break;
						}
					}
				}
				if(!isRemove){
					if(sqlSrcData.has(key)) {
					
						// JSON null becomes SQL NULL; other values are stored in their string
						// form.
						cv.put(key, sqlSrcData.isNull(key) ? null : sqlSrcData.optString(key));
					}
					
				}
			}
		}
		
	
		return cv;
	}
	/**
	 * Maps a table id to its table name; ids not listed return null.
	 */
	public static String getTalbeNameById(int tableid) {
		
		String tableName = null;
		switch (tableid) {
		case TUser.Table_ID:tableName = TUser.Table_Name;break;
		case TProjectUserMap.Table_ID:tableName = TProjectUserMap.Table_Name;break;
		case TProject.Table_ID:tableName = TProject.Table_Name;break;
		case TTaskUserMap.Table_ID:tableName = TTaskUserMap.Table_Name;break;
		case TTaskTagMap.Table_ID:tableName = TTaskTagMap.Table_Name;break;
		case TAttachedTask.Table_ID:tableName = TAttachedTask.Table_Name;break;
		case TAttachedContent.Table_ID:tableName = TAttachedContent.Table_Name;break;
		case TTask.Table_ID:tableName = TTask.Table_Name;break;
		case TSchedule.Table_ID:tableName = TSchedule.Table_Name;break;
		case TScheduleRepeat.Table_ID:tableName = TScheduleRepeat.Table_Name;break;
		case TScheduleAlert.Table_ID:tableName = TScheduleAlert.Table_Name;break;
		case TScheduleCheck.Table_ID:tableName = TScheduleCheck.Table_Name;break;
		case TPosition.Table_ID:tableName = TPosition.Table_Name;break;
		case TTeam.Table_ID:tableName = TTeam.Table_Name;break;
		case TAttachedTaskCheck.Table_ID:tableName = TAttachedTaskCheck.Table_Name;break;
		case TTeamUserMap.Table_ID:tableName = TTeamUserMap.Table_Name;break;
		case TNote.Table_ID:tableName = TNote.Table_Name;break;
		case TTag.Table_ID:tableName = TTag.Table_Name;break;
		}
		return tableName;
	}
	/**
	 * Returns the table classes' own static arrays, so callers share them; ids not listed return
	 * null.
	 */
	public static String[] getTableColumnsById(int tableid) {
		
		String[] targetTableColums = null;
		switch (tableid) {
		case TUser.Table_ID:targetTableColums = TUser.Table_Columns;break;
		case TProjectUserMap.Table_ID:targetTableColums = TProjectUserMap.Table_Columns;break;
		case TProject.Table_ID:targetTableColums = TProject.Table_Columns;break;
		case TTaskUserMap.Table_ID:targetTableColums = TTaskUserMap.Table_Columns;break;
		case TTaskTagMap.Table_ID:targetTableColums = TTaskTagMap.Table_Columns;break;
		case TAttachedTask.Table_ID:targetTableColums = TAttachedTask.Table_Columns;break;
		case TAttachedContent.Table_ID:targetTableColums = TAttachedContent.Table_Columns;break;
		case TTask.Table_ID:targetTableColums = TTask.Table_Columns;break;
		case TSchedule.Table_ID:targetTableColums = TSchedule.Table_Columns;break;
		case TScheduleRepeat.Table_ID:targetTableColums = TScheduleRepeat.Table_Columns;break;
		case TScheduleAlert.Table_ID:targetTableColums = TScheduleAlert.Table_Columns;break;
		case TScheduleCheck.Table_ID:targetTableColums = TScheduleCheck.Table_Columns;break;
		case TPosition.Table_ID:targetTableColums = TPosition.Table_Columns;break;
		case TTeam.Table_ID:targetTableColums = TTeam.Table_Columns;break;
		case TAttachedTaskCheck.Table_ID:targetTableColums = TAttachedTaskCheck.Table_Columns;break;
		case TTeamUserMap.Table_ID:targetTableColums = TTeamUserMap.Table_Columns;break;
		case TNote.Table_ID:targetTableColums = TNote.Table_Columns;break;
		case TTag.Table_ID:targetTableColums = TTag.Table_Columns;break;
		}
		return targetTableColums;
	}
	/**
	 * Builds a parenthesised SQL IN list from one field of each row, quoting every value and
	 * doubling embedded quotes. Rows without the field are skipped, and a null or empty list gives
	 * "()". Example: values a and O'k give ('a', 'O''k').
	 */
	public static String getInArgs(List<Map<String,String>> srcData, String fieldName){
		StringBuilder inSb = new StringBuilder("(");
		if (srcData !=null) {
			for (int i= 0; i < srcData.size(); i++) {
				Map<String, String> item = srcData.get(i);
				if (item.containsKey(fieldName)) {
					// A length of 1 means only "(" is present, so the separator comes before every
					// value but the first.
					if (inSb.length() > 1) {
						inSb.append(", ");
					}
					inSb.append("'");
					String value = item.get(fieldName);
					inSb.append(value == null ? null : value.replace("'", "''"));
					inSb.append("'");
				}
			}
		}
		inSb.append(")");
		return inSb.toString();
	}
	/**
	 * Returns the first row whose field equals targetValue, or null when none matches or srcData
	 * is null.
	 */
	public static Map<String, String> getItemByValue(List<Map<String, String>> srcData, String targetFieldName, String targetValue) {
		Map<String, String> result = null;
		if (srcData != null) {
			for (Map<String, String> item : srcData) {
				if (item.containsKey(targetFieldName) && targetValue.equals(item.get(targetFieldName))) {
					result = item;
					break;
				}
			}
		}
		return result;
	}
}
