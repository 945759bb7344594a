/*
 * Keeps the app's catalog data (update stamps, comic and content info, story lists, comments,
 * ratings and downloaded images) in a local SQLite file named contents.db and gives the rest of
 * the app generic table access to it. An inner SQLiteOpenHelper builds every table the first time
 * the file is opened, and each public method runs a single statement. Each method opens a
 * database, runs its one insert, delete, update, raw statement or query, and then closes the
 * helper. No connection is held between calls. Query methods copy cursor rows into lists of maps,
 * so callers never handle a Cursor.
 */
package com.meldalio.mv.a119;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentsInfoData {
	
	/**
	 * The one helper, built in the constructor, serves every call on this object.
	 */
	private SQLiteDB 			sqliteDB 				= null;
	
	public ContentsInfoData(Context context) {
		sqliteDB = new SQLiteDB(context);
	}
	
	/**
	 * Declares schema version 1, and all seven tables are created together in onCreate, which runs
	 * only when contents.db does not yet exist.
	 */
	private class SQLiteDB extends SQLiteOpenHelper {

		public SQLiteDB(Context context) {
			super(context, "contents.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Rows are keyed by language, content, type and genre together, so the same content
			// can carry a separate update date per combination.
			db.execSQL(
					"create table list_update_info_table("
					+	"\tlanguage text not null,"
					+	"\tcontent_id text not null,"
					+	"\ttype text not null,"
					+	"\tgenre text not null,"
					+	"\tupdate_date text,"
					+	"\tconstraint list_update_info_table_pk primary key(language, content_id, type, genre)"
					+ ");"
				   );
			db.execSQL(
					"create table comic_info_table("
					+ "\tlanguage text not null,"
					+ "\tcomic_id text not null,"
					+ "\tgenre text,"
					+ "\tcomic_name text,"
					+ "\tstory_author_name text,"
					+ "\tstory_author_profile text,"
					+ "\tstory_author_major_comics text,"
					+ "\tpic_author_name text,"
					+ "\tpic_author_profile text,"
					+ "\tpic_author_major_comics text,"
					+ "\tcomic_rate text,"
					+ "\tconstraint comic_info_table_pk primary key(language, comic_id)"
					+ ");"
				);
			db.execSQL(
					"create table contents_info_table("
					+ "\tlanguage text not null,"
					+ "\tcomic_id text not null,"
					+ "\tcontent_id text not null,"
					+ "\tunit_no text,"
					+ "\tpublish_date text,"
					+ "\tprice text,"
					+ "\tview_type text,"
					+ "\ttarget text,"
					+ "\tcontent_nm text,"
					+ "\tdesc text,"
					+ "\tsynopsis text,"
					+ "\tpublisher text,"
					+ "\tphone_thumb text,"
					+ "\tbanner_thumb text,"
					+ "\tpackage_nm text,"
					+ "\tdisplay_nm text,"
					+ "\trating_count text,"
					+ "\trating text,"
					+ "\tupdate_date text,"
					+ "\tdownload_cnt text,"
					+ "\tconstraint contents_info_table_pk primary key("
					+ "\t\tlanguage, comic_id, content_id"
					+ "\t)"
					+ ");"
				);
			db.execSQL(
					"create table story_info_table("
					+ "\tlanguage text not null,"
					+ "\tcomic_id text not null,"
					+ "\tcontent_id text not null,"
					+ "\tstory_no text not null,"
					+ "\tstory_title text,"
					+ "\tunit_no text,"
					+ "\tconstraint story_info_table_pk primary key("
					+ "\t\tlanguage, comic_id, content_id, story_no"
					+ "\t)"
					+ ");"
				);
			db.execSQL(
					"create table comment_info_table("
					+ "\tcontent_id text not null,"
					+ "\tuser text not null,"
					+ "\tcomment text,"
					+ "\trating text,"
					+ "\tconstraint comment_info_table_pk primary key("
					+ "\t\tcontent_id, user"
					+ "\t)"
					+ ");"
				);
			db.execSQL(
					"create table content_rating_info_table("
					+ "\tcontent_id text not null,"
					+ "\trating_count text,"
					+ "\trating text,"
					+ "\tconstraint content_rating_info_table_pk primary key(content_id)"
					+ ");"
				);
			// The key includes image_type and image_cnt, so one content can store many numbered
			// images of each type, with the raw bytes in the image blob column.
			db.execSQL(
					"create table image_info_table("
					+ "\tlanguage text not null,"
					+ "\tcomic_id text not null,"
					+ "\tcontent_id text not null,"
					+ "\timage_type text not null,"
					+ "\timage_cnt text not null,"
					+ "\timage_down text not null,"
					+ "\timage_url text,"
					+ "\timage blob,"
					+ "\tconstraint image_info_table_pk primary key("
					+ "\t\tlanguage, comic_id, content_id, image_type, image_cnt"
					+ "\t)"
					+ ");"
				);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
						
		}
		
	}
		
	public void insert(String table, ContentValues values) {
		
		// Opens the file, creating the tables on first use, and the close afterward releases it
		// again.
		SQLiteDatabase sqlDB = sqliteDB.getWritableDatabase();
		
		// SQLiteDatabase.insert returns -1 instead of throwing when a row breaks a primary key, so
		// a duplicate key is silently not stored.
		sqlDB.insert(table, null, values);
		
		sqliteDB.close();
		
	}
		
	public void delete(String table, String whereClause, String[] whereArgs) {
		
		SQLiteDatabase sqlDB = sqliteDB.getWritableDatabase();
		
		sqlDB.delete(table, whereClause, whereArgs);
		
		sqliteDB.close();
		
	}
	
	public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		
		SQLiteDatabase sqlDB = sqliteDB.getWritableDatabase();
		
		sqlDB.update(table, values, whereClause, whereArgs);
		
		sqliteDB.close();
		
	}
	
	/**
	 * Runs one statement that returns no rows, for example a create, replace or multi-row update.
	 */
	public void writableQuery(String query) {
		
		SQLiteDatabase sqlDB = sqliteDB.getWritableDatabase();
		
		sqlDB.execSQL(query);
		
		sqliteDB.close();
		
	}
	
	/**
	 * The bindArgs fill the ? placeholders in order, so values need no quoting inside the SQL
	 * text.
	 */
	public void writableQuery(String query, Object[] bindArgs) {
		
		SQLiteDatabase sqlDB = sqliteDB.getWritableDatabase();
		
		sqlDB.execSQL(query, bindArgs);
		
		sqliteDB.close();
		
	}
	
	/**
	 * Returns one map per row, keyed by the names in columns, with every value read as a string.
	 * For example, asking for comic_id and genre from two matching rows gives a list of two maps,
	 * each holding those two keys.
	 */
	public ArrayList<HashMap<String, String>> select(String table, String[] columns, String selection, 
													 String[] selectionArgs, String groupBy, String having,
													 String orderBy) {
		
		SQLiteDatabase sqlDB = sqliteDB.getReadableDatabase();
		
		Cursor cursor = sqlDB.query(table, columns, selection,
									selectionArgs, groupBy, having, orderBy);
		
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String,String>>();
		
		while(cursor.moveToNext()){
			HashMap<String, String> dataRow = new HashMap<String, String>();
			// Cursor column i is stored under columns[i], which holds because query returns
			// columns in the requested order.
			for(int i = 0; i < columns.length; i++){
				dataRow.put(columns[i], cursor.getString(i));
			}
			dataList.add(dataRow);
		}
		
		cursor.close();
		sqliteDB.close();
		
		return dataList;
		
	}
	
	/**
	 * Returns the first requested column of the last matching row, or null when nothing matches,
	 * so callers should select by the full image key to get a single row.
	 */
	public byte[] imageSelect(String table, String[] columns, String selection, 
							  String[] selectionArgs) {
		
		SQLiteDatabase sqlDB = sqliteDB.getReadableDatabase();
		
		Cursor cursor = sqlDB.query(table, columns, selection,
									selectionArgs, null, null, null);
		
		byte[] imageData = null;
		
		while(cursor.moveToNext()){
			imageData = cursor.getBlob(0);
		}
		
		cursor.close();
		sqliteDB.close();
		
		return imageData;
		
	}
	
/**
 * Works like select, but each value is read as a blob, so the columns asked for should be image
 * data.
 */
public ArrayList<HashMap<String, byte[]>> imageSelect2(String table, String[] columns, String selection, 
													   String[] selectionArgs) {
		
		SQLiteDatabase sqlDB = sqliteDB.getReadableDatabase();
		
		Cursor cursor = sqlDB.query(table, columns, selection,
									selectionArgs, null, null, null);
		
		ArrayList<HashMap<String, byte[]>> dataList = new ArrayList<HashMap<String, byte[]>>();
		
		while(cursor.moveToNext()){
			HashMap<String, byte[]> dataRow = new HashMap<String, byte[]>();
			for(int i = 0; i < columns.length; i++){
				dataRow.put(columns[i], cursor.getBlob(i));
			}
			dataList.add(dataRow);
		}
		
		cursor.close();
		sqliteDB.close();
		
		return dataList;
		
	}
	
	/**
	 * The SQL's select list must name its columns in the same order as columns, since values are
	 * stored by position, not by name.
	 */
	public ArrayList<HashMap<String, String>> readableQuery(String query, String[] columns, 
															String[] selectionArgs) {
		
		SQLiteDatabase sqlDB = sqliteDB.getReadableDatabase();
		
		Cursor cursor = sqlDB.rawQuery(query, selectionArgs);
		
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String,String>>();
		
		while(cursor.moveToNext()){
			HashMap<String, String> dataRow = new HashMap<String, String>();
			for(int i = 0; i < columns.length; i++){
				dataRow.put(columns[i], cursor.getString(i));
			}
			dataList.add(dataRow);
		}
		
		cursor.close();
		sqliteDB.close();
		
		return dataList;
		
	}
	
}
