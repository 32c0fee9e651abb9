/*
 * Clicking the board list sort entry marks BoardList dirty, so the next read reloads the boards in
 * the chosen order.
 */
package hk.zalnovan.komicareader;

import android.preference.Preference;

final class BoardSortListener implements Preference.OnPreferenceClickListener {
    BoardSortListener(ActSetting settings) {
        
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        BoardList.markDirty();
        
        return true;
    }
}
