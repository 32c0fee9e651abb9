/*
 * Holds the one DatabaseHelper that other classes reach through the static database field, plus a
 * built-in list of boards.
 */
package hk.zalnovan.komicareader;

import android.content.Context;

public final class Database {
	static DatabaseHelper database;
    /**
     * Parallel arrays: each name pairs with the URL at the same index, and DEFAULT_BOARD_COUNT
     * equals their length, 7.
     */
    static final String[] boardNames = {"wow", "動作遊戲", "超常現象", "流言終結", "猜謎", "絕望", "笑話"},
            boardUrls = { "http://www.wowhk.org/wowhk/",
            			  "http://www.kagaminelen.org/act/",
            			  "http://komica.dbfoxtw.me/supernature/",
            			  "http://myth.nagatoyuki.org/",
            			  "http://komica.dbfoxtw.me/quiz/",
            			  "http://orzistic.org/z/",
            			  "http://touhonoob.mykomica.org/kjoker/"};

	public static final int DEFAULT_BOARD_COUNT = 7;

    public static void closeDatabase() {
        if(database != null) {
            database.db.close();
            database.close();
        }
    }

    public static void openDatabase(Context context) {
        // Any existing helper is closed before a new one replaces it, as RestoreListener needs
        // after copying in a backup.
        if (database != null) {
            closeDatabase();
            database.close();
        }

        database = new DatabaseHelper(context);
    }
}
