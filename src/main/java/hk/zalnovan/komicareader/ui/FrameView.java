/*
 * Paints the owner PageView's image with the owner's scale and offsets, while its own thread
 * requests a redraw about every 33 ms until stop is called. GIFs are rendered frame by frame into
 * an offscreen bitmap. The same thread turns the owner's tap count into zoom changes and frees
 * that bitmap when it exits.
 */
package hk.zalnovan.komicareader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

final class FrameView extends View implements Runnable {
	private PageView view;
	/**
	 * Volatile so the drawing thread sees the false written by stop from the UI thread and leaves
	 * its loop.
	 */
	private volatile boolean running = true;
	private Bitmap buffer;
	private Canvas bufferCanvas;
	private int frameIndex = 0;
	public FrameView(PageView owner, Context ctx) {
		super(ctx);
		view = owner;
		if (view.isGif) {
			buffer = Bitmap.createBitmap(view.imageWidth, view.imageHeight, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
		}
		new Thread(this).start();
	}
	
	public final void stop() {
		running = false;
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.save();
		canvas.scale(view.scale, view.scale);
		if (view.isGif) {
			// Movie time advances 33 ms per draw, matching the redraw period; for example, index 3
			// shows time 99, and the index restarts once the time passes the movie's duration.
			int frameTime = frameIndex * 33;
			frameIndex++;
			view.movie.setTime(frameTime);
			view.movie.draw(bufferCanvas, 0, 0);
			if (frameTime > view.duration) {
				frameIndex = 0;
			}
			canvas.drawARGB(0xff, 0, 0, 0);
			canvas.drawBitmap(buffer, view.offsetX, view.offsetY, null);
		} else {
			canvas.drawBitmap(view.bitmap, view.offsetX, view.offsetY, null);
		}
		canvas.restore();
	}
	
	@Override
	protected final void onSizeChanged(int viewWidth, int viewHeight, int oldWidth, int oldHeight) {
		// Stores the laid-out size in the owner, where clampOffsets reads it to compute the pan
		// limits.
		view.viewWidth = viewWidth;
		view.viewHeight = viewHeight;
	}

	@Override
	public final void run() {
		while (running) {
			postInvalidate();
			try {
				Thread.sleep(33);
			} catch (InterruptedException e) {
			}
			
			// Taps counted within 400 ms: two zoom in, more zoom out
			long diffTime = System.currentTimeMillis() - view.lastTouchTime;
			if (diffTime > 400) {
				if (view.tapCount > 1) {
					switch(view.tapCount) {
					case 1:
						break;
					case 2:
						view.scale *= 1.5;
						break;
					case 3:
					default:
						view.scale /= 1.5;
					}
					view.clampOffsets();
				}
				view.tapCount = 0;
				view.lastTouchTime = Long.MAX_VALUE;
			}
		}
		if (buffer != null) {
			buffer.recycle();
			buffer = null;
		}
	}
}
