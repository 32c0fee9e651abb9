/*
 * EditTextPreference whose dialog still holds its EditText, but hidden, so only the layout's other
 * widgets show.
 */
package hk.zalnovan.komicareader;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The "text size" and "post cut" preferences (layout setting_seekbar). EditTextPreference shows
 * the keyboard for its EditText once the dialog is up, so the EditText has to sit in the dialog;
 * it stays hidden, ActSetting only uses the SeekBar.
 */
public class SeekBarPreference extends EditTextPreference {
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // GONE takes no space. The cast needs the dialog view's root to be a ViewGroup.
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }
}
