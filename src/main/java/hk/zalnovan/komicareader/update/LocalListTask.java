/*
 * Runnable that fills a ListLoader's listStream from CacheManager's cached copy of the list page.
 * It falls back to the packaged raw resource, then parses, closes the stream and sends code 200 to
 * the loader's callback.
 */
package hk.zalnovan.komicareader.update;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.R;

final class LocalListTask implements Runnable {
	private ListLoader loader;

	LocalListTask(ListLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		try {
				loader.listStream=CacheManager.getCacheVersion("http://list-source.example/p/blog-page.html");
				if(loader.listStream==null){
					loader.listStream=SiteTables.appContext.getResources().openRawResource(R.raw.locallist);
				}
				loader.parseBoard();
				loader.listStream.close();
				// This is reached only when parsing and closing succeed. On any exception the
				// stack trace is printed and no message is sent.
				loader.callback.send(200, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
