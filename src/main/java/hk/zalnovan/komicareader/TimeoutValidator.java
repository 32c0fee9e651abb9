/*
 * Accepts a new connect timeout only if it parses as an integer greater than 1. For example, "5"
 * is stored, while "1" or "abc" is rejected and the old value is kept.
 */
package hk.zalnovan.komicareader;

import android.preference.Preference;

final class TimeoutValidator implements Preference.OnPreferenceChangeListener {
    TimeoutValidator(ActSetting settings) {
        
    }
    
    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        try {
            return Integer.valueOf((String) value) > 1;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}
