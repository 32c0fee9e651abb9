/*
 * Starts AppEntry once through AppRunner.firstStart and prints to standard output the action-bar
 * title, whether the two-pane layout is on, the data folder, each alert dialog still on screen,
 * the board-list rows and the cached-usage text, asserting nothing.
 */
package hk.zalnovan.komicareader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a new user does and prints what the screen shows. Run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<AppEntry> app = AppRunner.firstStart();
        AppEntry entry = app.get();
        java.lang.System.out.println("== " + entry.getSupportActionBar().getTitle()
                + (AppEntry.twoPane ? " (two panes)" : ""));
        java.lang.System.out.println("data folder: " + hk.zalnovan.komicareader.update.DataDirs.dataDir);
        // getShownDialogs keeps every dialog shown during the run, including dismissed ones, so
        // isShowing limits the printout to dialogs still open at the end of startup.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing())
                java.lang.System.out.println("[dialog] " + shadowOf((AlertDialog) d).getTitle() + ": "
                        + shadowOf((AlertDialog) d).getMessage());
        }
        ListView boards = (ListView) entry.findViewById(R.id.elv_boardlist);
        for (String row : AppRunner.rows(boards)) java.lang.System.out.println("  " + row);
        java.lang.System.out.println(((android.widget.TextView) entry.findViewById(R.id.tv_cachedusage)).getText());
    }
}
