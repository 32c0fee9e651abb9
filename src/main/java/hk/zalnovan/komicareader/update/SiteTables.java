package hk.zalnovan.komicareader.update;

import android.content.Context;
import android.util.SparseArray;

import hk.zalnovan.komicareader.board.MessageHandler;

/**
 * Holds site lookup tables keyed by hash codes of URLs or names, plus the mirror keywords. The
 * tables stay null until something fills them; findMirror and buildLinks then return null. init
 * only stores the context and creates a ListLoader with the listener.
 */
public final class SiteTables {

	static SparseArray nameByHash;
	static SparseArray hostsByHash;
	static SparseArray linksByHash;
	public static SparseArray htmlByHash = new SparseArray();

	static String[] keywords;
	static String[] keywordNames;
	static Context appContext;
	public static int latestVersion = 0;
	public static String[] indexUrls;
	public static String updateNotice;
	public static String[] tokens;
	
	public static String nameFor(String key){
		// Returns null when the key's hash has no entry.
		return (String)nameByHash.get(key.hashCode());
	}

	public static void init(Context context, MessageHandler listener){
		SiteTables.appContext = context;
		new ListLoader(listener);
		
	}
	/**
	 * @return the replacement host and the matched keyword for a mirror site, or null
	 */
	public static String[] findMirror(String url) {
		// keywords and keywordNames are parallel arrays, and the first matching keyword wins, so
		// their order sets the priority.
		if (keywords != null) {
			int k = 0;
			for (String keyword : keywords) {
				if (url.contains(keyword)) {
					return new String[]{keywordNames[k], keyword};
				}
				++k;
			}
		}
		return null;
	}



	public static String buildLinks(String listUrl) {
		
		if (linksByHash==null) {
			return null;
		} else {
			// Each entry is a text and href pair; null entries are skipped, so a table holding
			// only nulls gives an empty string.
			String[][] links = (String[][]) linksByHash.get(listUrl.hashCode());
			if (links == null) {
				return null;
			}
			
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < links.length; ++i) {
				if (links[i] != null) {
					// The entry {"Home", "/h"} gives <a href="/h">Home</a>.
					sb.append("<a href=\"").append(links[i][1]).append("\">")
							.append(links[i][0]).append("</a>");
				}
			}
			return sb.toString();
		}
	}
}
