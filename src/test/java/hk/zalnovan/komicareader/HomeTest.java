/*
 * Drives AppEntry's home screen under Robolectric against a local stub board server. It covers the
 * saved board list and its sorting, the cache size and emptying, settings, the site's board index
 * with its dropdown of indexes, and bookmarks. Each test starts from AppRunner.firstStart with one
 * board and one thread served, then acts through menu items, list clicks, long presses and dialog
 * buttons as a user would. Main-looper work runs only when idle() drains it, so helpers that
 * trigger UI work call it before returning. Downloads and disk work are waited for with
 * AppRunner.await instead.
 */
package hk.zalnovan.komicareader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.WrapperListAdapter;
import android.widget.TextView;
import android.view.KeyEvent;

import hk.zalnovan.komicareader.board.*;
import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.ui.ContentAdapter;
import hk.zalnovan.komicareader.update.DataDirs;
import hk.zalnovan.komicareader.update.SiteTables;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.BoardServer;

/** Home board list, board index and bookmarks (jobs B1-B9, C1-C5, H1-H3), from AppEntry. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Robolectric system property; setUp sets it and tearDown clears it, so it stays within each
     * test.
     */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";
    private BoardServer server;
    private AppEntry entry;

    @Before
    public void setUp() throws Exception {
        // A spinner selection reports once, as on a device, not also at once from the shadow.
        java.lang.System.setProperty(REAL_SPINNER, "true");
        // Port 0 lets the server take a free port, and later URLs are built from server.port() and
        // server.boardUrl.
        server = new BoardServer(0);
        server.addBoard("b1", "Board one");
        server.addThread("b1", "Hello", "Anon", "First post", null);
        server.start();
        // Only the activity is kept, not its controller, so tests reach the screen through entry
        // alone.
        entry = AppRunner.firstStart().get();
    }

    @After
    public void tearDown() {
        java.lang.System.clearProperty(REAL_SPINNER);
        server.stop();
    }

    private void idle() {
        // Runs everything queued on the paused main looper, such as fragment transactions and
        // callbacks posted by the last action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        // Fails the test at once when the activity does not handle this menu id.
        assertTrue(shadowOf(entry).clickMenuItem(id));
        idle();
    }

    private Fragment pane(int id) {
        return entry.getSupportFragmentManager().findFragmentById(id);
    }

    private ListView homeList() {
        return (ListView) entry.findViewById(R.id.elv_boardlist);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog d) {
        // The looper is drained so the dialog's result is applied before the next assertion.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills the EditTexts of the latest dialog's own view, in order, and presses OK. */
    private void fill(String... texts) {
        AlertDialog d = dialog();
        ViewGroup form = (ViewGroup) shadowOf(d).getView();
        // Texts go to the EditTexts that are direct children of the dialog's view, in order. There
        // must be at least as many texts as fields, and deeper-nested fields are not reached; in
        // c4c5 the add-index dialog takes the title, then the URL.
        for (int i = 0, t = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof EditText) ((EditText) form.getChildAt(i)).setText(texts[t++]);
        ok(d);
    }

    private void click(ListView list, int pos) {
        // getChildAt counts only rows now on screen, so the adapter position is shifted by the
        // first visible one: position 5 with row 2 at the top is child 3.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private int rowOf(ListView list, String text) {
        // -1 when no row has exactly this text.
        return Arrays.asList(AppRunner.rows(list)).indexOf(text);
    }

    /** The title line of a list fragment's first row, once its posts are shown. */
    private static String firstTitle(Fragment f) {
        // Each missing step gives "", so a caller polling with AppRunner.await keeps waiting while
        // the fragment has no view, no list or no posts yet.
        ListView l = f.getView() == null ? null : (ListView) f.getView().findViewById(android.R.id.list);
        ListAdapter a = l == null ? null : l.getAdapter();
        // A list with headers or footers wraps its adapter, and the wrapper has to be opened to
        // test for ContentAdapter.
        if (a instanceof WrapperListAdapter) a = ((WrapperListAdapter) a).getWrappedAdapter();
        if (!(a instanceof ContentAdapter) || a.getCount() == 0) return "";
        // The row is built fresh from the adapter instead of read from the screen, so it works
        // before the list is laid out.
        View row = a.getView(0, null, l);
        return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }

    // B4 from the home menu; the B4 test checks it.
    private void addExtBoard(String name, String url) {
        // Used by b3 and b4 so each can find the stub board on the home list.
        AppRunner.addBoard(entry, name, url);
    }

    @Test
    public void b1_homeShowsSavedBoardsByUse() {
        assertEquals(entry.getString(R.string.app_name), entry.getSupportActionBar().getTitle());
        // With no board used yet, the home list follows the Database table order.
        assertArrayEquals(Database.boardNames, AppRunner.rows(homeList()));
        assertEquals(entry.getString(R.string.inf_hint_selectboard), AppRunner.message(dialog()));
        // Raises the use count of the fifth table board. The list is rebuilt only when home is
        // shown again, hence the trip to bookmarks and back.
        BoardList.incrementCount(Database.boardUrls[4]);
        menu(R.id.bookmark);
        back();
        assertEquals(Database.boardNames[4], AppRunner.rows(homeList())[0]);
        // The sort setting off (as the settings screen stores it): table order again.
        PreferenceManager.getDefaultSharedPreferences(entry).edit().putBoolean("boardListSort", false).commit();
        // Settings.load rereads the preference, and markDirty makes BoardList rebuild on the next
        // return to home.
        Settings.load();
        BoardList.markDirty();
        menu(R.id.bookmark);
        back();
        assertArrayEquals(Database.boardNames, AppRunner.rows(homeList()));
    }

    /** Made with the sideBar argument, the list is a side bar: no cache info and no deleting. */
    @Test
    public void b1_sideBarArgumentLeavesOutCacheInfoAndDeleting() {
        android.os.Bundle side = new android.os.Bundle();
        side.putBoolean("sideBar", true);
        entry.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentlayout, HomeFragment.newInstance(side)).commitNow();
        // With sideBar set, the cache line stays empty and no long-press listener is set, so rows
        // can't enter delete mode.
        assertEquals("", cacheText());
        assertNull(homeList().getOnItemLongClickListener());
    }

    @Test
    public void b4_addExternalBoard() {
        addExtBoard("Board one", server.boardUrl("b1"));
        assertTrue(Arrays.asList(AppRunner.rows(homeList())).contains("Board one"));
        // The stored list is checked too, not only the rows on screen.
        assertTrue(Arrays.asList(BoardList.getBoardUrls()).contains(server.boardUrl("b1")));
    }

    @Test
    public void b3_openBoard() {
        addExtBoard("Board one", server.boardUrl("b1"));
        // rowOf finds the added board wherever the sort placed it.
        click(homeList(), rowOf(homeList(), "Board one"));
        Fragment f = entry.getSupportFragmentManager().findFragmentByTag("TopicList");
        assertTrue(f instanceof TopicListFragment);
        // The topic list replaces home in the main pane under the tag TopicList, with the board
        // URL as its url argument.
        assertSame(f, pane(R.id.fragmentlayout));
        assertEquals(server.boardUrl("b1"), f.getArguments().getString("url"));
        // The stub thread titled Hello shows once the board page has downloaded.
        AppRunner.await("the topic list", () -> firstTitle(f).contains("Hello"));
        assertEquals("Board one", entry.getSupportActionBar().getTitle());
        back();
        // Its use count went up: with the default sort it now leads the list.
        assertEquals("Board one", AppRunner.rows(homeList())[0]);
    }

    private String cacheText() {
        return ((TextView) entry.findViewById(R.id.tv_cachedusage)).getText().toString();
    }

    private void back() {
        // Back goes through the activity's own onKeyDown with a null event, then the looper is
        // drained so the pop is done.
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Long-presses a row of a list fragment (home or bookmarks), ticks rows and deletes them. */
    private void deleteRows(Fragment owner, ListView list, int pressed, int... ticked) throws Exception {
        // Long-pressing starts the action mode without ticking the pressed row: in b5, row 0 is
        // pressed and rows 1 and 3 are ticked, and row 0 stays.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pressed), pressed, pressed);
        idle();
        ActionMode mode = (ActionMode) field(owner, "actionMode");
        // The mode's second menu item starts hidden. Delete is then pressed through the
        // MenuBuilder, as the action bar would.
        assertFalse(mode.getMenu().getItem(1).isVisible());
        for (int t : ticked) click(list, t);
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(R.id.menu_delete), 0);
        idle();
        // Deleting closes the mode, which clears the owner's actionMode field.
        assertNull(field(owner, "actionMode"));
    }

    @Test
    public void b2_cacheSizeShownOnHome() throws Exception {
        // 5 × 1024 bytes go straight into the cache directory; home measures the cache again when
        // shown and reports 5KB.
        java.nio.file.Files.write(new File(DataDirs.cacheDir, "a").toPath(), new byte[5 * 1024]);
        menu(R.id.bookmark);
        back();
        // The size is worked out in the background, so it is polled.
        AppRunner.await("the cache size", () -> cacheText().equals("你有5KB的暫存檔在指定位置之中"));
    }

    @Test
    public void b5_deleteBoardsInActionMode() throws Exception {
        deleteRows(AppRunner.home(entry), homeList(), 0, 1, 3);
        List<String> left = new ArrayList<>(Arrays.asList(Database.boardNames));
        // The higher index is removed first so that index 1 still names the second board; rows 1
        // and 3 go.
        left.remove(3);
        left.remove(1);
        assertEquals(left, Arrays.asList(AppRunner.rows(homeList())));
        // markDirty forces BoardList to reload, showing the deletion was stored and not only
        // hidden.
        BoardList.markDirty();
        assertEquals(left, Arrays.asList(BoardList.getBoardNames()));
    }

    @Test
    public void b6_emptyCache() throws Exception {
        java.nio.file.Files.write(new File(DataDirs.cacheDir, "a").toPath(), new byte[3000]);
        menu(R.id.emptycache);
        AppRunner.await("the cache emptied", () -> "暫存清空完畢!".equals(ShadowToast.getTextOfLatestToast()));
        AppRunner.await("the new size", () -> cacheText().equals("你有0KB的暫存檔在指定位置之中"));
        // The directory itself stays; only its files are deleted.
        assertEquals(0, DataDirs.cacheDir.list().length);
        // emptied again while the screen turns: the result still shows
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ShadowToast.reset();
        menu(R.id.emptycache);
        entry.recreate();
        tasks.runAll();
        AppRunner.await("the cache emptied again", () -> "暫存清空完畢!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void b7_settingsOpenAndRestartOnReturn() {
        menu(R.id.config);
        // Settings is started for a result, and resolving the intent confirms it targets
        // ActSetting.
        Intent settings = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(ActSetting.class.getName(),
                entry.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        // An OK result finishes this activity and starts it again with its own intent.
        shadowOf(entry).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(entry.isFinishing());
        assertSame(entry.getIntent(), shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void b9_bookmarksEmpty() {
        menu(R.id.bookmark);
        BookmarkFragment f = (BookmarkFragment) pane(R.id.fragmentlayout);
        // With no bookmarks, the list shows a single placeholder row and is disabled.
        assertArrayEquals(new String[] {"你沒有記下任何書籤"}, AppRunner.rows(f.getListView()));
        assertFalse(f.getListView().isEnabled());
        assertEquals(entry.getString(R.string.inf_hint_bookmark), AppRunner.message(dialog()));
    }

    private String indexUrl() {
        // The stub server's index page on the loopback address.
        return "http://127.0.0.1:" + server.port() + "/index.html";
    }

    /** B8 with the site list's first index pointed at the stub server. */
    private ExpandableListView openIndex(String firstIndex) {
        // The site table is cut to one index at the given URL before the index screen opens.
        SiteTables.indexUrls = new String[] {firstIndex};
        menu(R.id.other);
        return (ExpandableListView) entry.findViewById(R.id.elv);
    }

    /** The action bar's index dropdown. */
    private Spinner navList() {
        // The dropdown lives in the action bar, not the fragment layout, so the whole window is
        // searched depth-first.
        return find(entry.getWindow().getDecorView(), Spinner.class);
    }

    private static String[] items(AdapterView<?> v) {
        String[] items = new String[v.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(v.getItemAtPosition(i));
        return items;
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first in child order; returns the first match, or null when none is found.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static String[] groups(ExpandableListView l) {
        // No adapter means the index has not loaded yet; an empty array lets awaitIndex keep
        // polling.
        if (l.getExpandableListAdapter() == null) return new String[0];
        String[] g = new String[l.getExpandableListAdapter().getGroupCount()];
        // Each group becomes name:[children], such as Local boards:[Board one].
        for (int i = 0; i < g.length; i++)
            g[i] = l.getExpandableListAdapter().getGroup(i) + ":" + Arrays.toString(childTexts(l, i));
        return g;
    }

    private static String[] childTexts(ExpandableListView l, int group) {
        String[] c = new String[l.getExpandableListAdapter().getChildrenCount(group)];
        for (int i = 0; i < c.length; i++) c[i] = String.valueOf(l.getExpandableListAdapter().getChild(group, i));
        return c;
    }

    private void awaitIndex(ExpandableListView l, String... expected) {
        AppRunner.await("the index", () -> Arrays.equals(expected, groups(l)));
    }

    @Test
    public void b8c1_openBoardIndexFromSiteList() {
        ExpandableListView l = openIndex(indexUrl());
        assertTrue(pane(R.id.fragmentlayout) instanceof BoardListFragment);
        assertEquals("討論板索引", entry.getSupportActionBar().getTitle());
        assertEquals(entry.getString(R.string.inf_hint_allboard), AppRunner.message(dialog()));
        // The dropdown holds only the built-in index until others are added.
        assertEquals("[K島索引]", Arrays.toString(items(navList())));
        // The first group, for other links, is empty for the stub page; the second lists the
        // stub's boards.
        awaitIndex(l, "其他超連結:[]", "Local boards:[Board one]");
        assertEquals(entry.getString(R.string.ifo_downloading), ShadowToast.getTextOfLatestToast());
    }

    /** The on-screen row at a flat position of the expanded index. */
    private static View row(ExpandableListView l, int flat) {
        // Robolectric lays nothing out by itself. A 480 × 2000 layout makes every row of the small
        // index a child before getChildAt.
        l.measure(0, 0);
        l.layout(0, 0, 480, 2000);
        return l.getChildAt(flat - l.getFirstVisiblePosition());
    }

    @Test
    public void c2_openBoardFromIndex() {
        ExpandableListView l = openIndex(indexUrl());
        awaitIndex(l, "其他超連結:[]", "Local boards:[Board one]");
        // Flat position 0 is the empty first group and 1 the second group's header. Tapping 1
        // expands it, so its first child becomes flat 2.
        click(l, 1);
        assertTrue(l.isGroupExpanded(1));
        click(l, 2);
        Fragment f = entry.getSupportFragmentManager().findFragmentByTag("TopicList");
        assertSame(f, pane(R.id.fragmentlayout));
        assertEquals(server.boardUrl("b1"), f.getArguments().getString("url"));
        assertEquals("Board one", f.getArguments().getString("title"));
        AppRunner.await("the topic list", () -> firstTitle(f).contains("Hello"));
    }

    @Test
    public void c2_indexLinksResolveAndBackKeepsTheIndex() throws Exception {
        // The closed port makes the download fail, so the index comes from the cache written for
        // this URL.
        String index = closedUrl().replace("index.html", "dir/list.html");
        String proto = closedUrl().replace("http:", "").replace("index.html", "x/");
        // Offline, the app shows its cached copy of the index.
        CacheManager.writeNewCache(index, ("<b>Rules</b><a href=\"sub/index.htm\">Rel</a><a href=\"" + proto
                + "\">Proto</a>").getBytes(), 0, null);
        ExpandableListView l = openIndex(index);
        awaitIndex(l, "其他超連結:[]", "Rules:[Rel, Proto]");
        // Expected targets: sub/index.htm resolves against dir/list.html and drops its file name,
        // giving dir/sub/; the protocol-relative link gains http:.
        String[] urls = {index.replace("list.html", "sub/"), "http:" + proto};
        click(l, 1);
        for (int i = 0; i < 2; i++) {
            int toasts = ShadowToast.shownToastCount();
            click(l, 2 + i);
            assertEquals(urls[i], entry.getSupportFragmentManager().findFragmentByTag("TopicList").getArguments().getString("url"));
            back();
            // Back on the index: the same groups, still open, and no new download.
            l = (ExpandableListView) entry.findViewById(R.id.elv);
            assertEquals("[其他超連結:[], Rules:[Rel, Proto]]", Arrays.toString(groups(l)));
            assertTrue(l.isGroupExpanded(1));
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void c3_addIndexBoardToHome() {
        // A board at path twocat is listed by the index too.
        server.addBoard("twocat", "Cat board");
        ExpandableListView l = openIndex(indexUrl());
        awaitIndex(l, "其他超連結:[]", "Local boards:[Board one, Cat board]");
        click(l, 1);
        // Long-press on flat 2, the first child, Board one.
        l.getOnItemLongClickListener().onItemLongClick(l, row(l, 2), 2, 0);
        assertEquals("確定要將\nBoard one\n加入到首頁嗎?", AppRunner.message(dialog()));
        ok(dialog());
        assertEquals(entry.getString(R.string.inf_addboard), ShadowToast.getTextOfLatestToast());
        // Flat 3 is Cat board; confirming it gives the cannot-add toast instead.
        l.getOnItemLongClickListener().onItemLongClick(l, row(l, 3), 3, 0);
        ok(dialog());
        assertEquals(entry.getString(R.string.inf_2cat_cannotadd), ShadowToast.getTextOfLatestToast());
        List<String> names = Arrays.asList(BoardList.getBoardNames());
        // The added board keeps the stub's URL.
        assertEquals(server.boardUrl("b1"), BoardList.getBoardUrls()[names.indexOf("Board one")]);
        assertFalse(names.contains("Cat board"));
    }

    private static String closedUrl() throws Exception {
        // Binds a free port and closes it at once, so the URL names a port with nothing listening
        // and downloads fail.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/index.html";
        }
    }

    private void awaitFailureToast() {
        AppRunner.await("the failure toast", () -> "無法下載此索引，請檢查網絡連線再試！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void c4c5_addSelectAndDeleteIndexes() throws Exception {
        // The built-in index points at the closed port, so its download fails.
        ExpandableListView l = openIndex(closedUrl());
        awaitFailureToast();
        menu(R.id.deleteThisIdx);
        // The built-in first index can't be deleted; a dialog says so.
        assertEquals(entry.getString(R.string.info_cantDelKindex), AppRunner.message(dialog()));
        menu(R.id.addNewIdx);
        fill("Mine", indexUrl());
        menu(R.id.addNewIdx);
        fill("Gone", closedUrl());
        assertEquals("[K島索引, Mine, Gone]", Arrays.toString(items(navList())));
        // Selecting a dropdown entry loads that index; with the real-spinner property set, the
        // selection reports once.
        navList().setSelection(1);
        awaitIndex(l, "其他超連結:[]", "Local boards:[Board one]");
        ShadowToast.reset();
        navList().setSelection(2);
        awaitFailureToast();
        // Deletes the selected index, Gone.
        menu(R.id.deleteThisIdx);
        assertEquals("[K島索引, Mine]", Arrays.toString(items(navList())));
        // getTitles holds only added indexes, not the built-in first one.
        assertArrayEquals(new String[] {"Mine"}, BoardIndex.getTitles());
    }

    private String thread(int no, String page) {
        // A thread URL on b1; page is appended to the query, such as &page_num=all.
        return server.boardUrl("b1") + "pixmicat.php?res=" + no + page;
    }

    @Test
    public void h1h2_listAndOpenBookmarks() {
        // The stub's first post number on b1, so both bookmarks point at a thread that exists.
        int no = server.posts("b1").get(0).no;
        Bookmarks.addBookmark(thread(no, "&page_num=all"), "Hello", "Board one", 3);
        // (2 << 16) + 5 = 131077 packs two values; the test expects reply 5 on page 1, both in the
        // row and in the thread's arguments.
        Bookmarks.addBookmark(thread(no, ""), "Paged", "Board one", (2 << 16) + 5);
        menu(R.id.bookmark);
        ListView list = ((BookmarkFragment) pane(R.id.fragmentlayout)).getListView();
        // Rows show today's date, since the bookmarks were just added.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        int whole = rowOf(list, "(Board one)Hello\n" + day + " - 第3號回覆");
        int paged = rowOf(list, "(Board one)Paged\n" + day + " - 第1頁, 5號回覆");
        assertTrue(whole >= 0 && paged >= 0);
        // A whole-thread bookmark opens TopicFragment with jumpto set to the stored reply, 3.
        click(list, whole);
        Fragment t = pane(R.id.fragmentlayout);
        assertTrue(t instanceof TopicFragment);
        assertEquals(3, t.getArguments().getInt("jumpto"));
        AppRunner.await("the thread", () -> firstTitle(t).contains("Hello"));
        back();
        // Back rebuilds the bookmark pane, so its list is fetched again.
        list = ((BookmarkFragment) pane(R.id.fragmentlayout)).getListView();
        click(list, paged);
        // A paged bookmark opens ThreadFragment instead, which records page_num as its page
        // parameter.
        ThreadFragment p = (ThreadFragment) pane(R.id.fragmentlayout);
        assertEquals(thread(no, ""), p.getArguments().getString("url"));
        assertEquals(5, p.getArguments().getInt("replyNo"));
        assertEquals(1, p.getArguments().getInt("replyPage"));
        assertEquals("page_num", p.pageParam);
        // The page tabs appear once the thread is read; tab 1 is selected, and its Pages fragment
        // loads page_num=1.
        AppRunner.await("the page tabs", () -> entry.getSupportActionBar().getTabCount() > 1);
        assertEquals(1, entry.getSupportActionBar().getSelectedNavigationIndex());
        Fragment page = entry.getSupportFragmentManager().findFragmentByTag("Pages");
        assertEquals(thread(no, "&page_num=1"), page.getArguments().getString("url"));
    }

    @Test
    public void h3_deleteBookmarks() throws Exception {
        Bookmarks.addBookmark(thread(100, "&page_num=all"), "A", "b", 1);
        Bookmarks.addBookmark(thread(101, "&page_num=all"), "B", "b", 2);
        Bookmarks.addBookmark(thread(102, "&page_num=all"), "C", "b", 3);
        menu(R.id.bookmark);
        BookmarkFragment f = (BookmarkFragment) pane(R.id.fragmentlayout);
        String[] before = AppRunner.rows(f.getListView());
        // Row 0 pressed, rows 0 and 2 ticked: only the middle bookmark is left.
        deleteRows(f, f.getListView(), 0, 0, 2);
        assertArrayEquals(new String[] {before[1]}, AppRunner.rows(f.getListView()));
        assertEquals(1, Bookmarks.getLabels().length);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPane_bookmarksInSecondPane() {
        // sw600dp switches AppEntry to two panes, with bookmarks beside home from the start.
        assertTrue(AppEntry.twoPane);
        ListView empty = ((BookmarkFragment) pane(R.id.fragmentlayout2)).getListView();
        assertArrayEquals(new String[] {"你沒有記下任何書籤"}, AppRunner.rows(empty));
        Bookmarks.addBookmark(thread(100, "&page_num=all"), "Hello", "Board one", 1);
        menu(R.id.bookmark);
        // In two panes, the bookmark menu keeps home in the first pane and refreshes the second.
        assertNotNull(AppRunner.home(entry));
        ListView list = ((BookmarkFragment) pane(R.id.fragmentlayout2)).getListView();
        assertTrue(AppRunner.rows(list)[0].startsWith("(Board one)Hello"));
        openIndex(indexUrl());
        // The board index opens in the second pane as well.
        assertTrue(pane(R.id.fragmentlayout2) instanceof BoardListFragment);
    }
}
