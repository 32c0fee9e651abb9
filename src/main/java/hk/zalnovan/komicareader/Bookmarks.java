package hk.zalnovan.komicareader;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores bookmarks in the Bookmark table, keyed by the URL's hash code, and caches them as display
 * labels plus raw rows in the same order. getLabels rebuilds both while dirty is set, newest mark
 * date first. getBookmark and removeBookmarks take positions in that list, so they depend on a
 * getLabels call after the last change.
 */
public final class Bookmarks {
	private static boolean dirty = true;
	private static String[] labels;
	private static Object[][] rows;

	// [bname,title,url,treplyno]
	public static BookmarkItem getBookmark(int id) {
		// Row index 0 holds the ID, so the bookmark fields start at index 1.
		BookmarkItem item = new BookmarkItem();
		item.boardName = rows[id][1].toString();
		item.title = rows[id][2].toString();
		item.url = rows[id][3].toString();
		item.replyNo = (Integer) rows[id][4];
		return item;
	}

	public static void addBookmark(String url, String title,
			String boardName, int replyNo) {
		final int hashCode = url.hashCode();
		try {
			// Deleting the old row first makes bookmarking the same URL again overwrite its reply
			// number and date.
			Database.database.deleteRows("Bookmark", "ID=?", String.valueOf(hashCode));
			// The yyyy-MM-dd form sorts correctly as text, which the "order by markdate desc"
			// query relies on.
			final SimpleDateFormat ddf = new SimpleDateFormat("yyyy-MM-dd");
			Database.database.insertRow("Bookmark",
						new Object[]{hashCode, boardName, title, url, replyNo, ddf.format(new Date())});
				dirty = true;
		} catch (Exception e) {
			// Failures are printed and swallowed, so the caller gets no signal.
			e.printStackTrace();
		}
	}

	public static void removeBookmarks(Integer[] ids) {
		for (int i = 0; i < ids.length; ++i) {
			// Converts list positions into stored IDs in place, so the caller's array holds IDs
			// afterwards.
			ids[i] = (Integer) rows[ids[i]][0];
		}
		Database.database.deleteIn("Bookmark", "id", ids);
		dirty = true;
	}

	public static String[] getLabels() {
		if (!dirty) {
			return labels;
		}

		Database.database.ensureOpen();

		Cursor result = Database.database.db.rawQuery("SELECT * FROM Bookmark order by markdate desc;", null);
		// The rows and labels are built in locals and published to the static fields only after
		// the whole cursor has been read.
		Object[][] rows = new Object[result.getCount()][];
		String[] labels = new String[result.getCount()];
		// [ID,bname,title,url,treplyno,markDate]

		int i = 0;
		while (result.moveToNext()) {
			Object[] em = {result.getInt(0), result.getString(1),
					result.getString(2), result.getString(3), result.getInt(4),
					result.getString(5)};
			StringBuilder entryTitle = new StringBuilder();
			entryTitle.append('(').append(em[1]).append(')');
			entryTitle.append(em[2]).append("<br/><small>");
			entryTitle.append(em[5]).append(" - \u7b2c");
			int rno = (Integer) em[4];
			// Values above 65535 pack a page and a reply: the high 16 bits minus one give the page
			// and the low 16 bits give the reply. For example, 196620 (3<<16 plus 12) shows page
			// 2, reply 12.
			if (rno > 65535) {
				entryTitle.append((rno >> 16) - 1).append("頁, ");
				entryTitle.append(rno & 65535);
			} else {
				entryTitle.append(rno);
			}
			entryTitle.append("\u865f\u56de\u8986</small>");
			rows[i] = em;
			labels[i++] = entryTitle.toString();
		}
		result.close();

		Bookmarks.labels = labels;
		Bookmarks.rows = rows;
		dirty = false;
		return labels;
	}

}
