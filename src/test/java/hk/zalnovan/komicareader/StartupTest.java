/*
 * Robolectric tests that drive AppEntry through startup: first and later starts, the data-folder
 * chooser dialogs, the database the first start creates, the site tables read from the bundled
 * list or from a cached newer one, update notices, restore after recreate, the crash-handler
 * chain, back and home handling, and the report menu item. The private helpers act as the user.
 * tapMenu finds the action-bar menu by walking the decor view and picks an item by its shown
 * title. back sends a full key down/up pair, and idle drains the main looper so posted work has
 * run before each assertion. Default preferences and static fields such as AppEntry.twoPane and
 * SiteTables are shared across the JVM, so a test that reads them sets them first.
 */
package hk.zalnovan.komicareader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.board.BookmarkFragment;
import hk.zalnovan.komicareader.update.SiteTables;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1 to A8: startup, the data-folder chooser, database, site list, update notices, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The default preference store of the Robolectric application, where the app keeps keys such
     * as "dataDirPath", "themeType" and "appVersion", so tests can seed or read them.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Runs every task queued on the main looper; clicks, dialog dismissals and fragment
     * transactions post work, and without this the assertions that follow would see the old state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A later start, with the data folder already chosen. */
    private static AppEntry start() {
        // setup() takes the activity through create, start, resume and visible, but the home board
        // list appears later, so this blocks until AppRunner.home finds it.
        AppEntry e = Robolectric.buildActivity(AppEntry.class).setup().get();
        AppRunner.await("the home board list", () -> AppRunner.home(e) != null);
        return e;
    }

    /** The menu the action bar shows. */
    private static MenuBuilder menu(View v) {
        // Depth-first search that returns the menu of the first ActionMenuView below v, or null
        // when the subtree has none.
        if (v instanceof ActionMenuView) return (MenuBuilder) ((ActionMenuView) v).getMenu();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MenuBuilder m = menu(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        return null;
    }

    private static void tapMenu(AppEntry e, String title) {
        idle();
        MenuBuilder m = menu(e.getWindow().getDecorView());
        // Items are matched by the text they show, so the title passed in must equal the resolved
        // string resource exactly; performItemAction with flags 0 takes the same path as a tap,
        // and the test fails if no item matches.
        for (int i = 0; i < m.size(); i++)
            if (title.equals(String.valueOf(m.getItem(i).getTitle()))) {
                m.performItemAction(m.getItem(i), 0);
                idle();
                return;
            }
        fail("no menu item " + title);
    }

    private static void back(AppEntry e) {
        // Both halves are sent because the activity acts on a back key up that follows a tracked
        // down; a down alone would not pop or finish anything.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Because getShownDialogs keeps dismissed dialogs too, the list holds every alert with that
     * title shown so far in the test, which lets a5 count notices across two starts.
     */
    private static List<AlertDialog> shownWith(String title) {
        List<AlertDialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                out.add((AlertDialog) d);
        return out;
    }

    @Test
    public void a1_startShowsTheBoardListInOnePaneWithTheDarkTheme() throws Exception {
        AppEntry e = AppRunner.firstStart().get();
        // With no theme preference set, a phone-sized screen gets one pane and the dark refresh
        // icon.
        assertFalse(AppEntry.twoPane);
        assertEquals(R.drawable.dark_ic_action_refresh, AppEntry.refreshIconId);
        ActionBar bar = e.getSupportActionBar();
        assertEquals(str(R.string.app_name), bar.getTitle());
        // Home-as-up is on even on the home screen; a7 relies on it by clicking android.R.id.home
        // to finish the activity.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void a1_largeScreenAddsTheBookmarksPaneAndLightThemeApplies() throws Exception {
        // themeType false picks the light theme; it is committed before the start so that startup
        // reads it, and the sw600dp qualifier gives the layout with fragmentlayout2 for the
        // bookmarks pane.
        prefs().edit().putBoolean("themeType", false).commit();
        AppEntry e = AppRunner.firstStart().get();
        assertTrue(AppEntry.twoPane);
        assertEquals(R.drawable.light_ic_action_refresh, AppEntry.refreshIconId);
        assertTrue(e.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout2) instanceof BookmarkFragment);
    }

    @Test
    public void a2_chooserReturnsUntilAWritableFolderIsChosen() throws Exception {
        AppRunner.newProcess();
        File start = RuntimeEnvironment.getApplication().getExternalCacheDir();
        File gone = new File(start, "gone");
        assertTrue(gone.mkdirs());
        // This path is never created, so the saved folder fails the startup check and the toast
        // plus the chooser flow follow.
        String missing = new File(start, "removed").getPath(); // the saved folder has gone
        prefs().edit().putString("dataDirPath", missing).commit();
        AppEntry e = Robolectric.buildActivity(AppEntry.class).setup().get();
        assertEquals(str(R.string.info_no_datadir_configed), ShadowToast.getTextOfLatestToast());

        // Cancel on the first dialog does not end the flow: it opens a second dialog, and back on
        // that one opens a new chooser. The saved path stays at the missing folder throughout, so
        // nothing is stored until a writable folder is accepted.
        Dialog first = AppRunner.latestDialog();
        first.findViewById(R.id.btn_cancel).performClick();
        idle();
        Dialog second = AppRunner.latestDialog();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        Dialog chooser = AppRunner.latestDialog();
        assertNotSame(second, chooser);
        assertTrue(chooser.isShowing());
        assertEquals(missing, prefs().getString("dataDirPath", null));

        // Into a folder that is then removed: it can't be written, so the chooser stays.
        ListView dirs = (ListView) chooser.findViewById(R.id.lst_dir_list);
        // rows gives the chooser's folder names; clicking "gone" enters it, and deleting it
        // afterwards leaves the chooser in a folder that no longer exists.
        int at = Arrays.asList(AppRunner.rows(dirs)).indexOf("gone");
        dirs.performItemClick(null, at, at);
        assertTrue(gone.delete());
        chooser.findViewById(R.id.btn_ok).performClick();
        // The failed write shows the not-writable toast, keeps the chooser open and leaves the
        // saved path unchanged.
        assertEquals(str(R.string.info_no_writable), ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isShowing());
        assertEquals(missing, prefs().getString("dataDirPath", null));

        dirs.performItemClick(null, 0, 0); // 回到上一層
        chooser.findViewById(R.id.btn_ok).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(start.getPath(), prefs().getString("dataDirPath", null));
        // Accepting a writable folder stores its path and creates the KomicaReader/Cache and
        // KomicaReader/Saved folders inside it before the home list loads.
        assertTrue(new File(start, "KomicaReader/Cache").isDirectory());
        assertTrue(new File(start, "KomicaReader/Saved").isDirectory());
        AppRunner.await("the home board list", () -> AppRunner.home(e) != null);
    }

    @Test
    public void a3_firstStartCreatesTheDatabaseWithTheSevenDefaultBoards() throws Exception {
        AppEntry e = AppRunner.firstStart().get();
        // The home list shows the default boards in the same order as Database.boardNames.
        assertArrayEquals(Database.boardNames, AppRunner.rows((ListView) e.findViewById(R.id.elv_boardlist)));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(e.getDatabasePath("appdb.db").getPath(), null, 0);
        // The first start creates the schema at version 3 with seven BoardList rows.
        assertEquals(3, db.getVersion());
        Cursor c = db.rawQuery("SELECT ID, bname, URL, Count FROM BoardList", null);
        assertEquals(7, c.getCount());
        for (int i = 0; c.moveToNext(); i++) {
            // Each row's ID is the String.hashCode of its URL, so the same URL always maps to the
            // same ID; rows come back in insertion order, matching the two arrays index by index.
            assertEquals(Database.boardUrls[i].hashCode(), c.getInt(0));
            assertEquals(Database.boardNames[i], c.getString(1));
            assertEquals(Database.boardUrls[i], c.getString(2));
            assertEquals(0, c.getInt(3));
        }
        c.close();
        for (String table : new String[] {"Bookmark", "IndexList", "HiddenPost", "TableBoard"})
            assertEquals(table, 0, db.rawQuery("SELECT * FROM " + table, null).getCount());
        db.close();
    }

    @Test
    public void a4_siteListIsReadFromTheBundledCopy() throws Exception {
        // The SiteTables fields are static and could hold values from an earlier test in the same
        // JVM, so they are cleared first and every value asserted below must come from this start.
        SiteTables.tokens = SiteTables.indexUrls = null;
        SiteTables.updateNotice = null;
        SiteTables.latestVersion = 0;
        AppRunner.firstStart();
        assertEquals(1, SiteTables.latestVersion);
        assertEquals("新版本已推出，請前往下載。", SiteTables.updateNotice);
        assertArrayEquals(new String[] {"http://127.0.0.1:8080/index.html"}, SiteTables.indexUrls);
        // Eight tokens with "page_num" at index 3, the same layout d8 in ThreadTest writes into
        // its cached list.
        assertEquals(8, SiteTables.tokens.length);
        assertEquals("\"", SiteTables.tokens[1]);
        assertEquals("page_num", SiteTables.tokens[3]);
        // The bundled list has no name for "wow", builds no links for that address and fills no
        // HTML by hash; findMirror returns a two-element array for the mirrored board.
        assertNull(SiteTables.nameFor("wow"));
        assertNull(SiteTables.buildLinks("http://www.wowhk.org/wowhk/"));
        assertEquals(0, SiteTables.htmlByHash.size());
        assertArrayEquals(new String[] {"203.0.113.58", "no_99.mymoe.moe"},
                SiteTables.findMirror("http://no_99.mymoe.moe/b/"));
        // Reading the bundled copy brings no redirect or sub-board changes, so no dialog with that
        // title is shown.
        assertTrue(shownWith("轉向及子板更新").isEmpty());
    }

    @Test
    public void a5_updateNoticeShowsOnceAndDownloadIsOfferedOnlyForANewerList() throws Exception {
        AppRunner.firstStart();
        String recent = str(R.string.inf_recentUpdate);
        List<AlertDialog> notices = shownWith(recent);
        // On the first start the recent-update notice appears once and the stored appVersion
        // becomes 1.
        assertEquals(1, notices.size());
        assertEquals(str(R.string.txt_recentUpdate), AppRunner.message(notices.get(0)));
        assertEquals(1, prefs().getInt("appVersion", 0));

        // The list the app cached from its address, now announcing version 2.
        CacheManager.writeNewCache("http://list-source.example/p/blog-page.html",
                "<div id=\"listblock\"><div id=\"latestVersion\"><span>2</span><div>請下載 <b>2.0</b></div></div></div>"
                        .getBytes("UTF-8"), 0L, null);
        // A later start, since the first start already chose the data folder.
        AppEntry e = start();
        notices = shownWith(recent);
        // Two entries in the shown-dialog history: the notice from the first start and the new
        // offer, so the notice was not shown again on this start.
        assertEquals(2, notices.size());
        AlertDialog offer = notices.get(1);
        // The offer's message is the inner HTML of the version div, kept with its tags as plain
        // text.
        assertEquals("請下載 <b>2.0</b>", AppRunner.message(offer));
        assertEquals(str(R.string.txt_goDL), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The positive button starts an ACTION_VIEW for the download page.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent go = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals("https://repo.example/app/downloads", go.getDataString());
    }

    @Test
    public void a5_restoreKeepsTheScreenAndAddsNoSecondBoardList() throws Exception {
        ActivityController<AppEntry> app = AppRunner.firstStart();
        tapMenu(app.get(), str(R.string.menu_bookmark));
        app.recreate();
        AppEntry e = app.get();
        // After recreate the restored state is checked: exactly two back-stack entries with the
        // bookmarks fragment on top; back then has to land on the home list.
        AppRunner.await("the restored bookmarks", () -> e.getSupportFragmentManager().getBackStackEntryCount() == 2
                && e.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout) instanceof BookmarkFragment);
        back(e);
        assertNotNull(AppRunner.home(e));
    }

    @Test
    public void a6_crashIsPassedToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] caught = new Throwable[1];
        // A recording handler is installed before the start so that the CrashHandler the app
        // installs has it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, x) -> caught[0] = x);
        try {
            AppRunner.firstStart();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            RuntimeException boom = new RuntimeException("boom");
            // The exception leaves run, so the JVM hands it to the default handler, which is the
            // CrashHandler; join waits for the thread to end so the handler has run before the
            // assertion.
            Thread t = new Thread(() -> { throw boom; });
            t.start();
            t.join();
            assertSame(boom, caught[0]);
        } finally {
            // Restores the handler that was in place so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    @Test
    public void a7_backPopsThenFinishesAndLeavingClearsTheInternalCache() throws Exception {
        ActivityController<AppEntry> app = AppRunner.firstStart();
        AppEntry e = app.get();
        tapMenu(e, str(R.string.menu_bookmark));
        assertTrue(e.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout) instanceof BookmarkFragment);
        // Back from the bookmarks pops to the home list without finishing; only home-as-up
        // finishes the activity.
        back(e);
        assertNotNull(AppRunner.home(e));
        assertFalse(e.isFinishing());
        shadowOf(e).clickMenuItem(android.R.id.home);
        assertTrue(e.isFinishing());

        File junk = new File(e.getCacheDir(), "sub/page");
        // A file inside a subfolder of the internal cache checks that clearing recurses.
        assertTrue(junk.getParentFile().mkdirs() && junk.createNewFile());
        app.pause().stop().destroy();
        assertTrue(e.getCacheDir().isDirectory());
        // Destroy empties the internal cache but keeps the folder itself.
        assertEquals(0, e.getCacheDir().list().length);
    }

    @Test
    public void a8_reportProblemOpensTheIssuePage() throws Exception {
        AppEntry e = AppRunner.firstStart().get();
        tapMenu(e, str(R.string.btn_reportProblem));
        Intent go = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals("https://repo.example/app/issues/new", go.getDataString());
    }
}
