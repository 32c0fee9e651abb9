package hk.zalnovan.komicareader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * Opens the app's SQLite file at schema version 3 and gives the other classes small write helpers.
 * Each helper first calls ensureOpen, which reopens a closed connection. Each also wraps its
 * statement in a transaction that commits only when setTransactionSuccessful is reached, so a
 * throwing statement rolls back. onCreate builds the full schema, and onUpgrade adds the tables
 * introduced after version 1.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
	SQLiteDatabase db;

	DatabaseHelper(Context context) {
		super(context, "appdb.db", null, 3);
		// Opening here makes db usable right after construction; getWritableDatabase runs onCreate
		// or onUpgrade when the file needs it.
		db = getWritableDatabase();
	}

	int deleteRows(String table, String whereClause, String... whereArgs) {
		ensureOpen();
		try {
			db.beginTransaction();
			// Returns the number of deleted rows; a null whereClause deletes every row.
			int deletedRows = db.delete(table, whereClause, whereArgs);
			db.setTransactionSuccessful();
			return deletedRows;
		} finally {
			db.endTransaction();
		}
	}

	void ensureOpen() {
		if (!db.isOpen()) {
			db = getWritableDatabase();
		}
	}

	void exec(String sql) {
		ensureOpen();
		db.execSQL(sql);
	}

	void deleteIn(String table, String whereCol, Object[] ids) {
		ensureOpen();
		try {
			db.beginTransaction();
			// The ids are joined as raw text, so {5,7} gives "in(5,7)"; they must be numbers for
			// the SQL to parse.
			final String idstr = TextUtils.join(",", ids);
			db.execSQL("DELETE FROM " + table + " WHERE " + whereCol + " in("
					+ idstr + ")");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Errors are printed and not rethrown, and the transaction rolls back because
			// setTransactionSuccessful was never reached.
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	void insertRow(String table, Object[] values) {
		ensureOpen();
		try {

			// one placeholder per value, the values are bound as arguments
			StringBuilder sbsq = new StringBuilder();
			// Three values give "?,?,?" once the trailing comma is removed, and the values must
			// follow the table's column order.
			for (Object value : values) {
				sbsq.append("?");
				sbsq.append(",");
			}
			sbsq.deleteCharAt(sbsq.length() - 1);
			db.beginTransaction();
			db.execSQL("Insert Into " + table + " values(" + sbsq.toString() + ")", values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			String stmBk = "Create Table Bookmark(ID NUMBER PRIMARY KEY, bname STRING, title STRING, url STRING, treplyno NUMBER, markDate STRING);";
			db.execSQL(stmBk);
			String stmBList = "Create Table BoardList(ID NUMBER PRIMARY KEY, bname STRING, URL STRING, Count NUMBER)";
			db.execSQL(stmBList);
			for (int i = 0; i < Database.DEFAULT_BOARD_COUNT; ++i) {
				// Board names and URLs are pasted into the SQL between double quotes, so they must
				// not contain a double quote. Each row's ID is the URL's hash code.
				db.execSQL("Insert Into BoardList values(" + Database.boardUrls[i].hashCode() + ", \""
						+ Database.boardNames[i] + "\", \""
						+ Database.boardUrls[i] + "\", 0)");
			}
			String stmIndex = "Create Table IndexList(ID NUMBER PRIMARY KEY, sitename STRING, URL STRING)";
			db.execSQL(stmIndex);
			String hideTable = "Create Table HiddenPost(KEY NUMBER PRIMARY KEY, Date NUMBER)";
			db.execSQL(hideTable);
			String tableBoard = "Create Table TableBoard(KEY NUMBER PRIMARY KEY)";
			db.execSQL(tableBoard);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.beginTransaction();
			
			// Upgrading from version 1 runs both blocks; upgrading from version 2 adds only
			// TableBoard, because HiddenPost already exists.
			if (oldVersion<3){
				db.execSQL("Create Table TableBoard(KEY NUMBER PRIMARY KEY)");
			}
			
			if (oldVersion<2){
				db.execSQL("Create Table HiddenPost(KEY NUMBER PRIMARY KEY, Date NUMBER)");
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
