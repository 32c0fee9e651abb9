/*
 * Resets hints: writes 0 to the hintdisplay preference and confirms the change with a short toast.
 */
package hk.zalnovan.komicareader;

import android.preference.Preference;
import android.widget.Toast;

final class ResetHintListener implements Preference.OnPreferenceClickListener {
    private ActSetting settings;

    ResetHintListener(ActSetting settings) {
        this.settings = settings;
    }
    
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // commit writes the value synchronously before the toast is shown.
        preference.getEditor().putInt("hintdisplay", 0).commit();
        Toast.makeText(this.settings, "提示狀態已被重置", Toast.LENGTH_SHORT).show();
        
        return true;
    }
}
