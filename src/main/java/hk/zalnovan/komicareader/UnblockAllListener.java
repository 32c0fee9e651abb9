/*
 * Calls HiddenPosts.clearHidden when the entry is clicked and confirms with a short toast.
 */
package hk.zalnovan.komicareader;

import android.preference.Preference;
import android.widget.Toast;

final class UnblockAllListener implements Preference.OnPreferenceClickListener {
    private ActSetting settings;
    
    UnblockAllListener(ActSetting settings) {
        this.settings = settings;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        HiddenPosts.clearHidden();
        Toast.makeText(this.settings, R.string.info_remove_allblocked, Toast.LENGTH_SHORT).show();
        return true;
    }
}
