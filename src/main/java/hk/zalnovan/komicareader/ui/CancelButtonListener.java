package hk.zalnovan.komicareader.ui;

import android.view.View;

/**
 * Ends the directory chooser without a choice: it reports a null path to the listener, then closes
 * the dialog.
 */
final class CancelButtonListener implements View.OnClickListener {
	private DirChooserDialog dirChooser;
	CancelButtonListener(DirChooserDialog dirChooser) {
		this.dirChooser = dirChooser;
	}

	@Override
	public final void onClick(View v) {
		dirChooser.listener.onPathChosen(null);
		dirChooser.dialog.dismiss();
	}
}
