/*
 * Accepts the directory being viewed, but only if it can be written; otherwise a toast is shown
 * and the dialog stays open.
 */
package hk.zalnovan.komicareader.ui;

import android.view.View;
import android.widget.Toast;

import hk.zalnovan.komicareader.R;

final class OkButtonListener implements View.OnClickListener {
	private DirChooserDialog dirChooser;
	OkButtonListener(DirChooserDialog dirChooser) {
		this.dirChooser = dirChooser;
	}
	@Override
	public final void onClick(View v) {
		if (!dirChooser.currentDir.canWrite()) {
			Toast.makeText(dirChooser.context, R.string.info_no_writable, Toast.LENGTH_SHORT).show();
			return;
		}
		// Without a listener the dialog still closes, but no path is reported.
		if (dirChooser.listener != null)
			dirChooser.listener.onPathChosen(dirChooser.currentDir.toString());
		dirChooser.dialog.dismiss();
	}
}
