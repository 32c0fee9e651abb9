/*
 * Reads the cache size off the main thread and then, back on it, writes that number into the
 * fragment's cache usage text, labelled as KB.
 */
package hk.zalnovan.komicareader.board;

import android.os.AsyncTask;

import hk.zalnovan.komicareader.Downloaders.CacheManager;

final class CacheSizeTask extends AsyncTask<Void, Void, Integer> {
    private HomeFragment boardFragment;

    CacheSizeTask(HomeFragment boardFragment) {
        this.boardFragment = boardFragment;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return CacheManager.getCachedSize();
    }

    @Override
    protected void onPostExecute(Integer result) {
        boardFragment.cacheUsageText.setText("你有" + result
                + "KB的暫存檔在指定位置之中");
    }
}
