/*
 * Wraps SQLiteOpenHelper around static settings. init stores the context, database name and table
 * schemas, and the constructor hands them to the helper, so init must run before any subclass is
 * built. On first creation, onCreate turns each schema array into a CREATE TABLE statement. The
 * write and query methods open the database through the helper and splice table names and where
 * clauses straight into SQL. Queries come back through get and readColumn as lists of
 * ContentValues, one per row.
 */
package com.draleza.t5lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public abstract class DB extends SQLiteOpenHelper{

	private static int dbVersion=1;
	/**
	 * Holds the handle passed to onCreate so that closeDB can close it too.
	 */
	private static SQLiteDatabase db;
	/**
	 * Each array keeps the table name at index 1 and column name/type pairs from index 2 on; index
	 * 0 is not read.
	 */
	private static String[][] tables;
    private static Context context;
    
	private static String dbName;
	
	public DB() {
		super( context, dbName, null, dbVersion );
	}
	

	public static void init(Context con, String dbChosenName, String[][] tab) {
		
        context = con;
        dbName = dbChosenName;
        tables = tab;
	
	}

	@Override
    public void onCreate(SQLiteDatabase sqlDB) {
		Log.wtf("DB", "Creating tables...");
		db = sqlDB;
		for (final String[] table : tables) {
            db.execSQL(makeCreateTableStatement(table));
		}		
		// free up the memory
		tables = null;
	}

	/**
	 * For {"x","t","a","INTEGER","b","TEXT"} this yields "CREATE TABLE IF NOT EXISTS t (a
	 * INTEGER,b TEXT);".
	 */
	private String makeCreateTableStatement(String[] table) {
		final StringBuffer sqlBuffer = new StringBuffer();
        final String tableName = table[1];
		sqlBuffer.append("CREATE TABLE IF NOT EXISTS " + tableName + " (");
		
		// column name/type pairs start at index 2, index 1 holds the table name
		for (int i = 2; i < table.length; i+=2) {
			sqlBuffer.append(table[i] + " " + table[i + 1] + ",");
		}
        // Drops the comma left after the last column pair before closing the parenthesis.
        final String sql = sqlBuffer.substring(0, sqlBuffer.length() - 1) + ");";
		return sql;
	}
	
	@Override
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	
	/**
	 * The where string is used as raw SQL with no bound arguments; the result is the count of
	 * changed rows.
	 */
	public int update(String table, ContentValues cv, String where) {
		
		final SQLiteDatabase db = this.getWritableDatabase();
		final int rowsAffected = db.update(table, cv, where, null);
		
		return rowsAffected;
	}
	public long insert(String table, ContentValues cv) {
		
		final SQLiteDatabase db = this.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		final long id = db.insert(table, null, cv);
		return id;
		
	}
	
	public int remove(String table, String where) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final int rowsAffected = db.delete(table, where, null);
		return rowsAffected;		
	}
	
	public ArrayList<ContentValues> getTable(String table) {
		
		final String sql = "SELECT * FROM "+table;
		final ArrayList<ContentValues> rowList = get(sql);
		return rowList;
	}
	
	public void dropTable(final String table, boolean reCreate) {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + table);
	}
	
	public void wipeTable(String table) {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table, null, null);
	}
	
	public ArrayList<ContentValues> getRows(final String table, final String column, final long value) {
		
		final String sql = "SELECT * FROM "+table+" where "+column+"="+value;
		final ArrayList<ContentValues> rowList = get(sql);
		return rowList;		
	}
	/**
	 * get returns null rather than an empty list when nothing matches, so get(0) only runs on a
	 * list with at least one row.
	 */
	public ContentValues getRow(final String table, final String column, final long value) {
		final ArrayList<ContentValues> rows = getRows(table, column, value);
		return rows!=null ? rows.get(0) : null;
	}

    /**
     * Reads every row of the cursor into its own ContentValues keyed by column name, and returns
     * null when the query yields no rows.
     */
    public ArrayList<ContentValues> get(final String sql) {
		final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		final SQLiteDatabase db = this.getReadableDatabase();
		final Cursor c = db.rawQuery(sql, null);
		
		// check if returned data == null and move cursor to the first row
		if ((c != null) && (c.getCount() != 0) && (c.moveToFirst())) { 

			// Loop until the end of the Cursor (query result)
			int cols = c.getColumnCount();
			do {
				final ContentValues row = new ContentValues();
				for (int i = 0; i < cols; i++) {
                    final String name = c.getColumnName(i);
					readColumn(name, c, i, row);
				}
				rows.add(row);
				// Move to the next row (if it exists)
			} while (c.moveToNext());
		} else 
		{
			if (c != null) c.close();
			return null;
		}
			c.close();
			return rows;
		}
	
	private void readColumn(final String colName, final Cursor c, final int col, ContentValues cv) {
		
		// A blob column matches no case, so it is left out of the row.
		switch (c.getType(col)) {
		case Cursor.FIELD_TYPE_NULL:
			cv.putNull(colName);
			break;

		case Cursor.FIELD_TYPE_INTEGER:
			cv.put(colName, c.getInt(col));
			break;

		case Cursor.FIELD_TYPE_FLOAT:
			cv.put(colName, c.getDouble(col));
			break;

		case Cursor.FIELD_TYPE_STRING:
			cv.put(colName, c.getString(col));
			break;

		}
	}
	
	/**
	 * Closes the helper's connection first, then the handle kept from onCreate if it is still
	 * open.
	 */
	public void closeDB() {
		this.close();
        if ((db != null) && db.isOpen()) {
            db.close();
		}		
	}
}
