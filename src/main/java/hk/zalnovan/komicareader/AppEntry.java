/*
 * Main activity: onCreate installs CrashHandler and hands the rest of startup to StartupLoader.
 * Its static fields hold process-wide values that startup fills in: pane layout, screen metrics,
 * the refresh icon and whether an HTML share target exists. The back key and the action bar's up
 * button both go through goBack. On destroy it closes the shared database and empties the cache
 * directory.
 */
package hk.zalnovan.komicareader;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

public class AppEntry extends ActionBarActivity {

    public static boolean twoPane = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float density = 1.0f;
    public static int refreshIconId;

    public static boolean noHtmlViewer = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The previous default handler is passed on so CrashHandler can delegate to it after
        // printing the trace.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, oldHandler));
        // A non-null bundle means the activity is being recreated, and StartupLoader then skips
        // pushing new home fragments.
        new StartupLoader(this, savedInstanceState != null, this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        if (item.getItemId() == android.R.id.home) {
            this.goBack();
            handled = true;
        }
        
        return handled;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.goBack();
        }
        
        return false;
    }
    
    private void goBack() {
        // With one entry left, the activity finishes instead of popping its bottom fragment.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        }
        else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Database.closeDatabase();

        deleteRecursive(this.getCacheDir());
    }

    private void deleteRecursive(File rootDir) {
      File[] files = rootDir.listFiles();
      for(File f : files) {
        // Subdirectories are emptied first, since File.delete fails on a directory that still
        // holds files.
        if(f.isDirectory()) deleteRecursive(f);
        f.delete();
      }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.btn_reportProblem).setOnMenuItemClickListener(new ReportIssueListener(this));

        return true;
    }

    final int getVersionCode() {
        int versionCode = 0;

        // Returns 0 if the package lookup fails.
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {}

        return versionCode;
    }
}
