/*
 * Static cache of the saved boards in the BoardList table, held as parallel name and URL arrays.
 * The arrays are rebuilt from the database when marked dirty, or on every read while sorting by
 * use count is on. A board's row id is the hashCode of its URL.
 */
package hk.zalnovan.komicareader;

import android.database.Cursor;

public final class BoardList {
	private static String[] boardUrls, boardNames;
	private static boolean dirty = true;
	
	public static void incrementCount(String boardUrl) {
		int id = boardUrl.hashCode();

		Database.database.exec("Update BoardList Set Count=Count+1 Where id=" + id);
	}
	
	public static void addBoard(String boardName, String boardUrl) {
		try {
			int id = boardUrl.hashCode();
			// Deletes before inserting, so adding a URL that is already saved replaces its row
			// instead of duplicating it.
			Database.database.deleteRows("BoardList", "ID=?", new String[]{String.valueOf(id)});
			Database.database.insertRow("BoardList", new Object[]{ id, boardName, boardUrl, 0 });
			
			dirty = true;
		} catch (Exception whatever) {
			whatever.printStackTrace();
		}
	}
	
	public static void deleteBoards(long[] ids) {
		Long[] intIds = new Long[ids.length];
		int i = 0;
		
		for(long id: ids) {
			// The ids are positions into the last loaded boardUrls, not row ids. They are
			// converted to row ids through the URL hash.
			intIds[i] = (long)boardUrls[(int)id].hashCode();
			++i;
		}
		
		Database.database.deleteIn("BoardList", "id", intIds);
		
		dirty = true;
	}
	
	public static String[] getBoardNames() {
		if(dirty || Settings.boardListSort) reloadBoards();
		return boardNames;
	}
	
	public static String[] getBoardUrls() {
		if(dirty || Settings.boardListSort) reloadBoards();
		return boardUrls;
	}
	
	public static void markDirty() {
		dirty = true;
	}
	
	private static void reloadBoards() {
		Database.database.ensureOpen();

		// With sorting on, the most-used boards come first; counts change as boards are visited,
		// which is why the getters reload on every read.
		String sql = "Select * from BoardList" + (Settings.boardListSort ? " Order By Count DESC" : "");
		Cursor cursor = Database.database.db.rawQuery(sql, null);

		boardNames = new String[cursor.getCount()];
		boardUrls = new String[cursor.getCount()];

		if (cursor.moveToNext()) {
			for (int i = 0;; ++i) {
				// Column 1 holds the name and column 2 the URL; the loop closes the cursor and
				// database after the last row.
				boardNames[i] = cursor.getString(1);
				boardUrls[i] = cursor.getString(2);

				if (!cursor.moveToNext()) {
					cursor.close();
					Database.database.close();
					
					dirty = false;
					return;
				}
			}
		}
		// An empty table: there was no row to read.
		cursor.close();
		Database.database.close();
		dirty = false;
	}
}
