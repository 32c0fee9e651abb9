/*
 * Exercises the settings screen the way a user reaches it. The home menu's config item starts
 * ActSetting for a result, and the test builds that activity from the captured intent. Preferences
 * are tapped and dialog buttons pressed, each followed by idling the main looper so the posted
 * work runs. Changes are checked first in the shared preferences. They are then checked in the
 * static Settings fields and on the home screen, after restart has handed the result back and a
 * new AppEntry has started from the intent the old one launched.
 */
package hk.zalnovan.komicareader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.*;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import hk.zalnovan.komicareader.ui.ContentAdapter;
import hk.zalnovan.komicareader.update.DataDirs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import stubs.BoardServer;

/** The settings screen (jobs I1-I12), opened from the home menu as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<AppEntry> app;
    private ActivityController<ActSetting> set;
    /**
     * Kept so that restart can answer the exact request the home screen made.
     */
    private Intent settingsIntent;
    /**
     * Only the tests that need a board create a server; stopServer skips the rest.
     */
    private BoardServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private void openSettings() {
        AppRunner.home(app.get()).onOptionsItemSelected(new RoboMenuItem(R.id.config));
        // Robolectric only records started activities and does not launch them, so the captured
        // intent is copied into a new ActSetting built here.
        ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
        settingsIntent = started.intent;
        set = Robolectric.buildActivity(ActSetting.class, new Intent(settingsIntent)).setup();
    }

    /** A tap on the preference with this key. */
    private Preference tap(String key) {
        PreferenceScreen screen = set.get().getPreferenceScreen();
        Preference p = screen.findPreference(key);
        // Clicking through the screen runs the preference's own click handling, which opens its
        // dialog or toggles it. Idling the looper lets the posted dialog, toast or write happen
        // before the test reads it.
        p.performClick(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    private void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(set.get());
    }

    /** Back from the settings: ActSetting closes, and the home screen (request 50) restarts. */
    private void restart() {
        set.pause().stop().destroy();
        AppEntry old = app.get();
        // The settings result goes to the old home screen, which must finish and start a fresh
        // home. That started intent builds the new AppEntry, and the tests expect the Settings
        // fields to change only after this point.
        shadowOf(old).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertTrue(old.isFinishing());
        Intent again = shadowOf(old).getNextStartedActivity();
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(AppEntry.class, again).setup();
    }

    private void leave() {
        restart();
        AppRunner.await("the home board list", () -> AppRunner.home(app.get()) != null);
    }

    /** In the open folder chooser, goes into the named folder. */
    private void into(Dialog chooser, String name) {
        ListView dirs = chooser.findViewById(R.id.lst_dir_list);
        // Finds the row by its label. The name must be listed, otherwise indexOf gives -1.
        dirs.performItemClick(null, Arrays.asList(AppRunner.rows(dirs)).indexOf(name), 0);
    }

    private String[] boards() {
        return AppRunner.rows((ListView) app.get().findViewById(R.id.elv_boardlist));
    }

    /** Home menu add-external-board: name, URL, OK. */
    private void addBoard(String name, String url) {
        AppRunner.addBoard(app.get(), name, url);
    }

    /** Taps the home row with this name: the board's topic list opens. */
    private ListView openBoard(String name) {
        ((ListView) app.get().findViewById(R.id.elv_boardlist)).performItemClick(null, Arrays.asList(boards()).indexOf(name), 0);
        // The topic list is looked up by the tag TopicList and counts as loaded once its adapter
        // is a ContentAdapter.
        Supplier<ListFragment> topics = () -> (ListFragment) app.get().getSupportFragmentManager().findFragmentByTag("TopicList");
        AppRunner.await("the topic list", () -> topics.get() != null && topics.get().getListAdapter() instanceof ContentAdapter);
        return topics.get().getListView();
    }

    private void back() {
        // Sends a real key-down event, then waits until the home board list is back.
        app.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRunner.await("the home board list", () -> AppRunner.home(app.get()) != null);
    }

    @Test
    public void textSizeAndPostCutShowASampleAndAreStoredWhenTheDialogCloses() throws Exception {
        app = AppRunner.firstStart();
        openSettings();
        Dialog d = ((EditTextPreference) tap("text size")).getDialog();
        TextView sample = d.findViewById(R.id.sample);
        SeekBar bar = d.findViewById(R.id.sb1);
        assertEquals(set.get().getString(R.string.inf_sample), sample.getText().toString());
        // Text size starts at 16 and the sample follows the bar: 24 on the bar gives a text size
        // of 24. OK stores the value as an int under "text sizex".
        assertEquals(16, bar.getProgress());
        bar.setProgress(24);
        assertEquals(24f, sample.getTextSize(), 0.01f);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(24, prefs().getInt("text sizex", 0));

        d = ((EditTextPreference) tap("post cut")).getDialog();
        sample = d.findViewById(R.id.sample);
        bar = d.findViewById(R.id.sb1);
        // Post cut starts at 27 with a maximum of 50. The sample text follows the bar, and the top
        // value 50 shows a different label from the counted values.
        assertEquals("前27個字元", sample.getText().toString());
        assertEquals(50, bar.getMax());
        bar.setProgress(10);
        assertEquals("前10個字元", sample.getText().toString());
        bar.setProgress(50);
        assertEquals("首篇全文", sample.getText().toString());
        // The dialog is cancelled, not confirmed, yet 50 is still stored, so the value is written
        // whenever the dialog closes.
        d.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, prefs().getInt("post cutx", 0));

        leave();
        // After leaving, the static Settings hold both values, and reopening the dialog shows the
        // stored size on the bar.
        assertEquals(24, Settings.textSize);
        assertEquals(50, Settings.postCut);
        openSettings();
        bar = ((EditTextPreference) tap("text size")).getDialog().findViewById(R.id.sb1);
        assertEquals(24, bar.getProgress());
    }

    @Test
    public void reopeningTextSizeOrPostCutShowsAndKeepsTheNewValue() throws Exception {
        app = AppRunner.firstStart();
        openSettings();
        for (String key : new String[] {"text size", "post cut"}) {
            // Each key is set to 20 and its dialog reopened, to check that the bar starts at 20
            // and not at its default.
            Dialog d = ((EditTextPreference) tap(key)).getDialog();
            ((SeekBar) d.findViewById(R.id.sb1)).setProgress(20);
            press(d, AlertDialog.BUTTON_POSITIVE);
            d = ((EditTextPreference) tap(key)).getDialog();
            assertEquals(20, ((SeekBar) d.findViewById(R.id.sb1)).getProgress());
            press(d, AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(20, prefs().getInt("text sizex", 0));
        assertEquals(20, prefs().getInt("post cutx", 0));
    }

    @Test
    public void resetHintsShowsTheHomeHintAgain() throws Exception {
        app = AppRunner.firstStart();
        // The first start shows a hint dialog. After the reset and a restart, a different dialog
        // instance must show the board-select hint.
        AlertDialog firstHint = ShadowAlertDialog.getLatestAlertDialog();
        openSettings();
        tap("hintagain");
        assertEquals("提示狀態已被重置", ShadowToast.getTextOfLatestToast());
        leave();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(firstHint, hint);
        assertTrue(hint.isShowing());
        assertEquals(app.get().getString(R.string.inf_hint_selectboard), AppRunner.message(hint).toString());
    }

    @Test
    public void dataPathCancelKeepsThePathAndOkTakesTheChosenFolder() throws Exception {
        app = AppRunner.firstStart();
        String old = DataDirs.dataDir.toString();
        openSettings();
        tap("dataPath");
        Dialog chooser = AppRunner.latestDialog();
        // The chooser opens at the current data path, and cancelling leaves the stored path
        // unchanged.
        assertEquals(old, ((TextView) chooser.findViewById(R.id.txt_dir_path)).getText().toString());
        chooser.findViewById(R.id.btn_cancel).performClick();
        assertEquals(old, prefs().getString("dataDirPath", null));

        tap("dataPath");
        chooser = AppRunner.latestDialog();
        into(chooser, "KomicaReader");
        chooser.findViewById(R.id.btn_ok).performClick();
        // Going into KomicaReader and pressing OK stores the old path plus /KomicaReader. After
        // leaving, the data dir is that folder, and a KomicaReader/Cache folder is made inside it.
        String chosen = old + "/KomicaReader";
        assertEquals(chosen, prefs().getString("dataDirPath", null));
        leave();
        assertEquals(new File(chosen), DataDirs.dataDir);
        assertTrue(new File(chosen, "KomicaReader/Cache").isDirectory());
    }

    @Test
    public void aDataFolderGoneBeforeLeavingBringsBackTheChooser() throws Exception {
        app = AppRunner.firstStart();
        openSettings();
        tap("dataPath");
        Dialog chooser = AppRunner.latestDialog();
        into(chooser, "KomicaReader");
        into(chooser, "Saved");
        chooser.findViewById(R.id.btn_ok).performClick();
        // The chosen Saved folder is deleted before the restart. The new home then toasts that no
        // data dir is set and shows the chooser again; its OK leads to the home list with a data
        // dir that exists.
        assertTrue(new File(prefs().getString("dataDirPath", null)).delete());
        restart();
        assertEquals(app.get().getString(R.string.info_no_datadir_configed), ShadowToast.getTextOfLatestToast());
        AppRunner.latestDialog().findViewById(R.id.btn_ok).performClick();
        AppRunner.await("the home board list", () -> AppRunner.home(app.get()) != null);
        assertTrue(DataDirs.dataDir.isDirectory());
    }

    @Test
    public void timeoutTakesWholeSecondsAboveOne() throws Exception {
        app = AppRunner.firstStart();
        openSettings();
        // Values are typed in order: text, then 1, then 5. The first two leave 10 stored and 5 is
        // kept. After leaving, Settings.connectTimeout holds it in milliseconds: 5 × 1000 = 5000.
        for (String typed : new String[] {"abc", "1", "5"}) {
            EditTextPreference timeout = (EditTextPreference) tap("connectTimeout");
            timeout.getEditText().setText(typed);
            press(timeout.getDialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(typed.equals("5") ? "5" : "10", prefs().getString("connectTimeout", null));
        }
        leave();
        assertEquals(5000, Settings.connectTimeout);
    }

    @Test
    public void sortOffListsBoardsInTheOrderTheyWereAdded() throws Exception {
        server = new BoardServer(0);
        server.start();
        server.addThread("b1", "t", "n", "body", null);
        app = AppRunner.firstStart();
        addBoard("stub", server.boardUrl("b1"));
        // This is the order right after adding. Opening the board moves it to the top, and tapping
        // boardListSort then brings back the added order once home restarts.
        String[] added = boards();
        openBoard("stub");
        back();
        assertEquals("stub", boards()[0]);
        openSettings();
        tap("boardListSort");
        leave();
        assertArrayEquals(added, boards());
    }

    @Test
    public void backupAndRestoreBringBackTheBoardsOfTheBackup() throws Exception {
        app = AppRunner.firstStart();
        openSettings();
        tap("restoreDb");
        // Restore fails when no backup has been made yet.
        assertEquals(app.get().getString(R.string.info_rbackup_fail), ShadowToast.getTextOfLatestToast());
        tap("backupDb");
        File backup = new File(DataDirs.dataDir, "KomicaReader/appdb.db");
        File db = set.get().getDatabasePath("appdb.db");
        // Backup shows the completion toast followed by the backup path, and the copy is
        // byte-for-byte equal to the app database.
        assertTrue(ShadowToast.showedToast(app.get().getString(R.string.info_backup_complete)));
        assertEquals(backup.toString(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(backup.toPath()));
        leave();
        String[] before = boards();
        // A board added after the backup must be gone once restore runs and home restarts, so the
        // list equals the one from before it was added.
        addBoard("later", "http://127.0.0.1:1/later/");
        assertTrue(Arrays.asList(boards()).contains("later"));
        openSettings();
        tap("restoreDb");
        assertEquals(app.get().getString(R.string.info_rbackup_complete), ShadowToast.getTextOfLatestToast());
        leave();
        assertArrayEquals(before, boards());
    }

    @Test
    public void unblockAllShowsHiddenThreadsAgain() throws Exception {
        server = new BoardServer(0);
        server.start();
        server.addThread("b1", "t", "n", "body", null);
        app = AppRunner.firstStart();
        addBoard("stub", server.boardUrl("b1"));
        ListView topics = openBoard("stub");
        View row = topics.getAdapter().getView(0, null, topics);
        // Hiding the first thread turns its button to +. The row is rebuilt so that it reads the
        // new state.
        row.findViewById(R.id.btn_show_hide_post).performClick();
        row = topics.getAdapter().getView(0, null, topics);
        assertEquals("+", ((Button) row.findViewById(R.id.btn_show_hide_post)).getText().toString());
        back();
        openSettings();
        tap("restoreAllHidden");
        assertEquals(app.get().getString(R.string.info_remove_allblocked), ShadowToast.getTextOfLatestToast());
        leave();
        topics = openBoard("stub");
        row = topics.getAdapter().getView(0, null, topics);
        // Unblocking all clears the hidden state, so after the restart the button shows - again.
        assertEquals("-", ((Button) row.findViewById(R.id.btn_show_hide_post)).getText().toString());
    }

    @Test
    public void switchesApplyWhenTheSettingsCloseAndHomeRestarts() throws Exception {
        app = AppRunner.firstStart();
        assertEquals(R.drawable.dark_ic_action_refresh, AppEntry.refreshIconId);
        openSettings();
        // Each tap toggles one switch.
        for (String key : new String[] {"showthumbnail", "defaultShowDetail", "themeType", "viewMoreBarPos", "enlargeThumb", "show menu key"})
            tap(key);
        // themeType is already false in the preferences, but Settings.themeType stays true until
        // home restarts. After the restart every switch is applied and the refresh icon changes to
        // the light one.
        assertFalse(prefs().getBoolean("themeType", true));
        assertTrue(Settings.themeType);
        leave();
        assertFalse(Settings.showThumbnail);
        assertTrue(Settings.defaultShowDetail);
        assertFalse(Settings.themeType);
        assertFalse(Settings.viewMoreBarPos);
        assertTrue(prefs().getBoolean("enlargeThumb", false) && prefs().getBoolean("show menu key", false));
        assertEquals(R.drawable.light_ic_action_refresh, AppEntry.refreshIconId);
    }
}
