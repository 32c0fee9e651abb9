/*
 * Opens a DirChooserDialog when the data path entry is clicked. A DataPathCallback bound to that
 * preference saves the chosen directory. Returning true marks the click as handled.
 */
package hk.zalnovan.komicareader;

import android.preference.Preference;

import hk.zalnovan.komicareader.ui.DirChooserDialog;

final class DataPathListener implements Preference.OnPreferenceClickListener {
    private ActSetting settings;
    
    DataPathListener(ActSetting settings) {
        this.settings = settings;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        DirChooserDialog dialog = new DirChooserDialog(this.settings);
        dialog.setPathListener(new DataPathCallback(this, preference));
        dialog.show();
        
        return true;
    }
}
