/*
 * Robolectric tests that drive AppEntry against a BoardServer started in setUp: the topic list of
 * a board, the whole, paged and image-filtered thread views, and the branches behind them, 404
 * fallback to .htm and the offline cache. setUp seeds board b1 with thread No.100 (an image and a
 * two-line body holding a URL), reply No.101 quoting it and two pushes, starts the server and does
 * a first start; tearDown stops it. Helpers split into user actions (menu, choose, okDialog,
 * click, footer, tapLink), which idle the main looper afterwards, and readers (frag, pane, list,
 * loaded, status, titles, body), which find fragments by tag and wait for background loads. Each
 * test gets a fresh server, so post numbers start at 100 every time.
 */
package hk.zalnovan.komicareader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.board.ReplyFragment;
import hk.zalnovan.komicareader.board.ThreadFragment;
import hk.zalnovan.komicareader.board.TopicFragment;
import hk.zalnovan.komicareader.board.TopicListFragment;
import hk.zalnovan.komicareader.board.ViewMoreFragment;
import hk.zalnovan.komicareader.ui.ContentAdapter;

import java.awt.Color;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BoardServer;

/** Jobs D1-D8 (topic list) and E1-E10 (thread views), from AppEntry against the stub board. */
@RunWith(RobolectricTestRunner.class)
public class ThreadTest {
    /**
     * Started in setUp and stopped in tearDown for every test; failedFetch stops it early to force
     * a connection failure.
     */
    private BoardServer server;
    private ActivityController<AppEntry> app;
    private AppEntry entry;
    /**
     * b1 is the board's base URL; thread is the whole-thread URL of No.100, which tapping a board
     * row opens (d5 asserts it).
     */
    private String b1, thread;

    @Before
    public void setUp() throws Exception {
        server = new BoardServer(0);
        // addThread returns the new post number; it builds the ">>No.100" quote in the reply so
        // that e1 can tap it as a link.
        int no = server.addThread("b1", "Hello", "Anon", "First post\nsee http://example.com/x",
                BoardServer.sampleImage("png", 320, 240, Color.BLUE));
        server.addReply("b1", no, "", "B", ">>No." + no + "\nnice", null);
        server.addPush("b1", no, "X", "nice");
        server.addPush("b1", no, "Y", "+1");
        server.start();
        b1 = server.boardUrl("b1");
        thread = b1 + "pixmicat.php?res=100&page_num=all";
        app = AppRunner.firstStart();
        entry = app.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- acting as the user ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks by menu id, unlike StartupTest's tapMenu, which matches shown titles.
     */
    private void menu(int id) {
        shadowOf(entry).clickMenuItem(id);
        idle();
    }

    /** Taps item i of the list dialog shown last. */
    private static void choose(int i) {
        // The latest alert dialog's view is its item list; position i is clicked with i as the id
        // too.
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        items.performItemClick(null, i, i);
        idle();
    }

    private static AlertDialog okDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the newest alert and returns that dialog.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    /** Home menu add-external-board with a name and URL, then a tap on the new row. */
    private void addAndOpen(String name, String url) {
        AppRunner.addAndOpen(entry, name, url);
        idle();
    }

    private ListView openBoard() {
        addAndOpen("Stub", b1);
        // The board is added under the name "Stub", which is also the action-bar title and the
        // board name saved with bookmarks.
        return loaded("TopicList");
    }

    private ListView openHello() {
        // Tapping row 0's text opens the whole thread under the tag "Post".
        row(openBoard(), 0).findViewById(R.id.tv_content).performClick();
        idle();
        return loaded("Post");
    }

    private static void click(ListView l, int row, int id) {
        row(l, row).findViewById(id).performClick();
        idle();
    }

    private static void footer(ListView l, int id) {
        // The footer is the last adapter position, since the wrapping adapter counts footers; it
        // holds btn_left, btn_middle and btn_right.
        click(l, l.getAdapter().getCount() - 1, id);
    }

    /** Taps the first link in a row's text: the span, then the text view, as a touch does. */
    private static void tapLink(ListView l, int row) {
        // Waits because the text only becomes Spanned once the post is formatted; only the first
        // span is tapped, so row 0 hits its bare URL and row 1 hits its quote.
        TextView tv = row(l, row).findViewById(R.id.tv_content);
        AppRunner.await("the post text", () -> tv.getText() instanceof Spanned);
        Spanned text = (Spanned) tv.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tv);
        tv.performClick();
        idle();
    }

