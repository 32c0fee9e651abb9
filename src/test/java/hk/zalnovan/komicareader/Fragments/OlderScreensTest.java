/*
 * Robolectric tests for the older screens: FragViewPost, FragTopicList, ContentList, FragAllBoard
 * and FragNewPost. Each is hosted in a bare ActionBarActivity with the entry layout and run
 * against a local BoardServer stub. setUp starts the stub with one thread and a text-only reply.
 * It then prepares preferences, the database, cache folders and the packaged site list in the
 * order the screens read them, and reserves a port with no server behind it. Each test shows a
 * fragment, drives it through menus, messages or touches, and waits with AppRunner.await for
 * results from worker threads.
 */
package hk.zalnovan.komicareader.Fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.AppRunner;
import hk.zalnovan.komicareader.DBManager;
import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.Downloaders.SpecialBoard;
import hk.zalnovan.komicareader.Parsers.DataTopicList;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.ContentList;
import hk.zalnovan.komicareader.update.DataDirs;

import java.awt.Color;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.BoardServer;

/** The older version's screens, driven directly in an action-bar activity against the stub board. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    private BoardServer server;
    private ActionBarActivity host;
    /**
     * down is built from a port that was bound and released at once, so connections to it fail.
     */
    private String b1, down; // down: a board whose server does not answer
    /**
     * The drawable a failed thumbnail gets. The thumbnail test uses it to stop waiting after a
     * failure.
     */
    private static final int ALERT = android.R.drawable.ic_dialog_alert;
    /**
     * A 32 by 24 blue PNG serves as the image on the first post and on later replies.
     */
    private byte[] png = BoardServer.sampleImage("png", 32, 24, Color.BLUE);

    @Before
    public void setUp() throws Exception {
        server = new BoardServer(0);
        // The thread number returned here is used for the reply, which has no image.
        int no = server.addThread("b1", "Hello", "Anon", "First post", png);
        server.addReply("b1", no, "", "B", "text only", null);
        server.start();
        b1 = server.boardUrl("b1");
        host = Robolectric.buildActivity(ActionBarActivity.class).setup().get();
        host.setContentView(R.layout.entrylayout);
        // The tests use one pane, so fragments go into the single container.
        AppEntry.twoPane = false;
        Setting.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(host));
        // Every bit from 0x01 to 0x80 is set, the same kind of bit mask HomeFragment tests
        // against, so hint dialogs are not expected to interrupt the tests.
        Setting.writeHintStatus(0xff);
        DBManager.init(host);
        DataDirs.dataDir = host.getCacheDir();
        DataDirs.createDirs();
        CacheManager.init(host);
        // Clearing indexUrl first lets the await below tell when init has filled it.
        SpecialBoard.indexUrl = null;
        SpecialBoard.init(host, new Msger(null)); // reads the packaged site list
        AppRunner.await("the site list", () -> SpecialBoard.indexUrl != null);
        ServerSocket free = new ServerSocket(0);
        // The port is closed before use, so requests to down get a refused connection.
        down = "http://127.0.0.1:" + free.getLocalPort() + "/b2/";
        free.close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment show(Fragment f) {
        host.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentlayout, f).commit();
        // Idling runs the commit and the fragment's view creation before the caller looks at the
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    private ListAdapter rows(Fragment f) {
        return ((ListFragment) f).getListAdapter();
    }

    @Test
    public void imageOnlyFilterShowsTheRefreshedThread() {
        Bundle args = new Bundle();
        args.putString("url", b1 + "pixmicat.php?res=100&page_num=all");
        Fragment post = show(FragViewPost.newInstance(args));
        // The adapter becomes a ContentList once the thread has loaded.
        AppRunner.await("the thread", () -> rows(post) instanceof ContentList);
        shadowOf(host).clickMenuItem(R.id.menu_imgOnly);
        // Only the first post has an image, so the image-only filter leaves one row.
        assertEquals(1, rows(post).getCount());
        server.addReply("b1", 100, "", "D", "with image", png);
        shadowOf(host).clickMenuItem(R.id.menu_refresh);
        AppRunner.await("the new thread", () -> rows(post) instanceof ContentList);
        // After refresh, the new reply with an image makes two rows while the filter stays on.
        assertEquals(2, rows(post).getCount());
    }

    /** One thread of a topic list, as a parser gives it. */
    private static DataTopicList topic(String boardUrl, String thumb, int boardType) {
        DataTopicList page = new DataTopicList();
        page.url = boardUrl;
        page.title = new String[] {"Hello"};
        page.threadid = new String[] {"100"};
        page.originText = new String[] {"First post"};
        page.thumbUrl = new String[] {thumb};
        page.date = new String[] {"16/01/01"};
        page.author = new String[] {"Anon"};
        page.boardtype = boardType;
        return page;
    }

    private static String first(Fragment f) {
        return String.valueOf(((ListFragment) f).getListAdapter().getItem(0));
    }

    @Test
    public void refreshOfATypeTwoBoardDownloadsAgain() {
        Bundle args = new Bundle();
        args.putString("url", down);
        args.putString("title", "Two");
        FragTopicList list = (FragTopicList) show(FragTopicList.newInstance(args));
        String failed = host.getString(R.string.err_connection);
        AppRunner.await("the failed load", () -> first(list).equals(failed));
        // Message 3 gives the list a parsed page of the 2cat board type, as if a load had
        // succeeded. The refresh that follows has to fetch again, and fails again against down.
        list.doMsg(3, topic(down, null, DataTopicList.BOARD_TYPE_2CAT));
        shadowOf(host).clickMenuItem(R.id.menu_refresh);
        AppRunner.await("the reload to end", () -> first(list).equals(failed));
    }

    @Test
    public void secureThumbnailIsFetchedAtItsOwnAddress() {
        String thumb = "https://img.example/thumb/100s.png";
        // The thumbnail is already in the image cache, so loading it needs no network.
        CacheManager.writeImgCache(thumb, png);
        DataTopicList page = topic(down, thumb, DataTopicList.BOARD_TYPE_DIV);
        ImageView image = new ContentList(host, page).getView(0, null, null).findViewById(R.id.iv_image);
        AppRunner.await("the thumbnail", () -> page.thumb[0] != null
                || image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == ALERT);
        assertNotNull(page.thumb[0]);
    }

    @Test
    public void longPressAddsAnIndexBoardWithoutOpeningIt() {
        SpecialBoard.indexUrl = new String[] {down + "index.html"};
        FragAllBoard index = (FragAllBoard) show(FragAllBoard.newInstance());
        // Message 3 carries group names, board names per group and board URLs per group. Here that
        // is one group holding the stub board b1.
        index.doMsg(3, new Object[] {new String[] {"Group"}, new String[][] {{"Stub"}}, new String[][] {{b1}}});
        ExpandableListView boards = index.getView().findViewById(R.id.elv);
        boards.expandGroup(0);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(100));
        // Child 0 is the group header, so child 1 is the first board row.
        View row = boards.getChildAt(1);
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        boards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting past the long-press timeout before ACTION_UP turns the touch into a long press,
        // not a tap.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        boards.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        looper.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The long press must show a dialog and leave no topic list open.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("TopicList"));
    }

    @Test
    public void replyThatFailsIsNotReportedAsSent() {
        // The reply goes to down, so sending fails with a connection error.
        show(FragNewPost.newInstance(down + "pixmicat.php?res=100", "100", null));
        ((EditText) host.findViewById(R.id.txt_content)).setText("hi");
        shadowOf(host).clickMenuItem(R.id.menu_send);
        AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
        AppRunner.await("the answer", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(host.getString(R.string.err_connection), ShadowToast.getTextOfLatestToast());
        // The sending dialog must be dismissed once the error toast appears.
        assertFalse(sending.isShowing());
    }
}
