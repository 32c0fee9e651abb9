/*
 * Keeps the app's SQLite data (bookmarks, a board list with view counts, a site index list and
 * hidden-post keys) behind static nested classes that share one DBObject helper created by init.
 * Each nested class reads its table into static arrays and serves later calls from them until one
 * of its own writes sets its isChanged flag. Rows are keyed by String.hashCode of a URL, or of a
 * URL combined with a post key, so adding the same URL again replaces the old row. init must run
 * before any other call, since every path uses the static db.
 */
package hk.zalnovan.komicareader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBManager {
    private static DBObject db;
    /**
     * Parallel to defaultBoardUrl: entry i of each array together form one seeded board row.
     */
    private static final String[] defaultBoardName = new String[] { "wow", "動作遊戲", "超常現象", "流言終結",
            "猜謎", "絕望", "笑話" };
    private static final String[] defaultBoardUrl = new String[] { "http://www.wowhk.org/wowhk/",
            "http://www.kagaminelen.org/act/", "http://komica.dbfoxtw.me/supernature/",
            "http://myth.nagatoyuki.org/", "http://komica.dbfoxtw.me/quiz/", "http://orzistic.org/z/",
            "http://touhonoob.mykomica.org/kjoker/" };
    public static final int default_list_number = defaultBoardName.length;

    /**
     * Owns the single writable connection (cachedb) that every nested class reads and writes; each
     * helper below calls checkClosed first so a connection closed elsewhere is reopened before
     * use.
     */
    private static class DBObject extends SQLiteOpenHelper {
        private final static String dbname = "appdb.db";
        private final static int dbversion = 2;
        private SQLiteDatabase cachedb;

        /**
         * Opening the writable database here makes SQLiteOpenHelper run onCreate or onUpgrade
         * during construction, so init returns with the schema ready.
         */
        private DBObject(Context context) {
            super(context, dbname, null, dbversion);
            cachedb = getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // create all the tables
            System.out.println("DB is not created, creating new one");
            // The transaction makes table creation and seeding all-or-nothing: an exception skips
            // setTransactionSuccessful, and endTransaction then rolls everything back.
            try {
                db.beginTransaction();
                db.execSQL("Create Table Bookmark(" + "ID NUMBER PRIMARY KEY, "
                        + "bname STRING, " + "title STRING, " + "url STRING, "
                        + "treplyno NUMBER, " + "markDate STRING);");
                db.execSQL("Create Table BoardList(ID NUMBER PRIMARY KEY, "
                        + "bname STRING, " + "URL STRING, " + "Count NUMBER)");
                // Seed IDs use the same url.hashCode() as BoardList.addBoard, so re-adding a
                // default URL replaces its seeded row.
                for (int i = 0; i < default_list_number; i++) {
                    db.execSQL("Insert Into BoardList values("
                            + defaultBoardUrl[i].hashCode() + ", \""
                            + defaultBoardName[i] + "\", \""
                            + defaultBoardUrl[i] + "\", 0)");
                }
                db.execSQL("Create Table IndexList(ID NUMBER PRIMARY KEY, "
                        + "sitename STRING, " + "URL STRING"
                        + ")");
                db.execSQL("Create Table HiddenPost("
                        + "KEY NUMBER PRIMARY KEY, " + "Date NUMBER"
                        + ")");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Version 2 introduced HiddenPost, so upgrading from any lower version only creates that
         * table and leaves existing rows alone.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.beginTransaction();
                db.execSQL("Create Table HiddenPost("
                        + "KEY NUMBER PRIMARY KEY, " + "Date NUMBER"
                        + ")");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * SQLiteOpenHelper.close closes the same database object it hands out, so after a close
         * cachedb must be fetched again.
         */
        private void checkClosed() {
            if (!cachedb.isOpen()) {
                cachedb = getWritableDatabase();
            }
        }

        private void executeSQL(String sql) {
            checkClosed();
            cachedb.execSQL(sql);
        }

        /**
         * Builds an IN list from the values' toString, e.g. ("Bookmark", "id", 5, 9) gives "DELETE
         * FROM Bookmark WHERE id in(5,9)". Exceptions are printed and swallowed, and the delete is
         * rolled back because setTransactionSuccessful is never reached.
         */
        private void delete(String tableName, String dataPrefix,
                Object... target) {
            checkClosed();
            try {
                cachedb.beginTransaction();
                StringBuilder query = new StringBuilder();
                query.append("DELETE FROM ");
                query.append(tableName);
                query.append(" WHERE ");
                query.append(dataPrefix);
                query.append(" in(");
                query.append(TextUtils.join(",", target));
                query.append(")");
                // System here is this package's class, which prints only in debug builds.
                System.out.println(query.toString());
                cachedb.execSQL(query.toString());
                cachedb.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cachedb.endTransaction();
            }
        }

        /**
         * Chosen by overload resolution whenever the trailing arguments are Strings; values bind
         * to the ? placeholders, and the deleted row count is returned. Unlike the other overload,
         * exceptions propagate to the caller after the rollback.
         */
        private int delete(String tableName, String whereClause,
                String... whereArgs) {
            checkClosed();
            try {
                cachedb.beginTransaction();
                int result = cachedb.delete(tableName, whereClause, whereArgs);
                cachedb.setTransactionSuccessful();
                return result;
            } finally {
                cachedb.endTransaction();
            }
        }

        /**
         * Values are written positionally in table column order. Each must be non-null because
         * getClass is called on it, and at least one must be given.
         */
        private void insert(String tableName, Object... values) {
            checkClosed();
            try {
                StringBuilder sb = new StringBuilder();
                for (Object obj : values) {
                    Class<? extends Object> cls = obj.getClass();
                    if (cls == String.class) {
                        // double the quotes so the value stays inside its literal
                        sb.append("\"" + obj.toString().replace("\"", "\"\"") + "\"");
                    } else {
                        sb.append(obj);
                    }
                    sb.append(",");
                }
                // Drops the trailing comma; with no values the builder is empty and this throws.
                sb.deleteCharAt(sb.length() - 1);
                cachedb.beginTransaction();
                cachedb.execSQL("Insert Into " + tableName + " values("
                        + sb.toString() + ")");
                cachedb.setTransactionSuccessful();
            } finally {
                cachedb.endTransaction();
            }
        }
    }

    // Initialize the database helper
    public static void init(Context context) {
        // Replacing an existing helper closes its connection first so the old one does not stay
        // open.
        if (db != null) {
            closeDB();
            db.close();
        }
        db = new DBObject(context);
    }

    public static void closeDB() {
        if (db != null) {
            db.cachedb.close();
            db.close();
        }
    }

    /**
     * Caches the bookmark rows, newest date first, as list-ready strings plus raw rows at the same
     * positions; index-based calls use the rows from the last getBookmarks, so positions must come
     * from that list.
     */
    public static class Bookmarks {
        public static class Bookmark {
            public String boardName;
            public String postTitle;
            public String url;
            public int replyPosition;
        }

        private static boolean isChanged = true;
        private static String[] cachedBmList;
        private static Object[][] cachedRowObj;

        /** return bookmarks as a string list */
        public static String[] getBookmarks() {
            if (isChanged) {
                db.checkClosed();
                Cursor listcsor = db.cachedb.rawQuery(
                        "SELECT * FROM Bookmark order by markdate desc;", null);
                Object[][] temp = new Object[listcsor.getCount()][];
                String[] temp2 = new String[listcsor.getCount()];
                
                int pos = 0;
                while (listcsor.moveToNext()) {
                    // save the data from the cursor into array
                    Object[] tempArray = new Object[] {
                            listcsor.getInt(0),
                            listcsor.getString(1),
                            listcsor.getString(2),
                            listcsor.getString(3),
                            listcsor.getInt(4),
                            listcsor.getString(5)};
                    // format the return string that can use on list view
                    StringBuilder sb = new StringBuilder();
                    // Produces "(board)title<br/><small>date - ..." markup, with the reply part
                    // appended below.
                    sb.append('(').append(tempArray[1]).append(')');
                    sb.append(tempArray[2]).append("<br/><small>");
                    sb.append(tempArray[5]).append(" - 第");
                    int replyno = (Integer) tempArray[4];
                    // Values above 65535 carry the page, plus one, in the high 16 bits and the
                    // reply in the low 16. For example, 196620 = (3 << 16) | 12 prints page 2 and
                    // reply 12.
                    if (replyno > (1 << 16) - 1) { // page and reply packed into one value
                        int postno = (replyno >> 16) - 1;
                        replyno = replyno & 0xffff;
                        sb.append(postno).append("頁, ");
                        sb.append(replyno);
                    } else {
                        sb.append(replyno);
                    }
                    sb.append("號回覆</small>");
                    // store the row and the formatted string for further use
                    temp[pos] = tempArray;
                    temp2[pos ++] = sb.toString();
                }
                listcsor.close();
                cachedBmList = temp2;
                cachedRowObj = temp;
                isChanged = false;
                return temp2;
            } else {
                return cachedBmList;
            }
        }

        public static void addBookmark(String url, String title, String bname,
                int replyno) {
            // Deleting the same hash ID before inserting makes a repeat bookmark of one URL
            // replace the row, updating its reply number and date.
            int id = url.hashCode();
            try {
                db.delete("Bookmark", "ID=?", String.valueOf(id));
                // yyyy-MM-dd sorts as text in date order, which the markdate desc query relies on;
                // bookmarks from the same day have no set order among themselves.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                db.insert("Bookmark", id, bname, title, url, replyno,
                        sdf.format(new Date()));
                isChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void removeBookmarks(Integer[] idxList) {
            // get the database ID at deleting place
            for (int i = 0; i < idxList.length; i++) {
                // Overwrites the caller's array in place, turning list positions into database
                // IDs. For example, [0, 2] becomes the IDs of the first and third listed
                // bookmarks.
                idxList[i] = (Integer) cachedRowObj[idxList[i]][0];
            }
            db.delete("Bookmark", "id", idxList);
            isChanged = true;
        }

        /**
         * The index is a position in the last getBookmarks result.
         */
        public static Bookmark getBookmarkIdx(int idx) {
            Bookmark obj = new Bookmark();
            obj.boardName = cachedRowObj[idx][1].toString();
            obj.postTitle = cachedRowObj[idx][2].toString();
            obj.url = cachedRowObj[idx][3].toString();
            obj.replyPosition = (Integer) cachedRowObj[idx][4];
            return obj;
        }
    }

    /**
     * Holds the board names and URLs as parallel arrays, in table order or by view count when
     * Setting.sortBoard is on.
     */
    public static class BoardList {
        private static String[] boardName;
        private static String[] boardUrl;
        private static boolean isChanged = true;

        public static String[] getNameList() {
            // With sorting on, view counts change without setting isChanged, so every call
            // re-queries to keep the order current.
            if (isChanged || Setting.sortBoard) {
                refreshBoardList();
            }
            return boardName;
        }

        public static String[] getUrlList() {
            if (isChanged || Setting.sortBoard) {
                refreshBoardList();
            }
            return boardUrl;
        }

        public static void addBoard(String name, String url) {
            try {
                int urlId = url.hashCode();
                db.delete("BoardList", "ID=?", String.valueOf(urlId));
                db.insert("BoardList", urlId, name, url, 0);
                isChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Positions refer to the last refreshed boardUrl array. Each is turned back into its row
         * ID by hashing the URL the same way addBoard did.
         */
        public static void removeBoards(long[] boardIdx) {

            Long[] idxList = new Long[boardIdx.length];
            int k = 0;
            for (long i : boardIdx) {
                // The int hash widens to long unchanged, negative values included, so it matches
                // the stored ID.
                idxList[k++] = (long) boardUrl[(int) i].hashCode();
            }
            db.delete("BoardList", "id", idxList);
            isChanged = true;
        }

        /**
         * Leaves isChanged alone; the new counts show up only through the sortBoard re-query or a
         * later refresh.
         */
        public static void increaseViewCount(String url) {
            int id = url.hashCode();
            db.executeSQL("Update BoardList Set Count=Count+1 Where id=" + id);
        }

        /**
         * Makes the next getNameList or getUrlList reload from the table.
         */
        public static void forceUpdate() {
            isChanged = true;
        }

        private static void refreshBoardList() {
            db.checkClosed();
            String sql = Setting.sortBoard ? " Order By Count DESC" : "";
            Cursor listcsor = db.cachedb.rawQuery("Select * from BoardList"
                    + sql, null);
            boardName = new String[listcsor.getCount()];
            boardUrl = new String[listcsor.getCount()];

            for (int i = 0; listcsor.moveToNext(); i++) {
                boardName[i] = listcsor.getString(1);
                boardUrl[i] = listcsor.getString(2);
            }
            listcsor.close();
            // Closes the shared helper after each read; the next checkClosed reopens cachedb.
            db.close();
            isChanged = false;
        }
    }

    /**
     * Keeps site index names and URLs in parallel arrays filled by getIndexNames.
     */
    public static class IndexList {
        public static String[] getIndexNames() {
            // isChanged is never cleared in this class, so every call re-reads the table and
            // rebuilds both arrays.
            if (isChanged) {
                db.checkClosed();
                Cursor listcsor = db.cachedb.rawQuery(
                        "SELECT * FROM IndexList;", null);
                cachedName = new String[listcsor.getCount()];
                cachedUrl = new String[listcsor.getCount()];
                for (int i = 0; listcsor.moveToNext(); i++) {
                    cachedName[i] = listcsor.getString(1);
                    cachedUrl[i] = listcsor.getString(2);
                }
                listcsor.close();
                return cachedName;
            } else {
                return cachedName;
            }
        }

        /**
         * Reads from the arrays built by the last getIndexNames call.
         */
        public static String getUrl(int id) {
            return cachedUrl[id];
        }

        public static void addIndex(String name, String url) {
            // The ID is passed as a String, so insert writes it as a quoted literal.
            String id = Integer.toString(url.hashCode());
            db.delete("IndexList", "id=?", id);
            db.insert("IndexList", id, name, url);
            isChanged = true;
        }

        /**
         * position is one above the array index: position 1 refers to cachedUrl[0].
         */
        public static void delIndx(int position) {
            String id = Integer.toString(cachedUrl[position - 1].hashCode());
            db.delete("IndexList", "id=?", id);
            isChanged = true;
        }

        private static String[] cachedName;
        private static String[] cachedUrl;
        private static boolean isChanged = true;
    }

    /**
     * Stores one numeric key per hidden post and answers isHidden from a LongSparseArray rebuilt
     * only after a change.
     */
    public static class HiddenPost {
        public static void refreshList() {
            if (isChanged) {
                db.checkClosed();
                // A fresh array is built each time, so keys deleted from the table do not linger.
                cachedList = new LongSparseArray<Boolean>();
                Cursor cur = db.cachedb.rawQuery("SELECT * FROM HiddenPost;",
                        null);
                while (cur.moveToNext()) {
                    long key = cur.getLong(0);
                    cachedList.append(key, true);
                }
                cur.close();
                isChanged = false;
            }
        }

        /**
         * Checking isHidden first also refreshes the cache, so the toggle acts on current table
         * contents.
         */
        public static void toggleHidePost(String url, String key) {
            if (!isHidden(url, key)) {
                hidePost(url, key);
            } else {
                showPost(url, key);
            }
            isChanged = true;
        }

        private static void showPost(String url, String key) {
            // An int argument selects the IN-list delete overload, giving "DELETE FROM HiddenPost
            // WHERE key in(n)".
            db.delete("HiddenPost", "key",
                    (url.hashCode() << 16) + key.hashCode());
        }

        private static void hidePost(String url, String key) {
            // System.currentTimeMillis here resolves to this package's System, which passes
            // through to java.lang.System.
            db.insert("HiddenPost",
                    (url.hashCode() << 16) + key.hashCode(),
                    System.currentTimeMillis());
        }
        
        public static void removeAllHidden() {
            // A null where clause with no arguments deletes every row in the table.
            db.delete("HiddenPost", null, new String[0]);
            isChanged = true;
        }

        public static boolean isHidden(String url, String key) {
            refreshList();
            // The shift and addition run in int arithmetic, so the top 16 bits of the URL hash are
            // shifted out before the result widens to long. This is the same value hidePost
            // stored.
            long check = (url.hashCode() << 16) + key.hashCode();
            return cachedList.get(check) != null;
        }

        private static boolean isChanged = true;
        private static LongSparseArray<Boolean> cachedList;
    }
}
