/*
 * When the directory chooser is cancelled, for example by the back key, the listener receives a
 * null path.
 */
package hk.zalnovan.komicareader.ui;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	private DirChooserDialog dirChooser;
	DialogCancelListener(DirChooserDialog dirChooser) {
		this.dirChooser = dirChooser;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		dirChooser.listener.onPathChosen(null);
	}
}
