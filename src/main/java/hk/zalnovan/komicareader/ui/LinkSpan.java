package hk.zalnovan.komicareader.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Forwards the URL to the cache's openLink rather than opening it itself.
 */
final class LinkSpan extends ClickableSpan {
	private String url;
	private HtmlSpanCache cache;

	LinkSpan(HtmlSpanCache cache, String url) {
		this.cache = cache;
		this.url = url;
	}

	@Override
	public final void onClick(View widget) {
		cache.openLink(url);
	}
}
