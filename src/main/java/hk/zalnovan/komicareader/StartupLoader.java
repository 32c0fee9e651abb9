/*
 * Runs app startup in two stages. The constructor runs on the UI thread: it loads Settings,
 * applies the theme, detects a two-pane layout, shows a placeholder fragment and asks DataDirs to
 * initialise with an InitCallback. That callback later starts run on a new thread, which records
 * screen metrics in AppEntry's statics and checks for an HTML share target. UpdateCheckCallback,
 * held by the loader's MessageHandler, reads the entry, context and fromSavedState fields.
 */
package hk.zalnovan.komicareader;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

import hk.zalnovan.komicareader.board.EmptyFragment;
import hk.zalnovan.komicareader.board.MessageHandler;
import hk.zalnovan.komicareader.update.DataDirs;

final class StartupLoader implements Runnable {
    final AppEntry entry;
    MessageHandler loader;
    boolean fromSavedState;
    
    Context context;

    public StartupLoader(AppEntry entry, boolean fromSavedState, Context context) {
        this.entry = entry;
        this.loader = new MessageHandler(new UpdateCheckCallback(this));
        this.fromSavedState = fromSavedState;
        this.context = context;
        
        Settings.setPrefs(PreferenceManager.getDefaultSharedPreferences(this.context));
        // The theme must be set before setContentView so the layout is inflated with it.
        entry.setTheme(Settings.themeType ? R.style.KomicaReaderDark : R.style.KomicaReaderLight);
        entry.setContentView(R.layout.entrylayout);
        
        // Only the two-pane layout contains fragmentlayout2.
        AppEntry.twoPane = this.entry.findViewById(R.id.fragmentlayout2) != null;
        Fragment loading = EmptyFragment.newInstance();
        // The placeholder goes on the back stack, and UpdateCheckCallback pops it before adding
        // the home fragment.
        entry.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragmentlayout, loading).commit();
        entry.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Startup continues in InitCallback.onDone.
        DataDirs.init(this.context, new InitCallback(this));
    }

    public final void run() {
        // Gives this worker thread its own Looper.
        Looper.prepare();
        DisplayMetrics dm = this.entry.getResources().getDisplayMetrics();
        AppEntry.screenWidth = dm.widthPixels;
        AppEntry.screenHeight = dm.heightPixels;
        AppEntry.density = dm.density;
        
        Intent test = new Intent(Intent.ACTION_SEND);
        test.setType("text/html");
        
        // True when no installed app accepts an ACTION_SEND of type text/html.
        AppEntry.noHtmlViewer = this.context.getPackageManager().queryIntentActivities(test, 0).size() == 0;
    }
}
