package hk.zalnovan.komicareader;

import android.database.Cursor;

/**
 * Tracks hidden posts in the HiddenPost table, keyed by one number built from the board and post
 * URL hashes, with the insert time beside it. isHidden answers from an in-memory set that it
 * rebuilds whenever loaded is set. Every write sets loaded, so the next check sees the change.
 */
public final class HiddenPosts {
	private static android.support.v4.util.LongSparseArray hiddenIds;
	private static boolean loaded=true;
	    
    public static void clearHidden(){
    	Database.database.deleteRows("HiddenPost", null, new String[0]);
    	loaded = true;
    }

    public static void toggleHidden(String boardUrl, String url){
    	// The current state is read through isHidden, which may reload the set first.
    	if (!isHidden(boardUrl,url)) {
			// The key is computed in int arithmetic and wraps on overflow; for example, board hash
			// 1 and url hash 2 give 65536 + 2 = 65538.
			Database.database.insertRow("HiddenPost", new Object[]{((boardUrl.hashCode()  << 16) + url.hashCode()),System.currentTimeMillis()});
	    	loaded = true;
		} else {
			Database.database.deleteIn("HiddenPost", "key", new Object[]{(boardUrl.hashCode()  << 16) + url.hashCode()});
	    	loaded = true;
		}
    }
    
    public static boolean isHidden(String boardUrl, String url){
    	if (loaded) {
    		Database.database.ensureOpen();
    		hiddenIds = new android.support.v4.util.LongSparseArray();
    		Cursor result = Database.database.db.rawQuery("SELECT * FROM HiddenPost;", null);
    		
    		while(result.moveToNext()){
    			hiddenIds.put(result.getLong(0), true);
    		}
    		result.close();
    		loaded = false;
		}
    	// The same int expression, widened to long afterwards, so it matches the stored keys.
    	long key = (boardUrl.hashCode()<<16)+url.hashCode();
    	return (hiddenIds.get(key)!=null);
    }
}
