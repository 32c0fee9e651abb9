/*
 * Downloads an image through RemoteFetcher and handles the reply in onResult via the loader. If
 * the bytes are an HTML page, the image address is taken from it and fetched again; failing that,
 * the page runs in a hidden WebView that reports back through JavascriptBridge. Decoded images go
 * to a new FrameView for painting. FrameView and ScaleListener read and write this view's package
 * fields directly.
 */
package hk.zalnovan.komicareader.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.board.MessageHandler;
import hk.zalnovan.komicareader.board.ResultCallback;
import hk.zalnovan.komicareader.update.RemoteFetcher;
import hk.zalnovan.komicareader.update.SiteTables;

public final class PageView extends RelativeLayout implements ResultCallback {
	private FrameView frameView;
	private byte[] data;
	Bitmap bitmap;
	Movie movie;
	String url;
	private String html;
	boolean isGif;
	int duration;
	int viewWidth, viewHeight, imageWidth, imageHeight;
	/**
	 * The offsets are in image pixels, because FrameView applies the scale before drawing;
	 * onTouchEvent keeps them between minus the max offsets and 0.
	 */
	float scale = 1, offsetX, offsetY;
	private float touchStartX, touchStartY, maxOffsetX, maxOffsetY;
	private Context context;
	private ProgressBar progressBar;
	private Object jsBridge = new JavascriptBridge(this);
	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleListener(this);
	private ScaleGestureDetector scaleDetector;
	MessageHandler loader;
	/**
	 * Shared with the FrameView thread, which zooms from tapCount and then resets both. Setting
	 * lastTouchTime to Long.MAX_VALUE makes the elapsed time negative until the next tap.
	 */
	long lastTouchTime = 0;
	int tapCount = 0;
	
	/**
	 * The pan limit is the overflow of the scaled image past the view, converted back to image
	 * pixels and floored at 0; for example, width 2000, scale 0.5 and view 600 give (1000 - 600) /
	 * 0.5 = 800.
	 */
	final void clampOffsets() {
		maxOffsetX = (float) (imageWidth * scale - viewWidth)  / scale;
		if (maxOffsetX < 0) maxOffsetX = 0;
		maxOffsetY = (float) (imageHeight * scale - viewHeight) / scale;
		if (maxOffsetY < 0) maxOffsetY = 0;
	}
	
	// Returns the image path found between the two site markers, or null if none is found.
	static String extractUrl(String htmlText) {
		String result = null;
		try {
			int begin = htmlText.indexOf(SiteTables.tokens[0]);
			int end = htmlText.indexOf(SiteTables.tokens[1], begin);
			// The result starts at the first marker and ends before the second; a missing marker
			// makes substring throw, so null is returned.
			result = htmlText.substring(begin, end);
		} catch (Exception e) {
			
		}
		return result;
	}
	
	public PageView(Context ctx, String url) {
		super(ctx);
		if (!url.startsWith("http")) url = "http:" + url;
		this.url = url;
		context = ctx;
		loader = new MessageHandler(this);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View v = inflater.inflate(R.layout.myimgview, this);
		progressBar = (ProgressBar) v.findViewById(R.id.pb_image);
		progressBar.setIndeterminate(true);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		RemoteFetcher.fetchImage(loader, url, url);
		scaleDetector = new ScaleGestureDetector(ctx, scaleListener);
	}

