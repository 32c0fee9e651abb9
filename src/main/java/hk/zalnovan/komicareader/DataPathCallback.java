/*
 * Receives the directory chosen in a DirChooserDialog and saves it under dataDirPath through the
 * preference's editor; a null choice leaves the stored path unchanged.
 */
package hk.zalnovan.komicareader;

import android.preference.Preference;

import hk.zalnovan.komicareader.ui.PathListener;

class DataPathCallback implements PathListener {
    private Preference preference;
    
    DataPathCallback(DataPathListener listener, Preference preference) {
        this.preference = preference;
    }
    
    @Override
    public final void onPathChosen(String file) {
        if(file != null)
            this.preference.getEditor().putString("dataDirPath", file).commit();
    }
}
