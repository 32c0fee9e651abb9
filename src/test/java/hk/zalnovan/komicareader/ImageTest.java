/*
 * Exercises the view-more pane that opens from a thread post, and its image viewer, by starting
 * the app, adding the stub board, opening its thread and tapping posts. setUp serves a thread
 * whose opening post has a PNG and a push post, plus a reply with neither, so posts 0 and 1 give
 * the image case and the push-only case. Tests add further replies as posts 2 and 3. Helpers wait
 * on the main fragment, its child panes tagged viewImg and viewPush, and the PageView's download,
 * since downloads finish off the main thread. A GIF shadow supplies Movie sizes that Robolectric
 * does not decode itself.
 */
package hk.zalnovan.komicareader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.board.SwipeImageFragment;
import hk.zalnovan.komicareader.board.TopicFragment;
import hk.zalnovan.komicareader.board.TopicListFragment;
import hk.zalnovan.komicareader.board.ViewMoreFragment;
import hk.zalnovan.komicareader.ui.ContentAdapter;
import hk.zalnovan.komicareader.ui.PageView;
import hk.zalnovan.komicareader.update.DataDirs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.BoardServer;

/** The view-more pane and the image viewer (jobs G1 to G7), reached from a thread as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageTest.GifMovie.class)
public class ImageTest {
    /**
     * A 320 × 240 blue PNG made by the stub; saved, shared and cached bytes are compared with it.
     */
    private static final byte[] PNG = BoardServer.sampleImage("png", 320, 240, Color.BLUE);
    private final BoardServer server = new BoardServer(0);
    /**
     * Kept so tearDown can stop and destroy the activity; a test that reopens the app destroys the
     * old one first.
     */
    private ActivityController<AppEntry> app;
    private AppEntry entry;
    /**
     * The post number the stub gave the thread; image URLs are built as src/<thread>.png.
     */
    private int thread;

    /** Robolectric decodes no GIF into a Movie; this one takes the GIF's size, as the real decoder does. */
    @Implements(Movie.class)
    public static class GifMovie {
        /**
         * Set for each Movie by decodeByteArray through its shadow, and returned by width() and
         * height().
         */
        int width, height;

        @Implementation
        protected static Movie decodeByteArray(byte[] data, int offset, int length) throws Exception {
            // Bytes ImageIO can't read give null, so undecodable data yields no Movie.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data, offset, length));
            if (img == null) return null;
            // A Movie is built through its hidden constructor, then the GIF's size is stored on
            // that Movie's shadow.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            GifMovie shadow = Shadow.extract(movie);
            shadow.width = img.getWidth();
            shadow.height = img.getHeight();
            return movie;
        }

        @Implementation
        protected int width() {
            return width;
        }

        @Implementation
        protected int height() {
            return height;
        }
    }

    @Before
    public void setUp() {
        server.start();
        // post 0: the thread with an image and a push post; post 1: a reply with neither
        thread = server.addThread("b1", "Pic", "A", "body", PNG);
        server.addPush("b1", thread, "X", "nice");
        server.addReply("b1", thread, "", "B", "no image", null);
    }

    @After
    public void tearDown() {
        // app is still null if a test failed before openBoard.
        if (app != null) app.pause().stop().destroy();
        server.stop();
    }

    private Fragment main() {
        // The main-pane fragment, which each step of navigation replaces.
        return entry.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout);
    }

    /** Waits for a list screen of that type to show its posts. */
    private ListView list(Class<?> type) {
        // The type alone is not enough; the posts are in once the adapter is a ContentAdapter.
        AppRunner.await(type.getSimpleName(), () -> type.isInstance(main())
                && ((ListFragment) main()).getListAdapter() instanceof ContentAdapter);
        return ((ListFragment) main()).getListView();
    }

    /** First start, then the home menu's add-external-board with the stub board, and a tap on it. */
    private ListView openBoard() throws Exception {
        app = AppRunner.firstStart();
        entry = app.get();
        AppRunner.addAndOpen(entry, "Stub", server.boardUrl("b1"));
        return list(TopicListFragment.class);
    }

    private ListView openThread() throws Exception {
        // Tapping the first topic's text opens its thread.
        openBoard().getChildAt(0).findViewById(R.id.tv_content).performClick();
        return list(TopicFragment.class);
    }

    /** The list's row at that position, scrolled into view. */
    private static View row(ListView list, int pos) {
        list.setSelection(pos);
        // The row may not be a child right after setSelection, so this waits until it is; the
        // child index is pos minus the first visible position.
        AppRunner.await("row " + pos, () -> list.getChildAt(pos - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Taps the post's text in the thread and waits for the view-more pane. */
    private ViewMoreFragment tapPost(int post) {
        row(list(TopicFragment.class), post).findViewById(R.id.tv_content).performClick();
        // Its view is awaited as well, since tests read views from it at once.
        AppRunner.await("the view-more pane", () -> main() instanceof ViewMoreFragment && main().getView() != null);
        return (ViewMoreFragment) main();
    }

    private ViewMoreFragment open(int post) throws Exception {
        openThread();
        return tapPost(post);
    }

    private void back() {
        // The looper is not drained here; callers wait for the next screen instead.
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    private static boolean shown(Fragment vm, String tag) {
        // Needs the child fragment with this tag to exist and have a view.
        return vm.getChildFragmentManager().findFragmentByTag(tag).getView().getVisibility() == View.VISIBLE;
    }

    /** Waits until the image pane alone, or the push pane alone, is shown. */
    private static void showing(Fragment vm, boolean image) {
        AppRunner.await(image ? "the image pane" : "the push pane",
                () -> shown(vm, "viewImg") == image && shown(vm, "viewPush") != image);
    }

    /** The image pane's PageView once its download has been shown and cached. */
    private static PageView image(Fragment vm) {
        PageView page = ((SwipeImageFragment) vm.getChildFragmentManager().findFragmentByTag("viewImg")).getImageView();
        // The PageView first holds a ProgressBar. Once something else is its first child and the
        // URL has a cached file, the download has been both shown and stored.
        AppRunner.await("the image", () -> !(page.getChildAt(0) instanceof ProgressBar)
                && CacheManager.getCachedPath(page.getUrl()) != null);
        return page;
    }

    /** What the view draws, as Robolectric's canvas records it. */
    private static String drawn(View v) {
        // The bitmap is sized to the view; the recorded description lists each draw, such as a
        // bitmap's size, position and scale.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    /** Picks an item of the latest list dialog (share or search). */
    private static void pick(int item) {
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Clicks the dialog's list directly, with no row view and id 0.
        items.performItemClick(null, item, 0);
    }

    private Intent sent() {
        // Sharing starts a chooser; its title is checked and the intent it wraps is returned.
        Intent chooser = shadowOf(entry).getNextStartedActivity();
        assertEquals("選擇分享工具", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void viewMorePaneOpensFromAPost() throws Exception {
        ViewMoreFragment vm = open(0);
        // Only the first opening shows the view-more hint dialog.
        assertEquals(entry.getString(R.string.inf_hint_viewmore), AppRunner.message(ShadowAlertDialog.getLatestAlertDialog()));
        showing(vm, true);
        assertEquals(server.boardUrl("b1") + "src/" + thread + ".png", image(vm).getUrl());
        // Kept to show that no new dialog appears on the next opening.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        back();
        // a post without an image opens on its push posts, and the hint is not shown again
        vm = tapPost(1);
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
        showing(vm, false);
        assertEquals("無推文", ((TextView) vm.getView().findViewById(R.id.txt_pushpost)).getText().toString());
        // A post without an image gets no bar.
        assertEquals(View.GONE, vm.getView().findViewById(R.id.menubar).getVisibility());
    }

    @Test
    public void barButtonsOrMenuSwitchBetweenImageAndPushPosts() throws Exception {
        ViewMoreFragment vm = open(0);
        showing(vm, true);
        // The bar's push button switches to the push pane.
        vm.getView().findViewById(R.id.viewMorePush).performClick();
        showing(vm, false);
        assertTrue(((TextView) vm.getView().findViewById(R.id.txt_pushpost)).getText().toString().contains("X: nice"));
        vm.getView().findViewById(R.id.viewMoreImg).performClick();
        showing(vm, true);
        // with the bar turned off in the settings, the menu switches instead
        app.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putBoolean("viewMoreBarPos", false).commit();
        vm = open(0);
        assertEquals(View.GONE, vm.getView().findViewById(R.id.menubar).getVisibility());
        showing(vm, true);
        // With no bar, the menu items switch the panes.
        shadowOf(entry).clickMenuItem(R.id.menu_viewPush);
        showing(vm, false);
        shadowOf(entry).clickMenuItem(R.id.menu_viewImg);
        showing(vm, true);
    }

    @Test
    public void imageIsDecodedAndAGifAddressIsAnimated() throws Exception {
        // A GIF reply, post 2, decoded through the GifMovie shadow.
        server.addReply("b1", thread, "", "G", "gif", BoardServer.sampleImage("gif", 200, 100, Color.RED));
        PageView page = image(open(0));
        // The PNG is drawn into the 320 × 353 view as one bitmap made from its bytes.
        assertEquals("Bitmap (320 x 353)\nBitmap for " + PNG.length + " bytes", drawn(page));
        back();
        // a GIF is drawn frame by frame through a 200x100 buffer on black, not as a decoded bitmap
        page = image(tapPost(2));
        assertTrue(page.getUrl().endsWith(".gif"));
        assertEquals("Bitmap (320 x 353)draw color " + 0xff000000 + "\nBitmap (200 x 100)", drawn(page));
    }

    @Test
    public void theImageFitsTheScreenAndPinchTapsAndDragsMoveIt() throws Exception {
        server.addReply("b1", thread, "", "L", "large", BoardServer.sampleImage("png", 640, 480, Color.BLUE));
        openThread();
        PageView page = image(tapPost(2));
        // 640 px wide on the 320 px screen: drawn at half size
        assertTrue(drawn(page).endsWith(" scaled by (0.5,0.5)"));
        // two taps zoom by 1.5 once the taps stop, three taps zoom back out
        for (int i = 0; i < 2; i++) page.onTouchEvent(touch(MotionEvent.ACTION_UP, 10));
        AppRunner.await("zoom in", () -> drawn(page).endsWith(" scaled by (0.75,0.75)"));
        for (int i = 0; i < 3; i++) page.onTouchEvent(touch(MotionEvent.ACTION_UP, 10));
        AppRunner.await("zoom out", () -> drawn(page).endsWith(" scaled by (0.5,0.5)"));
        // spreading two fingers from 200 to 300 px zooms by 1.5
        pinch(page, 200, 300);
        // 0.5 × 1.5 = 0.75.
        assertTrue(drawn(page).endsWith(" scaled by (0.75,0.75)"));
        // a drag pans, up to the image's edge: (640 x 0.75 - 320) / 0.75 = 213
        page.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
        // Moving from x 200 to 100 drags 100 px left, so the image is drawn at x -100.
        page.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100));
        assertTrue(drawn(page).endsWith(" at (-100,0) scaled by (0.75,0.75)"));
        // A further 1100 px drag would pass the edge, so the pan stops there.
        page.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -1000));
        assertTrue(drawn(page).endsWith(" at (-213,0) scaled by (0.75,0.75)"));
        // pinching hard stops at a tenth
        pinch(page, 4000, 200);
        // 4000 to 200 is a factor of 0.05, and 0.75 × 0.05 = 0.0375 is raised to the floor.
        assertTrue(drawn(page).endsWith(" scaled by (0.1,0.1)"));
    }

    private static void pinch(PageView page, float from, float to) {
        // The second pointer goes down at x = from, with the first at x 0, so the finger distance
        // is from.
        page.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, from));
        // The two moves change the distance from from + 50 to (from + 50) × to / from, a ratio of
        // to / from; for 200 → 300 that is 250 → 375, or 1.5.
        page.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, from + 50));
        page.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, (from + 50) * to / from));
        page.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, to));
    }

    private static MotionEvent touch(int action, float... xs) {
        // One pointer per x, with ids 0, 1, …, all at y 100; the caller sets the pointer index in
        // the action.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void imagesThatCannotBeShownGiveTheErrorTextWhoseTapOpensTheCachedFile() throws Exception {
        // Robolectric now refuses bytes that are not an image instead of decoding them.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        byte[] junk = "not an image".getBytes();
        server.addReply("b1", thread, "", "J", "junk", junk);
        // Post 3, 5000 × 10 px, which the viewer refuses as too large.
        server.addReply("b1", thread, "", "W", "wide", BoardServer.sampleImage("png", 5000, 10, Color.BLUE));
        openThread();
        PageView page = image(tapPost(2));
        TextView error = (TextView) page.getChildAt(0);
        assertTrue(error.getText().toString().startsWith("讀取圖片時發生錯誤!\n"));
        assertTrue(error.getText().toString().endsWith("\n按此嘗試以其他應用開啟圖檔"));
        error.performClick();
        Intent view = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertArrayEquals(junk, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        back();
        page = image(tapPost(3));
        assertTrue(((TextView) page.getChildAt(0)).getText().toString().contains("圖片過大,無法處理"));
    }

    @Test
    public void thumbnailsShowInTheTopicListAndTheThread() throws Exception {
        thumb(openBoard(), 0);
        list(TopicListFragment.class).getChildAt(0).findViewById(R.id.tv_content).performClick();
        thumb(list(TopicFragment.class), 0);
        // offline, with the thumbnail gone from the cache, the list shows the alert icon
        server.stop();
        // The thumbnail is cached from thumb/<thread>s.jpg on the board.
        new File(CacheManager.getCachedPath(server.boardUrl("b1") + "thumb/" + thread + "s.jpg")).delete();
        // Going back shows the topic list again; loading the thumbnail now fails.
        back();
        View icon = list(TopicListFragment.class).getChildAt(0).findViewById(R.id.iv_image);
        AppRunner.await("the alert icon", () -> android.R.drawable.ic_dialog_alert
                == shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId());
    }

    /** The stub's thumbnail of the 320x240 image is 125x94; the row shows it at that size. */
    private static void thumb(ListView list, int row) {
        android.widget.ImageView iv = (android.widget.ImageView) list.getChildAt(row).findViewById(R.id.iv_image);
        AppRunner.await("the thumbnail", () -> iv.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 125);
        // The layout params are set to the thumbnail's own size.
        assertEquals(125, iv.getLayoutParams().width);
        assertEquals(94, iv.getLayoutParams().height);
    }

    @Test
    public void saveCopiesTheImageIntoSaved() throws Exception {
        ViewMoreFragment vm = open(0);
        String url = image(vm).getUrl();
        // Holds the save task, so the first toast can be checked before it runs.
        PausedExecutorService saver = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(saver);
        vm.getChildFragmentManager().findFragmentByTag("viewImg").getView().findViewById(R.id.savebtn).performClick();
        assertEquals("轉存圖片中，請稍候...", ShadowToast.getTextOfLatestToast());
        // Saved under savedDir, named by the hex hash of the image URL plus .png.
        File saved = new File(DataDirs.savedDir, Integer.toHexString(url.hashCode()) + ".png");
        saver.runAll();
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
        // the user has left the pane before the result shows
        entry.getSupportFragmentManager().popBackStackImmediate();
        // The result toast still shows after the pane is gone.
        AppRunner.await("the saved toast", () -> ("圖片成功被儲存於：\n" + saved).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSendsTheAddressTheFileOrThePushText() throws Exception {
        ViewMoreFragment vm = open(0);
        String url = image(vm).getUrl();
        // The cached file's path, checked again after the pane closes.
        File cached = new File(CacheManager.getCachedPath(url));
        shadowOf(entry).clickMenuItem(R.id.menu_share);
        pick(0);
        assertEquals(url, sent().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(entry).clickMenuItem(R.id.menu_share);
        pick(1);
        Uri stream = sent().getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing the file puts it in cacheDir as file.png, which is where the shared URI points.
        assertEquals(new File(DataDirs.cacheDir, "file.png").getPath(), stream.getPath());
        assertArrayEquals(PNG, Files.readAllBytes(new File(stream.getPath()).toPath()));
        shadowOf(entry).clickMenuItem(R.id.menu_share);
        pick(2);
        assertTrue(sent().getStringExtra(Intent.EXTRA_TEXT).contains("X: nice"));
        // leaving the pane moves the shared file back into the cache
        back();
        AppRunner.await("the file moved back", cached::exists);
        assertArrayEquals(PNG, Files.readAllBytes(cached.toPath()));
        // a post without push posts has nothing to share as push text
        tapPost(1);
        shadowOf(entry).clickMenuItem(R.id.menu_share);
        pick(2);
        assertEquals("沒相應的東西可供分享!", ShadowToast.getTextOfLatestToast());
        // No chooser is started when there is nothing to share.
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void searchByImageOpensTheSiteWithTheImageAddress() throws Exception {
        open(0);
        shadowOf(entry).clickMenuItem(R.id.menu_searchByImg);
        // A site-choice dialog; item 1 opens the second URL of item_searchImgUrl, followed by the
        // image address.
        assertEquals("請選擇網站", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        pick(1);
        Intent browse = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(entry.getResources().getStringArray(R.array.item_searchImgUrl)[1]
                + server.boardUrl("b1") + "src/" + thread + ".png", browse.getDataString());
    }
}
