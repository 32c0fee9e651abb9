package hk.zalnovan.komicareader.board;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import hk.zalnovan.komicareader.update.DataDirs;

final class CacheClearTask extends AsyncTask<Integer, Integer, Void> {
    private HomeFragment boardFragment;
    // Taken at the start, so the result still shows after the screen has gone.
    private Context context;

    CacheClearTask(HomeFragment boardFragment) {
        this.boardFragment = boardFragment;
        context = boardFragment.getActivity().getApplicationContext();
    }

    @Override
    protected Void doInBackground(Integer... params) {

        File[] cachedImages = DataDirs.cacheDir
                .listFiles();

        // Progress is reported once per tenth of the files, rounded up. For example, 100 files give
        // a slice of 10, which produces ten steps shown as 10% to 100%, and 25 files a slice of 3.
        // Fewer than 10 files use a slice of 1.
        int sliceCount = cachedImages.length / 10 == 0 ? 1
                : (cachedImages.length + 9) / 10;
        int progress = 0;
        int count = 0;

        // Report 0%
        publishProgress(progress);

        for (File image : cachedImages) {
            // The delete result is not checked, and the count advances either way.
            image.delete();

            count++;

            // Report progress for every tenth of the files
            if (count % sliceCount == 0) {
                publishProgress(++progress);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        Toast.makeText(context, "暫存清空完畢!",
                Toast.LENGTH_LONG).show();

        // Recomputes the size so the text reflects the emptied cache.
        boardFragment.refreshCacheInfo();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        boardFragment.cacheUsageText.setText("清理暫存檔中 - " + values[0] * 10
                + "%");
    }
}
