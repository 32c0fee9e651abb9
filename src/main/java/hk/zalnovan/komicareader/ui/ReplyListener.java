/*
 * Handles taps on reply links in post text by showing the post they refer to in the adapter's
 * shared dialog.
 */
package hk.zalnovan.komicareader.ui;

import hk.zalnovan.komicareader.parser.HtmlUtils;
import hk.zalnovan.komicareader.parser.PostData;

final class ReplyListener implements LinkListener {
	private PostData post;
	private ContentAdapter adapter;

	ReplyListener(ContentAdapter adapter, PostData post) {
		this.adapter = adapter;
		this.post = post;
	}

	@Override
	public final void onLink(String uri) {
		adapter.ignoreClick = true;
		// The referenced post number is the first number in the URI; a result of "0" opens
		// nothing.
		String id = HtmlUtils.firstNumber(uri);
		if (!id.equals("0")) {
			// The post index is looked up by the hash code of the number string, the same way the
			// post's threadIndex is keyed.
			int index = post.threadIndex.get(id.hashCode());
			adapter.dialog.setTitle("留言" + uri);
			adapter.dialog.setMessage(adapter.spanCache.getSpannable(index));
			adapter.dialog.show();
		}
	}
}
