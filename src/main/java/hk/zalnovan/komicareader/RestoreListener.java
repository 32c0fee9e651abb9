/*
 * Settings entry that copies a backed-up appdb.db from KomicaReader under DataDirs.dataDir over
 * the app's database file, then reopens the database.
 */
package hk.zalnovan.komicareader;

import android.preference.Preference;
import android.widget.Toast;

import hk.zalnovan.komicareader.update.DataDirs;

import java.io.File;

final class RestoreListener implements Preference.OnPreferenceClickListener {
    private ActSetting settings;
    
    RestoreListener(ActSetting settings) {
        this.settings = settings;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        File file = new File(DataDirs.dataDir, "KomicaReader/appdb.db");
        
        // If no backup file exists, nothing is copied and a failure toast is shown instead.
        if(file.exists()) {
            System.copyFile(file, new File(this.settings.getCacheDir(), "../databases/appdb.db"));
            // The database is reopened after the copy so the shared helper is replaced by one
            // created after the restore.
            Database.openDatabase(this.settings);
            Toast.makeText(this.settings, R.string.info_rbackup_complete, Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this.settings, R.string.info_rbackup_fail, Toast.LENGTH_SHORT).show();
        }
        
        return true;
    }
}
