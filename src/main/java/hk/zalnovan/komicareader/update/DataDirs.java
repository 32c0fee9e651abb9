package hk.zalnovan.komicareader.update;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.ui.DirChooserDialog;

import java.io.File;

/**
 * Holds the data, cache and saved-file directories and sets them up. init either reuses the saved
 * path at once or, when there is none, shows a chooser whose callback sets the directory later.
 * Callers must therefore wait for onDone before using these fields.
 */
public final class DataDirs {

	public static File savedDir;
	public static File dataDir;
	public static File cacheDir;

	private static Callback defaultCallback = new NoopCallback();
	
	public static void createDirs() {
		// mkdir results are ignored, so existing folders are simply reused; dataDir must already
		// be set.
		File datadir = new File(dataDir, "KomicaReader");
		datadir.mkdir();
		cacheDir = new File(datadir, "Cache");
		cacheDir.mkdir();
		savedDir = new File(datadir, "Saved");
		savedDir.mkdir();
	}

	public static void init(Context context, Callback callback) {
		if (callback==null) {
			// A no-op replacement means the later onDone calls need no null check.
			callback = defaultCallback;
		}
		if (Settings.dataDirPath != null && new File(Settings.dataDirPath).exists()) {
			DataDirs.dataDir = new File(Settings.dataDirPath);
			createDirs();
			callback.onDone();
		} else {
			// This picks the chooser's starting folder: the internal cache directory, replaced by
			// external storage when it is mounted, or otherwise by the external cache directory
			// when one exists.
			dataDir = context.getCacheDir();
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				dataDir = Environment.getExternalStorageDirectory();
			} else {
				File externalCacheDir = context.getExternalCacheDir();
				if (externalCacheDir != null) {
					dataDir = externalCacheDir;
				}
			}
			Toast.makeText(context, 
					R.string.info_no_datadir_configed, 
					Toast.LENGTH_LONG).show();
			DirChooserDialog dcd = new DirChooserDialog(context);
			dcd.setPathListener(new DataDirCallback(context, callback));
			dcd.show();
		}
	}
}
