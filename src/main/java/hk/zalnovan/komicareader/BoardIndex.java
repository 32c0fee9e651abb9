/*
 * Keeps the index sites stored in the IndexList table, keyed by the URL's hash code, and caches
 * them as two parallel arrays of titles and URLs. getTitles reloads both arrays from the table
 * while dirty is set. addIndex and removeIndex set dirty after changing rows. getUrl and
 * removeIndex read positions from the arrays of the most recent getTitles load.
 */
package hk.zalnovan.komicareader;

import android.database.Cursor;

public final class BoardIndex {
	private static boolean dirty = true;
	private static String[] titles;
	private static String[] urls;
	
	/**
	 * idx is a zero-based position in the array last returned by getTitles.
	 */
	public static String getUrl(int idx){
		return urls[idx];
	}
	
	public static void addIndex(String title, String url) {
		final String key = Integer.toString(url.hashCode());
		// Any row with the same hash is deleted before the insert, so adding a known URL replaces
		// its title instead of breaking the primary key.
		Database.database.deleteRows("IndexList", "id=?", key);
		Database.database.insertRow("IndexList", new Object[]{key, title, url});
		dirty = true;
	}

	public static String[] getTitles() {
		if (!dirty) {
			return titles;
		}
		Database.database.ensureOpen();

		Cursor result = Database.database.db.rawQuery("SELECT * FROM IndexList;", null);
		titles = new String[result.getCount()];
		urls = new String[titles.length];
		int i = 0;
		while (result.moveToNext()) {
			titles[i] = result.getString(1);
			urls[i] = result.getString(2);
			i++;
		}
		result.close();

		return titles;
	}

	public static void removeIndex(int id) {
		// id counts from one here, so id 1 removes the row for urls[0].
		final String key = Integer.toString(urls[id-1].hashCode());
		Database.database.deleteRows("IndexList", "id=?", key);
		dirty = true;
	}

}
