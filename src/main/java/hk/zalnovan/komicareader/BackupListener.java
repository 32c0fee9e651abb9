/*
 * Settings entry that copies the app's appdb.db into KomicaReader under DataDirs.dataDir. It then
 * shows a completion toast and a toast with the target path. It also calls RemoteFetcher.fetch
 * with a null first argument.
 */
package hk.zalnovan.komicareader;

import android.preference.Preference;
import android.widget.Toast;

import hk.zalnovan.komicareader.update.DataDirs;
import hk.zalnovan.komicareader.update.RemoteFetcher;

import java.io.File;

final class BackupListener implements Preference.OnPreferenceClickListener {
    private ActSetting settings;
    
    BackupListener(ActSetting settings) {
        this.settings = settings;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        File file = new File(DataDirs.dataDir, "KomicaReader/appdb.db");
        // getCacheDir()/../databases resolves to the app's databases folder, which sits beside the
        // cache folder.
        System.copyFile(new File(this.settings.getCacheDir(), "../databases/appdb.db"), file);
        Toast.makeText(this.settings, R.string.info_backup_complete, Toast.LENGTH_SHORT).show();
        Toast.makeText(this.settings, file.toString(), Toast.LENGTH_SHORT).show();
        
        RemoteFetcher.fetch(null, "http://blog.example/p/statis_6.html");
        return true;
    }
}