    // ---- what the user sees ----

    private Fragment frag(String tag) {
        return entry.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Fragment pane() {
        return entry.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout);
    }

    private static ListView list(Fragment f) {
        // Null while the fragment is missing or its view is not created yet, so await conditions
        // can poll without a NullPointerException.
        return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(android.R.id.list);
    }

    private static boolean parsed(ListView l) {
        // The list's adapter wraps another for its footer; only a wrapped ContentAdapter means
        // parsed rows, while status or error lines come in a different adapter.
        return l != null && ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter() instanceof ContentAdapter;
    }

    /** Waits for parsed rows, and again after a late page-dropdown reload. */
    private ListView loaded(String tag) {
        // Two passes: the first parsed list may be replaced by a reload started from the page
        // dropdown, so after idling it waits again; when no reload follows, the second pass ends
        // at once.
        for (int i = 0; i < 2; i++) {
            AppRunner.await(tag + " rows", () -> parsed(list(frag(tag))));
            idle();
        }
        return list(frag(tag));
    }

    /** Waits until the list shows status lines (not parsed rows) starting with first. */
    private String[] status(String tag, String first) {
        AppRunner.await(first, () -> {
            ListView l = list(frag(tag));
            // More than one row is needed so that the first status line is not the only item, and
            // parsed lists are excluded so a stale page cannot match.
            return l != null && !parsed(l) && l.getAdapter().getCount() > 1
                    && String.valueOf(l.getAdapter().getItem(0)).startsWith(first);
        });
        ListView l = list(frag(tag));
        // Footer rows are left out; in d8 an adapter of four with one footer gives the three
        // status lines.
        String[] rows = new String[l.getAdapter().getCount() - l.getFooterViewsCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = String.valueOf(l.getAdapter().getItem(i));
        return rows;
    }

    private static View row(ListView l, int i) {
        // Each call inflates a new row with no convert view, so a test that clicks inside a row
        // and then checks it must keep the same View, as d1 does.
        return l.getAdapter().getView(i, null, l);
    }

    private static String[] titles(ListView l) {
        // Count minus one skips the single footer, so the result holds the post or thread rows
        // only.
        String[] t = new String[l.getAdapter().getCount() - 1];
        for (int i = 0; i < t.length; i++) t[i] = text(row(l, i), R.id.tv_title);
        return t;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String body(ListView l, int i) {
        TextView tv = row(l, i).findViewById(R.id.tv_content);
        // The content becomes Spanned once formatted; reading earlier could return unformatted
        // text.
        AppRunner.await("the post text", () -> tv.getText() instanceof Spanned);
        return tv.getText().toString();
    }

    private String title() {
        return String.valueOf(entry.getSupportActionBar().getTitle());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int id) {
        return entry.getString(id);
    }

    private static int count(String sql, Object... args) {
        // Uses the app's shared database handle, opening it first; arguments are turned into
        // strings because rawQuery binds strings only.
        Database.database.ensureOpen();
        Cursor c = Database.database.db.rawQuery(sql, Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
        int n = c.getCount();
        c.close();
        return n;
    }

    private String replyText() {
        Fragment f = pane();
        // The current pane must be the reply form; returns what its content field holds.
        assertTrue(f instanceof ReplyFragment);
        return text(f.getView(), R.id.txt_content);
    }

    // ---- D: the topic list ----

    @Test
    public void d1BoardPageShowsThreadRows() {
        // Four more replies give thread 100 five in all, shown below as "[5R]".
        for (int i = 0; i < 4; i++) server.addReply("b1", 100, "", "R" + i, "reply " + i, null);
        ListView l = openBoard();
        assertEquals("Stub", title());
        assertEquals(10, entry.getSupportActionBar().getNavigationItemCount());
        // 2 replies omitted (span.warn_txt2) plus the 3 shown after the thread
        assertArrayEquals(new String[] { "[附圖][5R]Hello - No.100" }, titles(l));
        assertEquals("First post \nsee http://exam", body(l, 0)); // cut to 27 characters
        View row = row(l, 0);
        row.findViewById(R.id.iv_detail).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_date).getVisibility());
        assertTrue(text(row, R.id.tv_date), text(row, R.id.tv_date).matches("on \\d\\d/\\d\\d/\\d\\d\\(.\\)\\d\\d:\\d\\d by Anon\\(ID:\\w+\\)"));
        ImageView thumb = row.findViewById(R.id.iv_image);
        // The 320×240 picture is shown as a thumbnail whose bitmap is 125 pixels wide once loaded.
        AppRunner.await("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 125);
    }

    @Test
    public void d2PagingDropdownNextRefreshAndBack() {
        // Five new threads take numbers 102 to 106, so the newest, T4 at No.106, heads page 0 and
        // Hello moves to page 1.
        for (int i = 0; i < 5; i++) server.addThread("b1", "T" + i, "", "body " + i, null);
        ListView l = openBoard();
        assertEquals("[0R]T4 - No.106", titles(l)[0]);
        // Choosing dropdown item 1 loads page 1, where Hello is the only thread.
        entry.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        assertArrayEquals(new String[] { "[附圖][1R]Hello - No.100" }, titles(loaded("TopicList")));
        footer(loaded("TopicList"), R.id.btn_right);
        // Next from the last page fails to parse, and the second status line carries the board's
        // last-page message.
        String[] end = status("TopicList", str(R.string.err_parsing));
        assertTrue(end[1], end[1].contains("你已經到達此板的最後一頁"));
        for (int i = 5; i < 10; i++) server.addThread("b1", "T" + i, "", "body " + i, null);
        menu(R.id.menu_refresh);
        assertArrayEquals(new String[] { "[附圖][1R]Hello - No.100" }, titles(loaded("TopicList")));
        // the page that failed no longer blocks a new thread once a page loads
        menu(R.id.menu_newpost);
        assertTrue(pane() instanceof ReplyFragment);
        entry.getSupportFragmentManager().popBackStack();
        idle();
        // Left in the footer of the topic list goes back to the home board list.
        footer(loaded("TopicList"), R.id.btn_left);
        assertNotNull(AppRunner.home(entry));
    }

    @Test
    public void d3HiddenThreadStaysHiddenAfterReload() {
        ListView l = openBoard();
        click(l, 0, R.id.btn_show_hide_post);
        for (int pass = 0; pass < 2; pass++) {
            View row = row(l, 0);
            assertEquals("+", text(row, R.id.btn_show_hide_post));
            assertEquals(View.GONE, row.findViewById(R.id.rl_content).getVisibility());
            // The middle footer button reloads the page; both passes check that the row is still
            // collapsed with "+" after each reload.
            footer(l, R.id.btn_middle);
            l = loaded("TopicList");
        }
        // The hidden key is the board URL's hash shifted left 16 bits plus the post number
        // string's hash, in int arithmetic: "100".hashCode() is 49·961 + 48·31 + 48 = 48625.
        assertEquals(1, count("SELECT * FROM HiddenPost WHERE KEY=?", (b1.hashCode() << 16) + "100".hashCode()));
        click(l, 0, R.id.btn_show_hide_post);
        assertEquals("-", text(row(l, 0), R.id.btn_show_hide_post));
        assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.rl_content).getVisibility());
        // Showing the thread again deletes its row, leaving the table empty.
        assertEquals(0, count("SELECT * FROM HiddenPost"));
    }

