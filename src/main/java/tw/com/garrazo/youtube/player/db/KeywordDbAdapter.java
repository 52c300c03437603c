/*
 * Keeps a search-keyword history in its own SQLite database, separate from the content provider,
 * bounded by MAX_LENGTH rows. The helper creates the table on first use and drops it on any
 * version upgrade. Every access method reopens the writable database when the handle is null or
 * closed, so open() is optional and close() only releases the handle. Inserting a keyword first
 * removes earlier copies of it or, at the cap, the oldest keyword, so it ends up newest; lookups
 * return rows by descending _id, newest first.
 */
package tw.com.garrazo.youtube.player.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class KeywordDbAdapter {

    static final boolean DEBUG = false;
    /**
     * Row count at which insertKeywordEntry starts evicting before it inserts.
     */
    static final int MAX_LENGTH = 20;

    private static final String KEYWORD_LIST_TABLE = "keyword_list";

    private static final String KEYWORD_LIST_TABLE_CREATE = "create table if not exists " 
    														+ KEYWORD_LIST_TABLE + "(_id integer primary key autoincrement, keyword varchar)";

    private static final String DATABASE_NAME = "keyword.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Static, so each new adapter overwrites the context held for all instances.
     */
    private static Context context = null;

    private MyDbHelper dbHelper = null;
    private SQLiteDatabase db = null;

    public KeywordDbAdapter(final Context _context) {

        context = _context;
        dbHelper = new MyDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    private static class MyDbHelper extends SQLiteOpenHelper {

        public MyDbHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(final SQLiteDatabase _db) {
            _db.execSQL(KEYWORD_LIST_TABLE_CREATE);
        }
        
     // 若從舊的版本更新至新版本時，會呼叫這個方法
        @Override
        public void onUpgrade(final SQLiteDatabase _db, final int _oldVersion, final int _newVersion) {
            Log.w("TaskDBAdapter", "Upgrading from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
            // Upgrading discards all stored keywords and recreates an empty table.
            _db.execSQL("DROP TABLE IF EXISTS " + KEYWORD_LIST_TABLE);
            onCreate(_db);
        }
    }
    
    //---開啟連接---
      public KeywordDbAdapter open() throws SQLException {

          // Keeps an already opened handle; getWritableDatabase is called only when none is held.
          if (db == null) {
              db = dbHelper.getWritableDatabase();
          }
          
          return this;
      }
    
    // ---關閉連接---
    public void close() {

        if (db != null && db.isOpen()) {
            db.close();
            // Cleared so that open() and the access methods fetch a fresh handle next time.
            db = null;
        }
    }

    public boolean isOpen() {
    	return db != null && db.isOpen();
    }
    
    // ---插入一個新的搜尋結果---
    public long insertKeywordEntry(final String keyword) {

        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        
        Cursor cursor = getAllKeywordEntries();
        
        // At the cap, an existing copy of the keyword is removed. Only when there is none is the
        // last row of the "_id desc" cursor, the oldest, deleted by its text, so every row with
        // that keyword goes.
        if (cursor.getCount() >= MAX_LENGTH) {
        	cursor.moveToLast();
        	String oldestKeyword = cursor.getString(cursor.getColumnIndex("keyword"));
        	
        	if (!removeKeywordEntry(keyword)) {
        		removeKeywordEntry(oldestKeyword);
        	}
        	cursor.close();
        	
        } else {
        	cursor.close();
        	
        	// Below the cap every stored copy of the keyword is deleted before the insert, so it
        	// moves to the newest position: with rows a, b, cat, inserting cat leaves a, b, cat
        	// with cat under a new higher _id.
        	Cursor oldList = getKeywordEntry(keyword);
        	if (oldList.moveToFirst()) {
        		removeKeywordEntry(keyword);
        	}
        	oldList.close();
        }
        
        ContentValues initialValues = new ContentValues();
        initialValues.put("keyword", keyword);
        
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return db.insert(KEYWORD_LIST_TABLE, null, initialValues);
    }

    // 刪除一個搜尋結果---
    public boolean removeKeywordEntry(final String keyword) {

        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        
        // 檢查是否有雙單引號，若有雙單引號會刪除後一個，因此必須進行跳脫處理
        String escapedKeyword = keyword;
        if (escapedKeyword.contains("'")) {
        	escapedKeyword = escapedKeyword.replace("'", "''");
        }
        
        // Doubling each quote keeps the keyword inside the SQL literal: it's becomes 'it''s'.
        String where = "keyword = '" + escapedKeyword + "'";
        int numberRemoved = db.delete(KEYWORD_LIST_TABLE, where, null);
        
        // True only when at least one row matched; insertKeywordEntry uses false to fall back to
        // removing the oldest keyword.
        return numberRemoved > 0;
    }

    // 刪除所有搜尋結果---
    public boolean removeAllKeywordEntries() {

        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        
        int doneDelete = db.delete(KEYWORD_LIST_TABLE, null, null);
        
        // False on an already empty table.
        return doneDelete > 0;
    }

    // ---查詢所有搜尋結果---
    public Cursor getAllKeywordEntries() {

    	if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        
        // 依資料庫順序的倒序排列
    	Cursor cursor = db.query(KEYWORD_LIST_TABLE, null, null, null, null, null, "_id desc");
          
        return cursor;
    }
    
    public Cursor getAllPrefixKeywordEntries(String prefix) {

    	if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        
    	String where = null;
        // A null or empty prefix leaves where null, which returns every keyword.
        if (prefix != null && prefix.length() > 0) {
        	// 檢查是否有雙單引號，若有雙單引號會刪除後一個，因此必須進行跳脫處理
        	String escapedPrefix = prefix;
            if (escapedPrefix.contains("'")) {
            	escapedPrefix = escapedPrefix.replace("'", "''");
            }
            where = "keyword like '" + escapedPrefix + "%'";
        }
        
        // 依資料庫順序的倒序排列
    	Cursor cursor = db.query(KEYWORD_LIST_TABLE, null, where, null, null, null, "_id desc");
          
        return cursor;
    }

    // ---取得一個特定的搜尋結果---
    public Cursor getKeywordEntry(final String keyword) {

    	if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        
    	// 檢查是否有雙單引號，若有雙單引號會刪除後一個，因此必須進行跳脫處理
    	String escapedKeyword = keyword;
        if (escapedKeyword.contains("'")) {
        	escapedKeyword = escapedKeyword.replace("'", "''");
        }
        
        String where = "keyword = '" + escapedKeyword + "'";
        // No order is given; insertKeywordEntry only tests whether any row exists.
        Cursor cursor = db.query(KEYWORD_LIST_TABLE, null, where, null, null, null, null);
        
        return cursor;
    }
}
