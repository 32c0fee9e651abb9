/*
 * Fetches one thumbnail for a row, keeps the row position that the image view's tag held at
 * creation, and takes results through a MessageHandler. Downloaded bytes are decoded by
 * DecodeTask, which reports success or failure back to onResult. The image view is changed only
 * while its tag still equals that position, so a view recycled for another row is left alone.
 */
package hk.zalnovan.komicareader.ui;

import android.widget.ImageView;

import hk.zalnovan.komicareader.board.MessageHandler;
import hk.zalnovan.komicareader.board.ResultCallback;
import hk.zalnovan.komicareader.update.RemoteFetcher;

final class ThumbLoader implements ResultCallback {
	final ContentAdapter adapter;
	private ImageView imageView;
	int position;
	MessageHandler handler;

	public ThumbLoader(ContentAdapter adapter, ImageView img, String url) {
		this.adapter = adapter;
		imageView = img;
		// The tag must already be set to the post index before construction; ContentAdapter does
		// this before creating the loader.
		position = (Integer) img.getTag();
		handler = new MessageHandler(this);
		RemoteFetcher.fetchImage(handler, url, adapter.referer);
	}

	@Override
	public final void onResult(int code, Object data) {
		if (imageView != null) {
			int now, tag;
			switch (code) {
			case 2:
				byte[] bytes = (byte[]) data;
				// Decoding runs off the callback's thread; DecodeTask reports back with code 7 or
				// 4.
				new Thread(new DecodeTask(this, bytes)).start();
				break;
			case 4:
			case 44:
				// A failure shows the alert icon only if the view still shows this post.
				if ((Integer) imageView.getTag() == position)
					imageView.setImageResource(android.R.drawable.ic_dialog_alert);
				break;
			case 7:
				now = position;
				tag = (Integer) imageView.getTag();
				// Compares positions so that a late result does not overwrite a view that was
				// rebound to another row.
				if (now == tag) {
					 imageView.setImageBitmap(adapter.bitmaps[position]);
					ContentAdapter.fitImage(adapter.bitmaps[position], imageView);
				}
				break;
			}
		}
	}
}
