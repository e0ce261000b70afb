/*
 * Wraps a single Android SQLiteDatabase handle, opened or created from a file path, and offers
 * helpers to create, fill, update, query and drop tables, mostly by building SQL text through
 * string concatenation. The constructor picks createDB or openDB, and both store the path so
 * reopenLastDB can reopen it after closeDB. Most methods check that the handle exists and is open,
 * log through Logger.gLogger, and catch SQLiteException, reporting failure as false, null or zero
 * instead of throwing. Cursors returned by query and selectColumnCursor stay open, and the caller
 * must close them.
 */
package com.garrobex.serialmagic.gears;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;
import java.util.Map;

public class SQLiteHelper {
	
	/**
	 * Holds the last path given to createDB or openDB, which reopenLastDB uses again.
	 */
	private String m_DatabaseName = "";
	/**
	 * Stays null until an open succeeds, and closeDB does not reset it, so the methods below also
	 * check isOpen.
	 */
	private SQLiteDatabase myDB = null;
	
	/**
	 * The boolean result of createDB or openDB is dropped here, so callers find out whether the
	 * open worked through isOpened.
	 */
	SQLiteHelper(String dbName, boolean create) {
		m_DatabaseName = dbName;
		if (create) {
			createDB(dbName);
		} else {
			openDB(dbName);
		}
	}
	
	public void closeDB() {
		Logger.gLogger.putt("SQLiteHelper.closeDB: %s\n", m_DatabaseName);
		// The handle stays non-null after closing, so later calls fail on their isOpen checks
		// until reopenLastDB replaces it.
		if ((myDB != null) && myDB.isOpen()) myDB.close();
	}
	
	public boolean createDB(String dbName) {
		boolean ret = false;
		m_DatabaseName = dbName;
		
		// Create or open a database
		try {
			myDB = SQLiteDatabase.openOrCreateDatabase(m_DatabaseName, null);
			// With synchronous=OFF, SQLite does not wait for writes to reach disk, trading
			// durability after a crash or power loss for write speed.
			myDB.execSQL("PRAGMA synchronous=OFF");
			myDB.execSQL("PRAGMA count_changes=OFF");
		}
		catch (SQLiteException exc) {
			Logger.gLogger.putt("Can't open DB: %s\n", exc.toString());
		}
		// Success here means only that myDB is non-null, and unlike openDB, isOpen is not checked.
		if (myDB != null) ret = true;
		return ret;
	}

	public boolean createTable(String tableName, ArrayList<String> names, ArrayList<String> types) { 
		Logger.gLogger.putt("SQLiteHelper.createTable\n");
		if (myDB == null) {
			Logger.gLogger.putt("Opps! DB not opened!\n");
			return false;
		}
		if (!myDB.isOpen()) {
			Logger.gLogger.putt("database is not opened\n");
			return false;
		}
		boolean ret = false;
		if ((names == null) || (types == null)) return ret;
		// Names and types are paired by index, so null lists or lists of different lengths return
		// false before any SQL runs.
		if (names.size() != types.size()) return ret;
		//
		String query = new String("(");
		for (int i=0; i<names.size(); i++) {
			if (i != 0) query += ", ";
			// Hyphenated names are wrapped in double quotes unless they already hold one, so names
			// ["scan-code","qty"] with types ["VARCHAR","INTEGER"] give ("scan-code" VARCHAR, qty
			// INTEGER).
			if (names.get(i).contains("-") && !names.get(i).contains("\"")) query += "\"" + names.get(i) + "\"";
			else query += names.get(i);
			query += " " + types.get(i);
		}
		query += ")";
		String sql = "CREATE TABLE " + tableName + " " + query;
		Logger.gLogger.putt("SQL: %s\n", sql);		
		try {
			myDB.execSQL(sql);
			ret = true;
		} catch (SQLiteException exc) {
			Logger.gLogger.putt("Can't create table: %s\n", exc.toString());
		}
		return ret;
	}
	