	public final void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (movie != null) movie = null;
		html = null;
		if (frameView != null) frameView.stop();
	}

	@Override
	public final void onResult(int type, Object result) {
		switch (type) {
			case 2: // downloaded data
				data = (byte[]) result;
				try {
					if (movie == null || bitmap == null) {
						// Only the first 96 bytes, or fewer for short data, are checked for htm or
						// script to tell a page from image data.
						String text = new String(data, 0, Math.min(96, data.length));
						if (text.contains("htm") || text.contains("script")) {
							html = new String(data);
						}
						// An HTML page instead of an image: find the real image address in it
						if (text.contains("htm") || text.contains("script")) {
							String redirUrl = extractUrl(html);
							if (redirUrl != null) {
								url = SiteTables.tokens[4] + redirUrl;
								url = "http://" + url;
								RemoteFetcher.fetchImage(loader, url, url);
							} else {
								progressBar.setIndeterminate(true);
								WebView wv = new WebView(context);
								wv.setVisibility(GONE);
								wv.addJavascriptInterface(jsBridge, "testobj");
								wv.getSettings().setJavaScriptEnabled(true);
								// tokens[2] in the page is replaced by tokens[7] with its '" pair
								// turned into testobj.testFunc, the name jsBridge is registered
								// under, so the page script calls JavascriptBridge.
								String combined = html.replace(SiteTables.tokens[2], SiteTables.tokens[7].replace("'\"", "testobj.testFunc"));
								wv.loadDataWithBaseURL("http://" + SiteTables.tokens[4] + "/", combined, null, "utf-8", null);	
							}
							break;
						} else if (url.contains(".gif")) {
							// The data is played as a Movie only if decoding gives a nonzero
							// width; otherwise it falls through to the bitmap decode below.
							movie = Movie.decodeByteArray(data, 0, data.length);
							duration = movie.duration();
							imageWidth = movie.width();
							imageHeight = movie.height();
							isGif = imageWidth != 0;
							
						}
						if (!isGif) {
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							imageWidth = bitmap.getWidth();
							imageHeight = bitmap.getHeight();
						}
					}
					
					// Images over 4096 pixels on either side are released and reported through
					// error case 4.
					if (imageWidth > 4096 || imageHeight > 4096) {
						release();
						throw new Exception("圖片過大,無法處理");
					} else {
						// Only an unzoomed image gets a fit scale. Width is checked first, so a
						// 2160-wide image on a 1080-wide screen gets 0.5; height is used only when
						// the width fits.
						if (scale == 1) {
							if (AppEntry.screenWidth < imageWidth) {
								scale = (float) AppEntry.screenWidth / (float) imageWidth;
							} else if(AppEntry.screenHeight < imageHeight) {
								scale = (float) AppEntry.screenHeight / (float) imageHeight;
							}
						} else {
							clampOffsets();
						}
						removeAllViews();
						frameView = new FrameView(this, context);
						addView(frameView);
						viewWidth = frameView.getWidth();
						viewHeight = frameView.getMeasuredHeight();
					}
				} catch (Exception e) {
					onResult(4, e);
				} catch (OutOfMemoryError e) {
					onResult(4, new OutOfMemoryError("沒有足夠的記憶體處理此圖檔!"));
				}
				break;
			case 904: // download progress
				progressBar.setIndeterminate(false);
				float percent = (Float) result;
				progressBar.setProgress((int) percent);
				break;
			case 4:
			case 44: // errors
				removeAllViews();
				TextView tv = new TextView(context);
				tv.setTextSize(24);
				String desc = result.toString();
				if (desc == null) desc = "";
				tv.setText("讀取圖片時發生錯誤!\n" + desc + "\n按此嘗試以其他應用開啟圖檔");
				tv.setOnClickListener(new OpenWithOtherAppListener(this));
				addView(tv);
				break;
		}
	}
	
	public final String getUrl() {
		return url;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean passEvent = true;
		int pc = event.getPointerCount();
		if (pc != 1) {
			// With two or more pointers the event goes only to the scale detector, which drives
			// ScaleListener.
			passEvent = scaleDetector.onTouchEvent(event);
		} else {
			float x = event.getX();
			float y = event.getY();
			switch(event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// MOVE adds the drag since the last event, then falls through so the current point
				// becomes the new start.
				offsetX += x - touchStartX;
				offsetY += y - touchStartY;
			case MotionEvent.ACTION_DOWN:
				touchStartX = x;
				touchStartY = y;
				break;
			case MotionEvent.ACTION_UP:
				tapCount++;
				lastTouchTime = System.currentTimeMillis();
				break;
			}
			
			// Going past a pan limit makes the method report the event unhandled, and the offsets
			// are then clamped back into range.
			if (offsetX > 0 || offsetY > 0 || offsetY < -maxOffsetY || offsetX < -maxOffsetX) {
				passEvent = false;
			}
			if (offsetX > 0) offsetX = 0;
			if (offsetY > 0) offsetY = 0;		
			if (offsetY < -maxOffsetY) offsetY = -maxOffsetY;
			if (offsetX < -maxOffsetX) offsetX = -maxOffsetX;
		}
		return passEvent;
	}
}
