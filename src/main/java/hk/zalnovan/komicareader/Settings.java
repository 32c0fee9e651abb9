package hk.zalnovan.komicareader;

import android.content.SharedPreferences;

/**
 * Copies SharedPreferences values into static fields that the app reads directly. setPrefs must
 * run first, because load and every setter use prefs. Each setter commits one value synchronously
 * and then calls load, so the fields reflect the new value.
 */
public final class Settings {

	private static SharedPreferences prefs;
	
	public static int textSize;
	public static int postCut;
	public static boolean ready = true;
	public static boolean showThumbnail;
	public static int connectTimeout;
	public static int hintDisplay;
	public static int appVersion;
	public static boolean defaultShowDetail;
	public static boolean themeType;
	public static boolean boardListSort;
	public static boolean viewMoreBarPos;
	public static String dataDirPath; 
	
	public static void load(){
		prefs.getBoolean("show menu key", false);
		textSize = prefs.getInt("text sizex", 16);
		postCut = prefs.getInt("post cutx", 27);
		prefs.getInt("text bright", 0xffffff);
		showThumbnail = prefs.getBoolean("showthumbnail", true);
		// The timeout is stored as text in seconds and converted to milliseconds, so "10" gives
		// 10000; a non-numeric value makes Integer.valueOf throw.
		connectTimeout = Integer.valueOf(prefs.getString("connectTimeout", "10")) * 1000;
		hintDisplay = prefs.getInt("hintdisplay", 0);
        appVersion = prefs.getInt("appVersion", 0);
        prefs.getBoolean("enlargeThumb", false);
        defaultShowDetail = prefs.getBoolean("defaultShowDetail", false);
        themeType = prefs.getBoolean("themeType", true);
        boardListSort = prefs.getBoolean("boardListSort", true);
        viewMoreBarPos = prefs.getBoolean("viewMoreBarPos", true);
        // Stays null until a directory is chosen; DataDirs.init treats null as unconfigured.
        dataDirPath = prefs.getString("dataDirPath",null);
	}

	public static void setPrefs(SharedPreferences prefs){
		Settings.prefs = prefs;
		load();
	}
	
	public static void setAppVersion(int appVersion){
		prefs.edit().putInt("appVersion", appVersion).commit();
		load();
	}
	
	public static void setDataDirPath(String datadir){
		prefs.edit().putString("dataDirPath", datadir).commit();
		load();
	}

	public static void setHintDisplay(int mask){
		// Bits only accumulate: with hintDisplay 1 and mask 4, the stored value becomes 5, and
		// nothing here clears a bit.
		prefs.edit().putInt("hintdisplay", hintDisplay|mask).commit();
		load();
	}
}
