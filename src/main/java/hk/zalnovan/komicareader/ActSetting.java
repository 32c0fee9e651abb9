/*
 * Settings screen built from the setting preference XML, with most entries wired to small listener
 * objects. The text size and post cut entries are handled here instead: onPreferenceClick finds
 * the SeekBar and sample TextView in the entry's dialog, sets mode and seeds the bar,
 * onProgressChanged previews the bar's value on the sample text, and onDismiss stores the final
 * value. The mode, progressBar and sampleText fields are shared by these callbacks, so the SeekBar
 * and dismiss callbacks depend on a click having set them first. When the screen is destroyed, the
 * global Settings and data directories are read again.
 */
package hk.zalnovan.komicareader;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import hk.zalnovan.komicareader.update.DataDirs;

public class ActSetting extends PreferenceActivity implements DialogInterface.OnDismissListener, Preference.OnPreferenceClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Used only for its editor; onDismiss writes every value through it, including the post cut
     * and brightness ones.
     */
    private Preference textSizePreference;

    private SeekBar progressBar;
    private TextView sampleText;

    /**
     * Local copies of the x-suffixed stored values; they seed the SeekBar each time a dialog
     * opens.
     */
    private int postCut = 0,
    textSize = 0;
    /**
     * Selects the dialog being edited: 0 is text size, 1 is post cut, 2 is brightness. It is set
     * in onPreferenceClick and read by onProgressChanged and onDismiss.
     */
    private byte mode = 0;
    /**
     * A grey RGB value made of whole 0x111111 steps, so bar positions 0..15 cover
     * 0x000000..0xffffff.
     */
    private int textColor = 0xffffff;

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate so the preference views are built with it.
    	setTheme(Settings.themeType?R.style.KomicaReaderDark:R.style.KomicaReaderLight);
    	super.onCreate(savedInstanceState);

        // 取得App Preference設定
        textSize = PreferenceManager.getDefaultSharedPreferences(this).getInt("text sizex", 16);
        // Read here and kept up to date by onDismiss. The values live under "text sizex" and
        // "post cutx", which are separate from the preference keys "text size" and "post cut".
        postCut = PreferenceManager.getDefaultSharedPreferences(this).getInt("post cutx", 27);

        addPreferencesFromResource(R.xml.setting);
        textSizePreference = (EditTextPreference) findPreference("text size");
        findPreference("text size").setOnPreferenceClickListener(
                this);
        findPreference("post cut").setOnPreferenceClickListener(
                this);
        findPreference("hintagain").setOnPreferenceClickListener(new ResetHintListener(this));
        findPreference("dataPath").setOnPreferenceClickListener(new DataPathListener(this));
        findPreference("connectTimeout").setOnPreferenceChangeListener(new TimeoutValidator(this));
        findPreference("boardListSort").setOnPreferenceClickListener(new BoardSortListener(this));
        findPreference("backupDb").setOnPreferenceClickListener(new BackupListener(this));
        findPreference("restoreDb").setOnPreferenceClickListener(new RestoreListener(this));
        findPreference("restoreAllHidden").setOnPreferenceClickListener(new UnblockAllListener(this));
    }

    /**
     * Called when this activity is shutdown.
     */
    public void onDestroy() {
    	super.onDestroy();
    	// Re-reads the global Settings and runs DataDirs.init again, with no callback, once the
    	// user leaves this screen.
    	Settings.load();
    	DataDirs.init(this, null);
    }

    /**
     * Called when the text size, post cut or text bright dialog is dismissed
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // One grey step adds 0x11 to each of the red, green and blue bytes.
        final int brightnessStep = 0x111111;

        int value = progressBar.getProgress();

        switch (mode) {
            case 0:
                textSizePreference.getEditor().putInt("text sizex", value).commit();
                textSize = value;
                break;
            case 1:
                textSizePreference.getEditor().putInt("post cutx", value).commit();
                postCut = value;
                break;
            case 2:
                // Example: bar position 4 gives 4 * 0x111111 = 0x444444.
                this.textColor = value * brightnessStep;

                // Position 0 would store pure black, so it is raised to the first step.
                if (this.textColor == 0) {
                    this.textColor = brightnessStep;
                }

                textSizePreference.getEditor().putInt("text bright", textColor).commit();
                break;
        }
    }

    /**
     * Called when the preference is clicked
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        EditTextPreference etp = (EditTextPreference) preference;

        progressBar = (SeekBar)etp.getDialog().findViewById(R.id.sb1);
        progressBar.setOnSeekBarChangeListener(this);
        sampleText = (TextView)etp.getDialog().findViewById(R.id.sample);
        // A cancel also dismisses the dialog, so a cancelled dialog still saves the bar's position
        // through onDismiss.
        etp.getDialog().setCancelable(true);
        etp.getDialog().setOnDismissListener(this);

        // 文字大小
        if (preference.getKey().equals("text size")) {
            mode = 0x00;
            sampleText.setText(R.string.inf_sample);
            sampleText.setTextSize(this.textSize);
            progressBar.setProgress(this.textSize);
        }
        // PO文節選
        if (preference.getKey().equals("post cut")) {
            mode = 0x01;
            // The label reads as "first N characters", e.g. N = 27 with the default value.
            sampleText.setText("前" + String.valueOf(postCut) + "個字元");
            sampleText.setTextSize(16);
            // The range is 0..50, and onProgressChanged treats 50 as showing the whole first post.
            progressBar.setMax(50);
            progressBar.setProgress(postCut);
        }
        // 文本亮度
        if (preference.getKey().equals("textb right")) {
            mode = 0x02;
            sampleText.setText("示範字句");
            sampleText.setTextSize(24);
            progressBar.setMax(15);
            // Reverses the step mapping in onDismiss: 0x444444 / 0x111111 = 4.
            progressBar.setProgress(textColor / 0x111111);
        }

        return true;
    }

    /**
     * Called when progress changed during a dialog is shown
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        switch (mode) {
            case 0x00:
                // Previews in sp, the same unit that setTextSize used when the dialog opened.
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress);
                break;
            case 0x01:
                // The top position, 50, switches the label to the full text of the first post.
                if (progress < 50) {
                    sampleText.setText("前" + String.valueOf(progress) + "個字元");
                }
                else {
                    sampleText.setText("首篇全文");
                }
                break;
            case 0x02:
                // Position 0 is handled apart, because toHexString(0) is "0" and "#0" is not a
                // colour string parseColor accepts.
                if (progress == 0) {
                    sampleText.setTextColor(Color.BLACK);
                }
                else {
                    // Builds a "#rrggbb" grey; e.g. 10 * 0x111111 = 0xaaaaaa, parsed as #aaaaaa.
                    sampleText.setTextColor(Color.parseColor("#" + Integer.toHexString(progress * 0x111111)));
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
