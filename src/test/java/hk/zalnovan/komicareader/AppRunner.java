/*
 * Robolectric helpers for tests. newProcess resets the app's static caches, firstStart builds
 * AppEntry and confirms the folder chooser, and await runs the main looper until a condition
 * holds. addBoard and addAndOpen work the home fragment's add-board dialog and list rows as a user
 * would. Every step that waits on worker threads goes through await, so results posted to the main
 * looper are handled before the next check.
 */
package hk.zalnovan.komicareader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import hk.zalnovan.komicareader.board.HomeFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives AppEntry as a user would under Robolectric: a first start through the data-folder chooser
 * to the home board list, and waits for the app's worker threads.
 */
public final class AppRunner {
    /** The app's caches live in statics; a new process starts them empty. */
    static void newProcess() throws Exception {
        // Every field is set by reflection because the fields are not public. Each class must
        // declare a field of that exact name, or getDeclaredField throws.
        setStatic(BoardList.class, "dirty", true);
        setStatic(BoardIndex.class, "dirty", true);
        setStatic(Bookmarks.class, "dirty", true);
        setStatic(HiddenPosts.class, "loaded", true);
        setStatic(BoardTable.class, "loaded", true);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, giving worker threads time to report. */
    public static void await(String what, BooleanSupplier condition) {
        // There is a 60 second deadline in total, with a check about every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling first runs anything the worker threads have posted, so the condition sees
            // their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first start: the folder chooser opens, OK takes the folder it shows. */
    public static ActivityController<AppEntry> firstStart() throws Exception {
        newProcess();
        ActivityController<AppEntry> app = Robolectric.buildActivity(AppEntry.class).setup();
        Dialog chooser = latestDialog();
        // Pressing OK keeps the folder the chooser already shows.
        chooser.findViewById(R.id.btn_ok).performClick();
        // home returns null until the HomeFragment's view exists, so this waits for onViewCreated.
        await("the home board list", () -> home(app.get()) != null);
        return app;
    }

    /** The home menu's add-external-board: name and URL typed into its dialog, then OK. */
    public static ListView addBoard(AppEntry entry, String name, String url) {
        shadowOf(entry).clickMenuItem(R.id.addExtBoard);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's children follow the order HomeFragment adds them: info text at 0, name at 1
        // and URL at 2.
        ViewGroup form = (ViewGroup) shadowOf(add).getView();
        ((EditText) form.getChildAt(1)).setText(name);
        ((EditText) form.getChildAt(2)).setText(url);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView boards = (ListView) entry.findViewById(R.id.elv_boardlist);
        await("the new board", () -> Arrays.asList(rows(boards)).contains(name));
        return boards;
    }

    /** Adds the board, then taps its home row. */
    public static void addAndOpen(AppEntry entry, String name, String url) {
        ListView boards = addBoard(entry, name, url);
        int pos = Arrays.asList(rows(boards)).indexOf(name);
        // The view is null and the id equals the position. HomeFragment's onItemClick uses only
        // the position.
        boards.performItemClick(null, pos, pos);
    }

    static HomeFragment home(AppEntry entry) {
        Fragment f = entry.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout);
        // This also requires a view, so a fragment that is attached but has no view yet counts as
        // absent.
        return f instanceof HomeFragment && f.getView() != null ? (HomeFragment) f : null;
    }

    /** The texts of a list's rows, as its adapter gives them. */
    public static String[] rows(ListView list) {
        String[] rows = new String[list.getAdapter().getCount()];
        // String.valueOf turns a null item into the text "null" instead of throwing.
        for (int i = 0; i < rows.length; i++) rows[i] = String.valueOf(list.getAdapter().getItem(i));
        return rows;
    }

    static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    static View view(AppEntry entry, int id) {
        return entry.findViewById(id);
    }
}
