/*
 * Drives posting end to end against a local BoardServer: a new thread, a reply, an image
 * attachment, a push post, failed sends and a quote reply in two panes. Each test starts the
 * server with one thread that already has one push, launches the app through AppRunner.firstStart,
 * opens the board by its URL, and then acts only through the real menus, views and activity
 * results. Every helper reads from the fragment in the pane whose id is held in pane. After each
 * action the test polls with AppRunner.await, then checks both the screen and what the server
 * recorded.
 */
package hk.zalnovan.komicareader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.zalnovan.komicareader.board.ReplyFragment;
import hk.zalnovan.komicareader.board.TopicFragment;
import hk.zalnovan.komicareader.board.TopicListFragment;
import hk.zalnovan.komicareader.board.ViewMoreFragment;
import hk.zalnovan.komicareader.ui.ContentAdapter;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BoardServer;

/** Jobs F1-F3: new thread, reply, image attachment and push post, against the stub board. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    private BoardServer server;
    private AppEntry entry;
    /**
     * Number of the thread made in start. Titles in the lists end with "No." followed by this
     * number.
     */
    private int first;
    /**
     * The pane the helpers look in. The two-pane test switches it to the second layout, which
     * redirects every lookup.
     */
    private int pane = R.id.fragmentlayout;

    @Before
    public void start() throws Exception {
        // The thread and its push are added before start, so the board has content on first load.
        // Tests that count pushes expect this push plus their own.
        server = new BoardServer(0);
        first = server.addThread("b1", "Hello", "Anon", "First post", null);
        server.addPush("b1", first, "X", "nice");
        server.start();
        entry = AppRunner.firstStart().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Fragment main() {
        return entry.getSupportFragmentManager().findFragmentById(pane);
    }

    /** Builds the options menu as the action bar does and picks the item, which must be shown. */
    private void menu(int id) {
        // A fresh MenuBuilder with both create and prepare called gives the menu the current
        // screen would show. A hidden item then fails the visibility assertion instead of being
        // selected anyway.
        Menu m = new MenuBuilder(entry);
        entry.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        entry.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        MenuItem item = m.findItem(id);
        assertTrue(item != null && item.isVisible());
        entry.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private View view(int id) {
        return main().getView().findViewById(id);
    }

    private void fill(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The row titles of the main pane's post list once it shows posts whose first title ends so. */
    private List<String> loaded(Class<?> type, String firstEnd) {
        // One-slot holder that lets the lambda hand the titles out. It is refilled on every poll.
        String[][] t = new String[1][];
        AppRunner.await(type.getSimpleName() + " ending " + firstEnd, () -> {
            // Waits for the fragment type, its view and a ContentAdapter before reading any rows,
            // since a pane can be mid-swap or still loading.
            if (!type.isInstance(main()) || main().getView() == null) return false;
            ListFragment f = (ListFragment) main();
            if (!(f.getListAdapter() instanceof ContentAdapter)) return false;
            t[0] = new String[f.getListAdapter().getCount()];
            for (int i = 0; i < t[0].length; i++)
                t[0][i] = ((TextView) row(i).findViewById(R.id.tv_title)).getText().toString();
            // An empty list fails the check. The first-title test tells a fresh load from a stale
            // one: after a refresh, for example, the topic list's first row must end with the new
            // thread's number.
            return t[0].length > 0 && t[0][0].endsWith(firstEnd);
        });
        return Arrays.asList(t[0]);
    }

    private View row(int i) {
        ListFragment f = (ListFragment) main();
        // Builds a new row view on each call with no recycled view. The row therefore reflects the
        // adapter's current data, and clicks go to that new view.
        return f.getListAdapter().getView(i, null, f.getListView());
    }

    /** Home → add-external-board with the stub's URL → tap it: its topic list. */
    private void openBoard() {
        // The topic list counts as open once its first row is the thread from start, titled "Hello
        // - No." plus its number.
        AppRunner.addAndOpen(entry, "Stub", server.boardUrl("b1"));
        loaded(TopicListFragment.class, "Hello - No." + first);
    }

    private void tapPost(int i) {
        row(i).findViewById(R.id.tv_content).performClick();
    }

    private BoardServer.Post last() {
        // Returns the posts in the order the server stored them, so the last one is the newest.
        // Fails if the board holds none.
        List<BoardServer.Post> p = server.posts("b1");
        return p.get(p.size() - 1);
    }

    private void send(Class<?> back) {
        menu(R.id.menu_send);
        // The form counts as closed once the pane shows the fragment it returns to. The sent toast
        // must then be the latest one.
        AppRunner.await("the form closed", () -> back.isInstance(main()));
        assertEquals(entry.getString(R.string.inf_postsent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newThreadFromTheTopicList() {
        openBoard();
        menu(R.id.menu_newpost);
        AppRunner.await("the form", () -> main() instanceof ReplyFragment && main().getView() != null);
        fill(R.id.txt_name, "Poster");
        fill(R.id.txt_title, "New topic");
        fill(R.id.txt_content, "Body text");
        send(TopicListFragment.class);
        BoardServer.Post p = last();
        // One string comparison shows all four fields in a failure message. isThread true marks a
        // new thread rather than a reply.
        assertEquals("New topic/Poster/Body text/true", p.title + "/" + p.name + "/" + p.body + "/" + p.isThread());
        menu(R.id.menu_refresh);
        // The refresh must put the new thread first in the topic list.
        loaded(TopicListFragment.class, "New topic - No." + p.no);
    }

    private void openReplyForm() {
        openBoard();
        tapPost(0);
        // Tapping the first topic opens the thread, whose first row ends with the thread number.
        loaded(TopicFragment.class, "No." + first);
        menu(R.id.menu_reply);
        AppRunner.await("the form", () -> main() instanceof ReplyFragment && main().getView() != null);
    }

    @Test
    public void replyToAThread() {
        openReplyForm();
        fill(R.id.txt_title, "Re");
        fill(R.id.txt_content, "my reply");
        send(TopicFragment.class);
        BoardServer.Post p = last();
        // The reply must be tied to the thread from start through threadNo.
        assertEquals(first + "/Re/my reply", p.threadNo + "/" + p.title + "/" + p.body);
        menu(R.id.menu_refresh);
        List<String> rows = loaded(TopicFragment.class, "No." + first);
        // Two rows are expected: the opening post and the reply, with the reply titled Re and
        // carrying its own number.
        assertTrue(rows.toString(), rows.size() == 2 && rows.get(1).endsWith("Re - No." + p.no));
    }

    /** The attach button starts the picker for 1004; the picked file:// image is answered back. */
    private void attach(File img) {
        view(R.id.btn_add).performClick();
        // The picker intent must ask for any image type. The result is fed back as if the user had
        // picked the temp file, and the label then shows that file's URI.
        Intent pick = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        shadowOf(entry).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        AppRunner.await("the label", () -> text(R.id.tv_attimg).equals(Uri.fromFile(img).toString()));
    }

    @Test
    public void attachAnImageThenRemoveAndAttachAgain() throws Exception {
        openReplyForm();
        byte[] png = BoardServer.sampleImage("png", 64, 48, Color.RED);
        File img = File.createTempFile("pick", ".png");
        Files.write(img.toPath(), png);
        img.deleteOnExit();
        attach(img);
        // With an image attached, the same button removes it. The label goes back to the no-image
        // text and no picker is started.
        view(R.id.btn_add).performClick();
        assertEquals(entry.getString(R.string.inf_noimg), text(R.id.tv_attimg));
        assertNull(shadowOf(entry).getNextStartedActivityForResult());
        attach(img);
        fill(R.id.txt_content, "with image");
        send(TopicFragment.class);
        BoardServer.Post p = last();
        // The sent post carries the body and the png extension. The server then serves exactly the
        // picked bytes under src/, named by the post number.
        assertEquals("with image png", p.body + " " + p.ext);
        try (InputStream in = new URL(server.boardUrl("b1") + "src/" + p.no + ".png").openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    /** From the loaded thread: tap its first post → the view-more pane's push pane → open its form. */
    private void openPushForm() {
        tapPost(0);
        // The view-more pane must show the existing push and the add link. Clicking the link shows
        // the push form and hides the link.
        AppRunner.await("the push pane", () -> main() instanceof ViewMoreFragment && main().getView() != null
                && view(R.id.addpp_link) != null);
        assertTrue(text(R.id.txt_pushpost), text(R.id.txt_pushpost).contains("X: nice"));
        view(R.id.addpp_link).performClick();
        assertEquals(View.VISIBLE, view(R.id.layout_pp).getVisibility());
        assertEquals(View.GONE, view(R.id.addpp_link).getVisibility());
    }

    @Test
    public void pushPostWithItsCounter() {
        openBoard();
        tapPost(0);
        loaded(TopicFragment.class, "No." + first);
        openPushForm();
        ShadowToast.reset();
        // Submitting with empty content only shows the content-needed toast.
        view(R.id.btn_submit).performClick();
        assertEquals(entry.getString(R.string.inf_contentplz), ShadowToast.getTextOfLatestToast());
        // a name and text with '&' and non-ASCII letters reach the board as typed
        fill(R.id.et_name, "阿明");
        fill(R.id.et_content, "you & me");
        assertEquals("還可輸入42字", text(R.id.txt_leftWord));
        view(R.id.btn_submit).performClick();
        // Index 0 is the thread from start, which already holds one push. A count of two means the
        // new push arrived, and it sits at index 1.
        AppRunner.await("the push", () -> server.posts("b1").get(0).pushes.size() == 2);
        BoardServer.Push push = server.posts("b1").get(0).pushes.get(1);
        assertEquals("阿明/you & me", push.name + "/" + push.text);
        // The cleared content field marks the send as finished on the app side.
        AppRunner.await("sent", () -> text(R.id.et_content).isEmpty());
        assertEquals(entry.getString(R.string.inf_postsent), ShadowToast.getTextOfLatestToast());
        entry.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        loaded(TopicFragment.class, "No." + first);
        menu(R.id.menu_refresh);
        // After going back and refreshing, the first row's push counter must count both pushes.
        // Clicking the counter opens a dialog that lists them.
        AppRunner.await("2 pushes", () -> ((ListFragment) main()).getListAdapter() instanceof ContentAdapter
                && ((TextView) row(0).findViewById(R.id.tv_quickPushpost)).getText().toString().equals("2推"));
        row(0).findViewById(R.id.tv_quickPushpost).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("阿明: you & me"));
    }

    @Test
    public void sendsToAServerThatDoesNotAnswerKeepTheForms() {
        openReplyForm();
        fill(R.id.txt_content, "lost reply");
        // Stopping the server makes both sends fail while their forms stay open.
        server.stop();
        ShadowToast.reset();
        menu(R.id.menu_send);
        // The toast count was reset, so it separates the reply failure (one toast) from the push
        // failure (two toasts).
        AppRunner.await("a toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(entry.getString(R.string.err_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(main() instanceof ReplyFragment);
        assertEquals("lost reply", text(R.id.txt_content));
        // No dialog may be left showing after the failure.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        entry.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        loaded(TopicFragment.class, "No." + first);
        openPushForm();
        fill(R.id.et_content, "lost push");
        view(R.id.btn_submit).performClick();
        AppRunner.await("the failure toast", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(entry.getString(R.string.inf_sendpostfail), ShadowToast.getTextOfLatestToast());
        assertEquals("lost push", text(R.id.et_content));
        // Only the thread from start is on the server, so neither the reply nor the push arrived.
        assertEquals(1, server.posts("b1").size());
    }

    /** Two panes: the row menu's "quote number" opens the form in the second pane; a sent form leaves it. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void quoteReplyInTheSecondPane() {
        openBoard();
        tapPost(0);
        // On a sw600dp screen the thread opens in the second pane, so from here on the helpers
        // read that pane.
        pane = R.id.fragmentlayout2;
        loaded(TopicFragment.class, "No." + first);
        row(0).findViewById(R.id.iv_overflow).performClick();
        ListView actions = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Position 2 in the row's action dialog is the quote entry. It opens the form with ">No."
        // and the post number already in the content.
        actions.performItemClick(null, 2, 2);
        AppRunner.await("the form", () -> main() instanceof ReplyFragment && main().getView() != null);
        assertEquals(">No." + first, text(R.id.txt_content));
        menu(R.id.menu_send);
        // Sending removes the fragment tagged Reply, while the first pane still holds the topic
        // list.
        AppRunner.await("the form removed", () -> entry.getSupportFragmentManager().findFragmentByTag("Reply") == null);
        assertEquals(">No." + first, last().body);
        assertTrue(entry.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout) instanceof TopicListFragment);
    }
}
