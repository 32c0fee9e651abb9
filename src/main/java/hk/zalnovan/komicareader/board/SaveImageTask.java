/*
 * Copies the cached file of the fragment's current image into the saved-images folder on a
 * background thread, then shows a toast with the new path or a failure message.
 */
package hk.zalnovan.komicareader.board;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.System;
import hk.zalnovan.komicareader.update.DataDirs;

final class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

    private SwipeImageFragment fragment;
    private File savedFile;
    /**
     * Set only when saveImage catches something, the only way it returns false, so onPostExecute
     * can print it.
     */
    private Throwable error;
    // Taken at the start, so the result still shows after the user has left the image screen.
    private Context context;

    SaveImageTask(SwipeImageFragment fragment) {
        this.fragment = fragment;
        context = fragment.getActivity().getApplicationContext();
    }

    private Boolean saveImage() {
        boolean success = false;

        try {
            String imageUrl = fragment.getImageView()
                    .getUrl();
            // The file name is the URL's hashCode in hex plus its extension, e.g. a hash of 255
            // ending in .jpg gives ff.jpg, and a negative hash such as -1 gives ffffffff.
            String hash = Integer
                    .toHexString(imageUrl
                            .hashCode());
            // A URL with no dot makes lastIndexOf return -1, substring throw, and the save fail.
            String extension = imageUrl.substring(imageUrl
                    .lastIndexOf('.'));

            savedFile = new File(DataDirs.savedDir,
                    hash + extension);
            System.copyFile(
                    new File(CacheManager
                            .getCachedPath(imageUrl)),
                    savedFile);
            success = true;
        } catch (Throwable e) {
            error = e;
        }

        return success;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return saveImage();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result.booleanValue()) {
            Toast.makeText(
                    context,
                    "圖片成功被儲存於：\n"
                            + savedFile,
                    Toast.LENGTH_SHORT).show();
        } else {
            error.printStackTrace();
            Toast.makeText(context,
                    "圖片儲存失敗！",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
