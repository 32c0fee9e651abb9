/*
 * Picks the storage root for app data and creates KomicaReader/Cache and KomicaReader/Saved under
 * it, published through the static fields. When no existing data directory is saved in Setting, it
 * shows a toast and a DirPicker, and the callback fires only after a folder is chosen. Otherwise
 * the folders are set up and the callback runs before init returns.
 */
package hk.zalnovan.komicareader.Downloaders;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.DirPicker;

import java.io.File;

public class FilePathHelper {
	public static File savedir;
	public static File cachedir;
	public static File externalPath;
	private static GetPathDoneCallback nopCallback = new GetPathDoneCallback() {
		@Override
		public void onGetPathDoneCallback() {
			// Do nothing
		}
	};

	public interface GetPathDoneCallback {
		public void onGetPathDoneCallback();
	}
	
	/**
	 * Initialize the folders needed for the app. 
	 * Asks the user for a data directory when none is configured.
	 */
	public static void init(final Context context, GetPathDoneCallback callback) {
		// doneCallback is never null, so later calls need no check.
		final GetPathDoneCallback doneCallback = callback==null?nopCallback:callback;
		if(Setting.dataDirPath == null 
				|| !(new File(Setting.dataDirPath).exists())) {
			// Default root, in this order: internal cache, replaced by external storage when it is
			// mounted, else by the external cache dir when one exists.
			externalPath = context.getCacheDir();
			if(Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED)) 
			    externalPath = Environment.getExternalStorageDirectory();
			else {
				File extCached = context.getExternalCacheDir();
				if(extCached != null)
					externalPath = extCached;
			}
			
			 	Toast.makeText(context, R.string.info_no_datadir_configed, 
	                    Toast.LENGTH_LONG).show();
	            
			  DirPicker dirPicker = new DirPicker(context);
	            dirPicker.setOnDirSelectedListener(new DirPicker.OnDirSelectedListener() {  
	                @Override
	                public void onDirSelected(String path) {   
	                    if(path==null){
	                        // A cancelled pick (null path) restarts the whole flow, so the picker
	                        // keeps returning until a folder is chosen.
	                        init(context, doneCallback);  
	                    }
	                    else{  
	                        externalPath = new File(path); 
	                        // Saving the path sends later starts into the else branch.
	                        Setting.setDataDirPath(path); 
	                        initAppFolder();
	                        doneCallback.onGetPathDoneCallback();
	                    }
	                }
	            });
	            dirPicker.show(); 
		} else
		{
		    externalPath = new File(Setting.dataDirPath);
		    initAppFolder();
		    doneCallback.onGetPathDoneCallback();
		}
		
	}
	
	public static void initAppFolder()
	{
		File rootDir = new File(externalPath, "KomicaReader");
		// mkdir creates a single level and needs externalPath to exist; its result is ignored, so
		// an existing folder is simply kept.
		rootDir.mkdir();
		
		cachedir = new File(rootDir, "Cache");
		cachedir.mkdir();
		
		savedir = new File(rootDir, "Saved");
		savedir.mkdir();
	}

}
