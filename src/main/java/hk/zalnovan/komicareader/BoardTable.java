package hk.zalnovan.komicareader;

import android.database.Cursor;
import android.util.SparseBooleanArray;

/**
 * Answers whether a board URL is marked in the TableBoard table, using an in-memory set of URL
 * hash codes. loaded works as a reload flag: addToTable sets it, and the next containsBoard call
 * rebuilds the set from the table and clears the flag.
 */
public final class BoardTable {

	private static SparseBooleanArray tableIds;
	private static boolean loaded=true;
	    
    public static void addToTable(String boardUrl){
    	Database.database.insertRow("TableBoard", new Object[]{boardUrl.hashCode()});
    	loaded = true;
    }
    
    public static boolean containsBoard(String boardUrl){
    	if (loaded) {
    		Database.database.ensureOpen();
    		tableIds = new SparseBooleanArray();
    		Cursor result = Database.database.db.rawQuery("SELECT * FROM TableBoard;", null);
    		
    		while(result.moveToNext()){
    			tableIds.append(result.getInt(0), true);
    		}
    		result.close();
    		loaded = false;
		}
    	int key = boardUrl.hashCode();
    	// SparseBooleanArray.get returns false for absent keys, so only stored hashes answer true.
    	return tableIds.get(key);
    }
}
