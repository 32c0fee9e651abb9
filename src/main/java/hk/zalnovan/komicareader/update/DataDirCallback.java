package hk.zalnovan.komicareader.update;

import android.content.Context;

import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.ui.PathListener;

import java.io.File;

/**
 * Receives the directory picked in the chooser. A null choice restarts DataDirs.init, which
 * prompts again unless a saved path exists. A real path is saved to Settings and its folders are
 * created before the callback runs.
 */
class DataDirCallback implements PathListener {

	final Context context;
	final Callback callback;
	
	DataDirCallback(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onPathChosen(String datapath) {
		if (datapath==null) {
			DataDirs.init(context, callback);
		} else {
			DataDirs.dataDir = new File(datapath);
			Settings.setDataDirPath(datapath);
			DataDirs.createDirs();
			callback.onDone();
		}
	}
}