    @Test
    public void d4RowMenuOpensTheThreadWholeOrPaged() {
        click(openBoard(), 0, R.id.iv_overflow);
        assertEquals(str(R.string.txt_selectAction), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Item 0 opens the whole thread with page_num=all; item 1 opens the paged view (a
        // ThreadFragment) with the bare res URL, whose pages load under the tag "Pages".
        choose(0);
        assertEquals(thread, frag("Post").getArguments().getString("url"));
        assertEquals(2, titles(loaded("Post")).length);
        entry.getSupportFragmentManager().popBackStack();
        idle();
        click(loaded("TopicList"), 0, R.id.iv_overflow);
        choose(1);
        assertTrue(frag("Post") instanceof ThreadFragment);
        assertEquals(b1 + "pixmicat.php?res=100", frag("Post").getArguments().getString("url"));
        AppRunner.await("the page tabs", () -> entry.getSupportActionBar().getTabCount() > 0);
        assertEquals(2, titles(loaded("Pages")).length);
    }

    @Test
    public void d5TapOpensTheWholeThread() {
        click(openBoard(), 0, R.id.tv_content);
        assertTrue(pane() instanceof TopicFragment);
        // The whole thread is a TopicFragment filling the main pane under the tag "Post", titled
        // with the thread's subject.
        assertSame(pane(), frag("Post"));
        assertEquals(thread, pane().getArguments().getString("url"));
        assertEquals("Hello", title());
        // Only the first post has an image; the reply's empty subject is shown as 無題.
        assertArrayEquals(new String[] { "[附圖]Hello - No.100", "無題 - No.101" }, titles(loaded("Post")));
    }

    @Test
    public void d6NewThreadOpensTheFormForTheBoard() {
        openBoard();
        menu(R.id.menu_newpost);
        assertTrue(pane() instanceof ReplyFragment);
        assertEquals(b1 + "pixmicat.php", pane().getArguments().getString("url"));
        // A new thread has no replyNo; the content field name comes from the board page, matching
        // entry 3 of the server's field names, and the form starts empty.
        assertNull(pane().getArguments().getString("replyNo"));
        assertEquals(BoardServer.fieldNames("b1")[3],
                ((hk.zalnovan.komicareader.board.FormFieldNames) pane().getArguments().getSerializable("field")).content);
        assertEquals("", replyText());
    }

    @Test
    public void d7AddThisBoardToHome() {
        openBoard();
        menu(R.id.menu_addtohp);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定要將之加入到首頁嗎?", shadowOf(d).getMessage());
        // The dialog's view is an EditText prefilled with the current board name; the edited name
        // is what the home list stores.
        EditText name = (EditText) shadowOf(d).getView();
        assertEquals("Stub", name.getText().toString());
        name.setText("My board");
        okDialog();
        assertEquals(str(R.string.inf_addboard), toast());
        footer(loaded("TopicList"), R.id.btn_left);
        String[] home = AppRunner.rows((ListView) entry.findViewById(R.id.elv_boardlist));
        assertTrue(Arrays.asList(home).contains("My board"));
        assertFalse(Arrays.asList(home).contains("Stub"));
    }

    @Test
    public void d8SubBoardListFromTheSiteList() throws Exception {
        // The site list, as the app cached it from an earlier download, names a hub of two boards.
        String hub = server.boardUrl("hub");
        // The sub-board div names a hub holding Sub A at b1 and Sub B at board b2; the keyword div
        // yields eight tokens with "page_num" at index 3.
        String list = "<div id=\"listblock\"><div id=\"latestVersion\"><span>1</span><div></div></div>"
                + "<div id=\"redirect\"></div><div id=\"subboard\"><span id=\"" + hub + "\" name=\"Hub\">"
                + "<span id=\"Sub A\">" + b1 + "</span><span id=\"Sub B\">" + server.boardUrl("b2") + "</span></span></div>"
                + "<div id=\"keyword\">" + "<span>k</span>".repeat(3) + "<span>page_num</span>"
                + "<span>k4.invalid</span><span>k5.invalid</span><span>k6.invalid</span><span>k</span></div>"
                + "<div id=\"indexUrl\"><span>http://127.0.0.1:1/index.html</span></div><div id=\"specialPhpFileName\"></div></div>";
        CacheManager.writeNewCache("http://list-source.example/p/blog-page.html", list.getBytes("UTF-8"), 0, null);
        // The activity is torn down and a new process simulated so the next start reads the cached
        // list, not the one already loaded.
        app.pause().stop().destroy();
        AppRunner.newProcess();
        entry = Robolectric.buildActivity(AppEntry.class).setup().get();
        AppRunner.await("the home board list", () -> AppRunner.home(entry) != null);
        addAndOpen("Hub", hub);
        assertArrayEquals(new String[] { str(R.string.inf_notboard), "Sub A", "Sub B" },
                status("TopicList", str(R.string.inf_notboard)));
        // Position 3 is the footer, which is not a board, so the status list stays as it was.
        list(frag("TopicList")).performItemClick(null, 3, -1); // the footer row is no board
        assertEquals(str(R.string.inf_notboard), list(frag("TopicList")).getAdapter().getItem(0));
        // Position 1 is Sub A: it opens b1's topic list, titles the bar with the sub-board name
        // and asks via toast to add it to the home page.
        list(frag("TopicList")).performItemClick(null, 1, 1);
        idle();
        assertArrayEquals(new String[] { "[附圖][1R]Hello - No.100" }, titles(loaded("TopicList")));
        assertEquals(str(R.string.inf_plzaddtohomepage), toast());
        assertEquals("Sub A", title());
    }

    // ---- E: the thread views ----

    @Test
    public void e1WholeThreadShowsPostsThumbsQuotesAndPushes() {
        ListView l = openHello();
        // The whole thread shows the full body, where the board page cut it to 27 characters.
        assertEquals("First post \nsee http://example.com/x", body(l, 0));
        View first = row(l, 0);
        // Two pushes show as "2推"; tapping it lists each as "• name: text".
        assertEquals("2推", text(first, R.id.tv_quickPushpost));
        first.findViewById(R.id.tv_quickPushpost).performClick();
        assertEquals("• X: nice \n• Y: +1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ImageView thumb = first.findViewById(R.id.iv_image);
        AppRunner.await("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 125);
        tapLink(l, 1); // >>No.100
        AlertDialog quote = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quote.isShowing());
        // Tapping the quote in row 1 opens a dialog titled with the quoted number and showing
        // No.100's text.
        assertEquals("留言#r100", shadowOf(quote).getTitle().toString());
        assertEquals(body(l, 0), shadowOf(quote).getMessage().toString());
        tapLink(l, 0); // the bare http link, linkified
        Intent view = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/x", view.getDataString());
    }

    @Test
    public void e2PagedThreadUsesActionBarTabs() {
        // Long is No.102, and its twelve replies take No.103 to No.114.
        int no = server.addThread("b1", "Long", "", "many", null);
        for (int i = 1; i <= 12; i++) server.addReply("b1", no, "", "R" + i, "reply " + i, null);
        click(openBoard(), 0, R.id.iv_overflow);
        choose(1);
        ActionBar bar = entry.getSupportActionBar();
        AppRunner.await("the page tabs", () -> bar.getTabCount() > 0);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        // page links 0 and 1 count as 2 pages, shown as one tab more
        assertEquals(3, bar.getTabCount());
        assertEquals("第1頁", bar.getTabAt(1).getText());
        // Page 0 shows 11 rows, the opening post plus replies No.103 to No.112; page 1 repeats the
        // opening post and adds No.113 and No.114.
        assertEquals(11, titles(loaded("Pages")).length);
        bar.selectTab(bar.getTabAt(1));
        idle();
        AppRunner.await("page 1", () -> frag("Pages").getArguments().getString("url").endsWith("&page_num=1"));
        assertArrayEquals(new String[] { "Long - No.102", "無題 - No.113", "無題 - No.114" }, titles(loaded("Pages")));
    }

    @Test
    public void e3RefreshReloadsTheThread() {
        openHello();
        server.addReply("b1", 100, "", "C", "fresh", null);
        menu(R.id.menu_refresh);
        ListView l = loaded("Post");
        // The refresh picks up the new reply as a third row.
        assertEquals(3, titles(l).length);
        assertEquals("fresh", body(l, 2));
    }

    @Test
    public void e4BookmarkStoresTheThread() {
        openHello();
        menu(R.id.menu_bm);
        assertEquals("書籤已放置，可於首頁的書籤管理中存取", toast());
        Database.database.ensureOpen();
        Cursor c = Database.database.db.rawQuery("SELECT * FROM Bookmark", null);
        assertTrue(c.moveToFirst());
        // The bookmark row holds the thread URL's hash as id, the board name, the subject, the URL
        // and 0, and is the only row.
        assertEquals(thread.hashCode(), c.getInt(0));
        assertEquals("Stub", c.getString(1));
        assertEquals("Hello", c.getString(2));
        assertEquals(thread, c.getString(3));
        assertEquals(0, c.getInt(4));
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void e5ReplyOpensTheFormWithTheThreadNumber() {
        openHello();
        menu(R.id.menu_reply);
        assertSame(pane(), frag("Reply"));
        assertEquals(thread, pane().getArguments().getString("url"));
        // The reply form gets the thread URL and the thread's number as replyNo; popping it
        // returns to the whole thread.
        assertEquals("100", pane().getArguments().getString("replyNo"));
        entry.getSupportFragmentManager().popBackStack();
        idle();
        assertTrue(pane() instanceof TopicFragment);
    }

    @Test
    public void e6ImagesOnlyFilter() {
        // Plain becomes No.102 and the newest thread, so Hello moves to row 1.
        server.addThread("b1", "Plain", "", "no pictures", null);
        row(openBoard(), 1).findViewById(R.id.tv_content).performClick();
        idle();
        ListView l = loaded("Post");
        menu(R.id.menu_imgOnly);
        // Only No.100 has an image, so the filtered list hides reply No.101.
        assertArrayEquals(new String[] { "[附圖]Hello - No.100" }, titles(l));
        // a refresh filters the new posts
        server.addReply("b1", 100, "Pic", "", "new", BoardServer.sampleImage("png", 32, 32, Color.RED));
        menu(R.id.menu_refresh);
        // The filter stays on across the refresh: new reply No.103 carries an image and is kept.
        assertArrayEquals(new String[] { "[附圖]Hello - No.100", "[附圖]Pic - No.103" }, titles(loaded("Post")));
        menu(R.id.menu_imgOnly);
        // Toggling the filter off shows all three posts: No.100, No.101 and No.103.
        assertEquals(3, titles(l).length);
        footer(l, R.id.btn_left);
        click(loaded("TopicList"), 0, R.id.tv_content);
        l = loaded("Post");
        menu(R.id.menu_imgOnly);
        // Plain has no image at all, so turning the filter on only shows a toast and leaves its
        // single row.
        assertEquals(str(R.string.info_no_filter_needed_noimg), toast());
        assertEquals(1, titles(l).length);
    }

    @Test
    public void e7JumpToTheBottom() {
        for (int i = 0; i < 20; i++) server.addReply("b1", 100, "", "R" + i, "reply " + i, null);
        ListView l = openHello();
        menu(R.id.menu_btm);
        // Twenty more replies make 22 posts; the bottom is position 21, the last post, since the
        // footer comes after it.
        assertEquals(21, l.getSelectedItemPosition());
    }

    @Test
    public void e8PostActionsShareQuoteAndCopy() {
        ListView l = openHello();
        String[] shared = new String[2];
        for (int item = 0; item < 2; item++) {
            // Overflow items on reply No.101: 0 shares the thread URL, 1 shares the post text, 2
            // quotes its number, 3 quotes its text line by line and 4 shows the text in an
            // editable copy dialog.
            click(l, 1, R.id.iv_overflow);
            choose(item);
            Intent chooser = shadowOf(entry).getNextStartedActivity();
            assertEquals("選擇分享工具", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
            shared[item] = send.getStringExtra(Intent.EXTRA_TEXT);
        }
        assertArrayEquals(new String[] { thread, ">>No.100 \nnice" }, shared);
        String[] quoted = new String[2];
        for (int item = 2; item < 4; item++) {
            click(l, 1, R.id.iv_overflow);
            choose(item);
            quoted[item - 2] = replyText();
            // Both quotes reply to the thread, so replyNo stays "100" rather than the quoted
            // post's number.
            assertEquals("100", pane().getArguments().getString("replyNo"));
            entry.getSupportFragmentManager().popBackStack();
            idle();
            l = loaded("Post");
        }
        assertArrayEquals(new String[] { ">No.101", ">>No.100 \n>nice" }, quoted);
        click(l, 1, R.id.iv_overflow);
        choose(4);
        EditText copy = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(">>No.100 \nnice", copy.getText().toString());
    }

    @Test
    public void e9TapOpensTheImageOrPushPane() {
        ListView l = openHello();
        String[][] opened = new String[2][];
        for (int i = 0; i < 2; i++) {
            // Row 0's image and row 1's text both open the view-more pane; the image row passes
            // the image URL and pushes, the text row passes neither.
            click(l, i, i == 0 ? R.id.iv_image : R.id.tv_content);
            assertTrue(pane() instanceof ViewMoreFragment);
            android.os.Bundle a = pane().getArguments();
            assertTrue(a.getBoolean("viewer.forum.komica.canPP"));
            assertEquals(thread, a.getString("viewer.forum.komica.referer"));
            opened[i] = new String[] { a.getString("viewer.forum.komica.imgUrl"),
                    a.getString("viewer.forum.komica.replyNo"), a.getString("viewer.forum.komica.pushPost") };
            entry.getSupportFragmentManager().popBackStack();
            idle();
            l = loaded("Post");
        }
        // Pushes are passed joined by a newline, a <br> and a newline, unlike the plain line break
        // in e1's dialog.
        assertArrayEquals(new String[] { b1 + "src/100.png", "100", "• X: nice\n<br>\n• Y: +1" }, opened[0]);
        assertArrayEquals(new String[] { null, "101", null }, opened[1]);
    }

    @Test
    public void e10BackReturnsToTheTopicList() {
        // Left in a thread's footer goes back to the board's topic list with the board title.
        footer(openHello(), R.id.btn_left);
        assertTrue(pane() instanceof TopicListFragment);
        assertEquals("[附圖][1R]Hello - No.100", titles(loaded("TopicList"))[0]);
        assertEquals("Stub", title());
    }

    // ---- the branches those jobs rest on ----

    @Test
    public void notFoundOnPageZeroSwitchesToTheHtmFormOnceAndRemembersIt() {
        // Board t1 gets six threads, No.100 to No.105, so Top heads page 0 and page 1 holds only
        // T0.
        for (int i = 0; i < 5; i++) server.addThread("t1", "T" + i, "", "body " + i, null);
        server.addThread("t1", "Top", "", "top", null);
        server.tableBoard("t1");
        // Where index.htm is missing too, the one retry ends in the connection error.
        addAndOpen("Gone", b1 + "gone/");
        String[] error = status("TopicList", str(R.string.err_connection));
        // Both the board page and index.htm answer 404 here, so the error names index.htm, showing
        // that exactly one retry was made.
        assertTrue(error[1], error[1].contains("FileNotFoundException: " + b1 + "gone/index.htm"));
        // Leaves the failed board through onKeyDown with a null event before the next board is
        // opened.
        entry.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        String t1 = server.boardUrl("t1");
        addAndOpen("Table", t1);
        ListView l = loaded("TopicList");
        assertEquals("[0R]Top - No.105", titles(l)[0]);
        // After the switch to .htm the board is stored in TableBoard under its URL's hash, so
        // later pages use that form.
        assertEquals(1, count("SELECT * FROM TableBoard WHERE KEY=?", t1.hashCode()));
        // Page 1 has no 404 fallback: it loads only because the board is remembered as .htm.
        footer(l, R.id.btn_right);
        l = loaded("TopicList");
        assertArrayEquals(new String[] { "[0R]T0 - No.100" }, titles(l));
        // The thread's pixmicat.php answers 404 too; the thread view retries index.php.
        click(l, 0, R.id.tv_content);
        assertArrayEquals(new String[] { "T0 - No.100" }, titles(loaded("Post")));
    }

    @Test
    public void failedFetchShowsTheCachedPageOfflineElseTheConnectionError() {
        ListView l = openBoard();
        server.stop();
        footer(l, R.id.btn_middle);
        // With the server stopped, the reload falls back to the cached copy of the page and says
        // so in a toast.
        AppRunner.await("the offline toast", () -> str(R.string.inf_offlinemode).equals(toast()));
        l = loaded("TopicList");
        assertArrayEquals(new String[] { "[附圖][1R]Hello - No.100" }, titles(l));
        footer(l, R.id.btn_right);
        // Page 1 was never loaded, so there is no cached copy and the connection error shows, with
        // ConnectException in its detail line.
        String[] error = status("TopicList", str(R.string.err_connection));
        assertTrue(error[1], error[1].contains("ConnectException"));
    }
}
