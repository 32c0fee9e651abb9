/*
 * Mirrors the app's SharedPreferences into public static fields so other classes read settings
 * directly. setSharedPreferences must be called first, since every other method uses prefs. Each
 * writer commits one key and then calls refreshSetting, which reloads every field, so the fields
 * match the last commit.
 */
package hk.zalnovan.komicareader;

import android.content.SharedPreferences;

public class Setting {
    public static int textsize;
    public static int postcut;
    public static int textbright;
    public static int connectTimeout;
    public static boolean enlargeThumb;
    public static boolean showSoftMenu;
    public static boolean showthumbnail;
    /**
     * refreshSetting does not load this field, so it keeps its initializer.
     */
    public static boolean saveOnSD = true;
    public static boolean defaultShowDetail;
    public static boolean themeType;
    public static String dataDirPath;
    public static int hintdisplay;
    public static int version;
    public static boolean sortBoard;
    public static boolean viewMoreBarPos;
    private static SharedPreferences prefs;

    public static void setSharedPreferences(SharedPreferences prefs) {
        Setting.prefs = prefs;
        refreshSetting();
    }

    public static void setDataDirPath(String value) {
        // commit writes synchronously, so the refresh that follows reads the new value.
        prefs.edit().putString("dataDirPath", value).commit();
        refreshSetting();
    }

    public static void updateVersion(int versionCode) {
        prefs.edit().putInt("appVersion", versionCode).commit();
        refreshSetting();
    }

    public static void writeHintStatus(int number) {
        // Hint flags accumulate as bits: with hintdisplay 1, writing 4 stores 5, and a flag is
        // never cleared here.
        prefs.edit().putInt("hintdisplay", hintdisplay | number).commit();
        refreshSetting();
    }
    
    public static void switchTheme() {
        // Stores the negation of the current field, so two calls restore the original theme.
        prefs.edit().putBoolean("themeType", !themeType).commit();
        refreshSetting();
    }

    public static void refreshSetting() {
        showSoftMenu = prefs.getBoolean("show menu key", false);
        textsize = prefs.getInt("text sizex", 16);
        postcut = prefs.getInt("post cutx", 27);
        textbright = prefs.getInt("text bright", 0xffffff);
        showthumbnail = prefs.getBoolean("showthumbnail", true);
        // Stored as a string of seconds and converted to milliseconds: "10" becomes 10000. A
        // non-numeric string makes Integer.valueOf throw.
        connectTimeout = Integer.valueOf(prefs.getString("connectTimeout", "10")) * 1000;
        hintdisplay = prefs.getInt("hintdisplay", 0);
        version = prefs.getInt("appVersion", 0);
        enlargeThumb = prefs.getBoolean("enlargeThumb", false);
        defaultShowDetail = prefs.getBoolean("defaultShowDetail", false);
        themeType = prefs.getBoolean("themeType", true);
        sortBoard = prefs.getBoolean("boardListSort", true);
        viewMoreBarPos = prefs.getBoolean("viewMoreBarPos", true);
        // Stays null until setDataDirPath has stored a value.
        dataDirPath = prefs.getString("dataDirPath", null);
    }
}