	public void createTableFTS(String tableName) {
		// CREATE VIRTUAL TABLE xxx USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);
		if (myDB == null) return;
		// Builds an fts3 full-text table with three fixed columns, and an SQLiteException from
		// execSQL, such as when the table already exists, is not caught here.
		String sql = "CREATE VIRTUAL TABLE " + tableName + " USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";
		myDB.execSQL(sql);
	}
	
	public boolean deleteRow(String tableName, String filter) {
		boolean ret = false;
    	// The filter is passed as a complete WHERE clause with no bound arguments, and a null
    	// filter removes every row. The method returns true only when at least one row was
    	// removed.
    	int rows = myDB.delete(tableName, filter, null);
    	Logger.gLogger.putt("Deletes %d rows\n", rows);
    	if (rows>0) ret = true;
		return ret;
	}
	
	public void deleteTable(String tableName) {
		// IF EXISTS keeps a missing table from being an error.
		String sql = "DROP TABLE IF EXISTS " + tableName;
		if (myDB == null) return;
		myDB.execSQL(sql);
	}
	
	public void emptyTable(String tableName) {
		Logger.gLogger.putt("SQLiteHelper.emptyTable\n");
		if (myDB == null) {
			Logger.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		if (!myDB.isOpen()) {
			Logger.gLogger.putt("database is not opened\n");
			return;
		}
		try {
			// A null where clause removes all rows but keeps the table and its schema.
			myDB.delete(tableName,null,null);
		} catch (SQLiteException exc) {
			Logger.gLogger.putt("Can't empty table: %s\n", exc.toString());
		}
	}
	
	public String[] getHeader(String tableName) {
		String[] ret = null;
		if (myDB == null) return ret;
		// Column names come from the compiled statement, so they are available even when the table
		// has no rows, while a missing table throws and leaves the result null, which
		// isTablePresent depends on.
		String sql = "SELECT * FROM " + tableName + " LIMIT 1";
		try {
			Cursor cur = myDB.rawQuery(sql,null);
			// get columns
			ret = cur.getColumnNames().clone();
			cur.close();
		} catch (SQLiteException exc) {
			Logger.gLogger.putt("Can't get headers: %s\n", exc.toString());
		}
		return ret;
	}
	
	public int getRowsNumber(String tableName) {
		int ret = 0;
		Logger.gLogger.putt("SQLiteHelper.getRowsNumber\n");
		if (myDB == null) {
			Logger.gLogger.putt("Opps! DB not opened!\n");
			return ret;
		}
		// The count is the largest value in column N, not COUNT(*). For rows whose N runs 1 to 5
		// the result is 5, and an empty table yields NULL, which leaves 0.
		String sql = "SELECT max(N) from " + tableName;
		if (!myDB.isOpen()) {
			Logger.gLogger.putt("database is not opened\n");
			return ret;
		}
		Logger.gLogger.putt("SQL: %s\n", sql);		
		try {
			Cursor cur = myDB.rawQuery(sql,null);
			// get number of "N"
			if ((cur != null) && (cur.getCount() != 0) && cur.moveToPosition(0)) {
				String s = cur.getString(0);
				if (s != null) {
					// A non-numeric N value makes parseInt throw NumberFormatException, which this
					// catch does not cover.
					ret = Integer.parseInt(s);
				}
			}
			cur.close();
		} catch (SQLiteException exc) {
			Logger.gLogger.putt("Can't do selection: %s\n", exc.toString());
		}
		Logger.gLogger.putt("detected %d rows in DB\n", ret);
		return ret;
	}
	
	public boolean insertBulkData(String tableName, ContentValues[] initValues) { 
		Logger.gLogger.putt("insertBulkData\n");
		if (myDB == null) {
			Logger.gLogger.putt("Opps! DB not opened!\n");
			return false;
		}
		if (!myDB.isOpen()) {
			Logger.gLogger.putt("database is not opened\n");
			return false;
		}
		boolean err = false;
		// All inserts share one transaction, so a failing row skips setTransactionSuccessful and
		// endTransaction in finally rolls back every row already inserted.
		myDB.beginTransaction();
		try {
			for (int i=0; i<initValues.length; i++) {
				myDB.insertOrThrow(tableName, null, initValues[i]);
			}
			myDB.setTransactionSuccessful();
		} catch (SQLiteException exc) {
			err = true;
			Logger.gLogger.putt("Can't insert bulk data: %s\n", exc.toString());
		} finally {
			myDB.endTransaction();
		}
		return !err;
	}
	
	public void insertData(String tableName, ContentValues initValues) { 
		Logger.gLogger.putt("SQLiteHelper.insertData to table %s\n", tableName);
		if (myDB == null) {
			Logger.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		if (!myDB.isOpen()) {
			Logger.gLogger.putt("database is not opened\n");
			return;
		}
		try {
			// insertOrThrow throws on a constraint violation instead of returning -1, so the catch
			// below sees each failure.
			long rowid = myDB.insertOrThrow(tableName, null,initValues);
			Logger.gLogger.putt("inserted rowID=%d\n", rowid);
		} catch (SQLiteException exc) {
			Logger.gLogger.putt("Can't insert data: %s\n", exc.toString());
		}
	}
	
	public boolean isOpened() {
		if ((myDB != null) && myDB.isOpen()) {
			return true;
		}
		return false;
	}

	public boolean isTablePresent(String tableName) {
		boolean ret = false;
		if ((myDB == null) || !myDB.isOpen()) return ret;
		// A table is taken to exist exactly when getHeader can read its column names.
		String[] fields = getHeader(tableName);
		if (fields != null) ret = true;
		return ret;
	}
	
	public boolean openDB(String dbName) {
		boolean ret = false;
		m_DatabaseName = dbName;
		Logger.gLogger.putt("SQLiteHelper.openDB: %s\n", m_DatabaseName);
		try {
			// Without CREATE_IF_NECESSARY in the flags, a missing file raises SQLiteException
			// instead of creating a new database.
			myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Logger.gLogger.putt("DB opened\n");
			myDB.execSQL("PRAGMA synchronous=OFF");
			myDB.execSQL("PRAGMA count_changes=OFF");
			Logger.gLogger.putt("PRAGMA synchronous=OFF\n");
		}
		catch (SQLiteException exc) {
			Logger.gLogger.putt("Can't open DB: %s\n", exc.toString());
		}
		// After an exception, myDB still holds whatever handle it had before, so the isOpen check
		// decides the result.
		if ((myDB != null) && myDB.isOpen()) {
			ret = true;
		}
		return ret;
	}

	public Cursor query(String tableName, String query, String[] args, String[] columns, Map<String, String> map) {
		Cursor cur = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tableName);
		// The projection map lets requested column names be renamed, and the selection's arguments
		// are bound to its placeholders.
		qb.setProjectionMap(map);
		try {
			cur = qb.query(myDB,columns,query,args,null,null,null);
		} catch (Exception e) {
			Logger.gLogger.putt("query exception: %s\n", e.toString());
		}
		//
		if (cur == null) return cur;
		else if (!cur.moveToFirst()) {
			// An empty result is closed and turned into null, so any cursor returned is already on
			// its first row.
			cur.close();
			return null;
		}
		return cur;
	}

	public boolean reopenLastDB() {
		// Reopens with openDB, so a file that no longer exists is not recreated.
		return openDB(m_DatabaseName);
	}
	
	public ArrayList<String[]> select(String tableName, String names, String sel, boolean sort) {
		ArrayList<String[]> ret = null;
		if (myDB == null) {
			Logger.gLogger.putt("Opps! DB not opened!\n");
			return ret;
		}
		// names and sel are raw SQL fragments, for example "N, scan" and "N > 10".
		String sql = "SELECT " + names + " FROM " + tableName;
		if (sel != null) {
			sql += " WHERE " + sel;
		}
		if (sort) {
			// Sorts descending by the first selected column.
			sql += " ORDER BY 1 DESC";
		}
		if (!myDB.isOpen()) {
			Logger.gLogger.putt("database is not opened\n");
			return ret;
		}
	try {
		Logger.gLogger.putt("SQL: %s\n", sql);
		Cursor cur = myDB.rawQuery(sql,null);
		//
		int rows = cur.getCount();
		if (rows <= 0) {
			Logger.gLogger.putt("Didn't find any row\n");
		} else {
			Logger.gLogger.putt("found %d rows\n", rows);
			ret = new ArrayList<String[]>();
			for (int i=0; i<rows; i++) {
				if (cur.moveToPosition(i)) {
					String[] line = new String[cur.getColumnCount()];
					for (int j=0; j<cur.getColumnCount(); j++) {
						String s = cur.getString(j);
						if (s != null) {
							line[j] = s;
						} else {
							// SQL NULL becomes the text "NULL", which cannot be told apart from a
							// stored string "NULL".
							line[j] = "NULL";
						}
					}
					ret.add(line);
				}
			}
		}
		cur.close();
	} catch (SQLiteException exc) {
		Logger.gLogger.putt("Can't do selection: %s\n", exc.toString());
	}
		return ret;
	}
	
	public String[] selectColumn(String tableName, String column, String filter) {
		String[] ret = null;
		Logger.gLogger.putt("SQLiteHelper.selectColumn\n");
		// Returns null, not an empty array, when nothing matches.
		Cursor c = selectColumnCursor(tableName, column, filter);
		if (c != null) {
			int rows = c.getCount();
			if (rows <= 0) {
				Logger.gLogger.putt("Didn't find any row\n");
			} else {
				Logger.gLogger.putt("found %d rows\n", rows);
				ret = new String[rows];
				for (int i=0; i<rows; i++) {
					if (c.moveToPosition(i)) {
						// Only the first column is read, and SQL NULL stays a Java null here,
						// unlike in select.
						ret[i] = c.getString(0);
					}
				}
			}
			c.close();
		}
		return ret;
	}
	
	public Cursor selectColumnCursor(String tableName, String column, String filter) {
		Logger.gLogger.putt("SQLiteHelper.selectColumnCursor\n");
		if (myDB == null) {
			Logger.gLogger.putt("Opps! DB not opened!\n");
			return null;
		}
		String sql = "SELECT " + column + " FROM " + tableName;
		if (filter != null) {
			sql += " WHERE " + filter;
		}
		if (!myDB.isOpen()) {
			Logger.gLogger.putt("database is not opened\n");
			return null;
		}
		Cursor cur = null;
	try {
		Logger.gLogger.putt("SQL: %s\n", sql);
		// The cursor is returned unclosed and unpositioned, so the caller must close it.
		cur = myDB.rawQuery(sql,null);
	} catch (SQLiteException exc) {
		Logger.gLogger.putt("Can't do selection: %s\n", sql);
	}
		return cur;
	}
	
	public void updateData(String tableName, String column, String value, String filter) {
		Logger.gLogger.putt("SQLiteHelper.updateData\n");
		if (myDB == null) {
			Logger.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		if (!myDB.isOpen()) {
			Logger.gLogger.putt("database is not opened\n");
			return;
		}
		// escape quotes so the value stays a single string literal
		String sql = "UPDATE " + tableName + " SET " + column + " = " + "'" + String.valueOf(value).replace("'", "''") + "'";
		// A value of O'Neil is written as 'O''Neil', a null value becomes the text 'null', and a
		// null filter updates every row.
		if (filter != null) sql += " WHERE " + filter;
		else sql += ";";
		Logger.gLogger.putt("SQL: %s\n", sql);
		try {
			myDB.execSQL(sql);
		} catch (SQLiteException exc) {
			Logger.gLogger.putt("Can't update data: %s\n", exc.toString());
		}
		Logger.gLogger.putt("SQLiteHelper.updateData[END]\n");
	}
	
}
