/*
 * Decodes downloaded image bytes on its own thread, stores the bitmap in the adapter's shared
 * array at the loader's position, and reports the outcome through the loader's handler.
 */
package hk.zalnovan.komicareader.ui;

import android.graphics.BitmapFactory;

final class DecodeTask implements Runnable {
	private byte[] bytes;
	private ThumbLoader loader;
	DecodeTask(ThumbLoader loader, byte[] bytes) {
		this.loader = loader;
		this.bytes = bytes;
	}

	@Override
	public final void run() {
		try {
			loader.adapter.bitmaps[loader.position] = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length);
			loader.handler.send(7, null);
		} catch (Throwable e) {
			loader.handler.send(4, null);
		}
	}
}
