/*
 * Lets WebView JavaScript pass in a string that becomes an http URL, which is stored on the
 * PageView before an image fetch starts through its loader.
 */
package hk.zalnovan.komicareader.ui;

import android.webkit.JavascriptInterface;

import hk.zalnovan.komicareader.update.RemoteFetcher;
import hk.zalnovan.komicareader.update.SiteTables;

final class JavascriptBridge {
	private PageView view;
	JavascriptBridge(PageView view) {
		this.view = view;
	}
	@JavascriptInterface
	public final void testFunc(String param) {
		String redirUrl = PageView.extractUrl(param);
		// The extracted part is appended after the scheme and the entry at SiteTables.tokens[4],
		// so it is treated as the rest of the URL.
		redirUrl = "http://" + SiteTables.tokens[4] + redirUrl;
		view.url = redirUrl;
		RemoteFetcher.fetchImage(view.loader, redirUrl, redirUrl);
	}
}
