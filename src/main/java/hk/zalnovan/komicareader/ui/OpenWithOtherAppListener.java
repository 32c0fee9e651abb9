package hk.zalnovan.komicareader.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import hk.zalnovan.komicareader.update.DataDirs;

import java.io.File;

/**
 * Opens the cached copy of the page's image with another app, for images this view can't show.
 */
final class OpenWithOtherAppListener implements View.OnClickListener {
	private PageView view;
	OpenWithOtherAppListener(PageView view) {
		this.view = view;
	}
	@Override
	public final void onClick(View v) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		// The file name is the page URL's hashCode in hex. A hashCode of 255 gives "ff" in
		// DataDirs.cacheDir.
		it.setDataAndType(Uri.fromFile(new File(DataDirs.cacheDir,
				Integer.toHexString(view.getUrl().hashCode()))), "image/*");
		// No chooser is used. If no app handles the intent, startActivity throws
		// ActivityNotFoundException.
		view.getContext().startActivity(it);
	}
}
