/*
 * Shows one downloaded image as a pannable, zoomable view, or an error text when it fails. The
 * constructor starts a download through Downloader with this view's Msger, and results come back
 * in doMsg. doMsg either decodes the bytes in displayImage or, when they look like an HTML page,
 * pulls a real image address from that page and downloads again. It finds the address directly or
 * by running the page in a hidden WebView. Decoded images are drawn by the inner GIFView, whose
 * thread repaints every 33 ms and also turns bursts of taps into zoom steps. The pan offset
 * ptX/ptY, scale and the bounds maxPtx/maxPty are shared by the touch handlers, the tap logic and
 * onDraw.
 */
package hk.zalnovan.komicareader.Widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.Downloaders.Downloader;
import hk.zalnovan.komicareader.Downloaders.FilePathHelper;
import hk.zalnovan.komicareader.Downloaders.SpecialBoard;
import hk.zalnovan.komicareader.Fragments.Msger;
import hk.zalnovan.komicareader.R;

import java.io.File;
import java.io.IOException;

public class MyImageView extends RelativeLayout implements Msger.MsgerCallBack {
    private Context context;
    private Msger msg;
    private Bitmap bm;
    private int iw, ih, w, h;
    private boolean isAnimated;
    private float maxPtx, maxPty, ptX, ptY, scale = 1.0f, lastX, lastY;
    private String url;
    private ProgressBar pb;
    private Movie mv;
    private int dur;
    private String data;
    private byte[] imgData;
    private WebView wv;
    /**
     * Bridge object exposed to the hidden WebView as testobj. The rewritten page script calls
     * testFunc with text containing the image address, which is handled like extractHTML but first
     * drops the cache entry for the old url.
     */
    private Object jsEval = new Object() {
                @JavascriptInterface
                public void testFunc(String data) {
                    String tmpurl = extractUrl(data);
                    tmpurl = "http://" + SpecialBoard.keyword[4] + tmpurl;
                    hk.zalnovan.komicareader.System.out.println(url);
                    // The old url's cache entry held the HTML page, so it is deleted before url is
                    // switched to the image address.
                    CacheManager.deleteCache(url, null);
                    url = tmpurl;
                    Downloader.startDownloadImg(msg, tmpurl, tmpurl);
                }
            };

    public MyImageView(Context context, String url) {
        super(context);
        if (!url.startsWith("http")) {
            url = "http:" + url;
        }
        this.url = url;
        this.context = context;
        msg = new Msger(this);
        inflatView();

        Downloader.startDownloadImg(msg, url, url);
        detector = new ScaleGestureDetector(context, multiTouchHandle);
    }

    private void inflatView() {
        // The cast requires context to be an Activity. The progress bar stays indeterminate until
        // the first progress message arrives.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        pb = (ProgressBar) inflater.inflate(R.layout.myimgview, this).findViewById(R.id.pb_image);
        pb.setIndeterminate(true);
        pb.setMax(100);
        pb.setProgress(0);
    }

    @Override
    public void doMsg(int code, Object attach) {
        switch (code) {
            case Downloader.DOWNLOAD_DOWNLOADED:
                // Both the first download and any re-download after an HTML page end here, so
                // displayImage may run more than once for the same view.
                imgData = (byte[]) attach;
                displayImage();
                break;
            case Downloader.DOWNLOAD_EXCEPTION:
            case Downloader.DOWNLOAD_NOTFOUND:
                // Any decoded view is replaced by a tappable error message; displayImage also
                // routes its own failures here.
                removeAllViews();
                TextView tv = new TextView(context);
                tv.setTextSize(24);
                String msg = attach.toString();
                if (msg == null) {
                    msg = "";
                }
                tv.setText("讀取圖片時發生錯誤!\n" + msg + "\n按此嘗試以其他應用開啟圖檔");
                tv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_VIEW);
                        // The file name is built from the hex hash of the current url, which after
                        // an HTML page has been followed is the image address rather than the page
                        // address.
                        it.setDataAndType(Uri.fromFile(new File(FilePathHelper.cachedir, Integer
                                .toHexString(url.hashCode()))), "image/*");
                        getContext().startActivity(it);

                    }
                });
                addView(tv);
                break;
            case 904:
                // Progress messages carry a Float percentage; the first one switches the bar from
                // spinning to a determinate 0 to 100 fill.
                pb.setIndeterminate(false);
                float percentage = (Float) attach;
                pb.setProgress((int) percentage);
                break;
            default:
        }

    }

    private void displayImage() {
        try {
            if (mv == null || bm == null) {

                // HTML is checked before decoding, because a page served in place of the image
                // cannot be decoded as a picture.
                if (checkIsHtml()) {
                    getRealPath();
                    return;
                }

                // Only urls containing .gif are tried as a Movie; a zero width counts as not
                // animated and falls through to BitmapFactory.
                if (url.contains(".gif")) {
                    mv = Movie.decodeByteArray(imgData, 0, imgData.length);
                    dur = mv.duration();
                    iw = mv.width();
                    ih = mv.height();
                    isAnimated = iw != 0;
                }
                if (!isAnimated) {
                    bm = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                    iw = bm.getWidth();
                    ih = bm.getHeight();
                }
            }
            // Images wider or taller than 4096 pixels are released and reported as an error
            // through the catch below.
            if (iw > 4096 || ih > 4096) {
                recycle();
                throw (new Exception("圖片過大,無法處理"));
            }
            // An initial fit is chosen only while scale is still 1.0, so a user zoom survives
            // redraws. Width is checked first, e.g. a 720 wide screen and a 1440 wide image give
            // 0.5. Height is used only when the width fits, e.g. a 2000 tall image on a 1280 tall
            // screen gives 0.64.
            if (scale == 1.0f) {
                if (AppEntry.screenWidth < iw) {
                    scale = (float) AppEntry.screenWidth / iw;
                } else if (AppEntry.screenHeight < ih) {
                    scale = (float) AppEntry.screenHeight / ih;
                }
            } else {
                calcMaxPt();
            }
            removeAllViews();
            // The replaced view's drawing thread is stopped before a new one starts.
            if (gifView != null) {
                gifView.destroy();
            }
            gifView = new GIFView(context);
            addView(gifView);
            w = gifView.getWidth();
            h = gifView.getMeasuredHeight();

        } catch (Exception e) {
            doMsg(Downloader.DOWNLOAD_EXCEPTION, e);
        } catch (OutOfMemoryError e) {
            doMsg(Downloader.DOWNLOAD_EXCEPTION, new OutOfMemoryError("沒有足夠的記憶體處理此圖檔!"));
        }
    }

    /**
     * Detect html
     */
    private boolean checkIsHtml() throws IOException {
        // Only the first 96 bytes (fewer for short data) are inspected; a match keeps the whole
        // body as text in data for getRealPath.
        String teststr = new String(imgData, 0, Math.min(96, imgData.length));
        if (teststr.contains("htm") || teststr.contains("script")) {
            data = new String(imgData);
        }
        return teststr.contains("htm") || teststr.contains("script");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void getRealPath() {
            final String html = data;
            // A directly found address triggers a new download. Otherwise the page is run in an
            // invisible WebView whose script text is rewritten so that its call lands in
            // testobj.testFunc.
            if (!extractHTML(html)) {
                pb.setIndeterminate(true);
                wv = new WebView(context);
                wv.setVisibility(View.GONE);
                wv.addJavascriptInterface(jsEval, "testobj");
                wv.getSettings().setJavaScriptEnabled(true);
                wv.loadDataWithBaseURL("http://" + SpecialBoard.keyword[4] + "/", html.replace(SpecialBoard.keyword[2],
                        SpecialBoard.keyword[7].replace("'\"", "testobj.testFunc")), null, "utf-8", null);
        }
    }

    private boolean extractHTML(String html) {
        String tmpurl = extractUrl(html);
        if (tmpurl == null) {
            return false;
        } else {
            tmpurl = "http://" + SpecialBoard.keyword[4] + tmpurl;
            url = tmpurl;
            Downloader.startDownloadImg(msg, tmpurl, tmpurl);
            return true;
        }
    }

    /**
     * Substring from the index of keyword[0] up to the following keyword[1]
     */
    private String extractUrl(String html) {
        String url = null;
        try {
            // If either keyword is missing, indexOf gives -1, substring throws and the catch
            // leaves url null, which extractHTML reads as not found. A found result starts with
            // keyword[0] and stops before keyword[1].
            int first = html.indexOf(SpecialBoard.keyword[0]);
            int last = html.indexOf(SpecialBoard.keyword[1], first);
            url = html.substring(first, last);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Releases the decoded data, stops the GIFView drawing thread and destroys the WebView.
     */
    public void recycle() {
        if (bm != null) {
            bm.recycle();
            bm = null;
        }
        if (mv != null) {
            mv = null;
        }
        if (data != null) {
            data = null;
        }
        if (gifView != null) {
            gifView.destroy();
        }
        if (wv != null) {
            wv.destroy();
            wv = null;
        }
        hk.zalnovan.komicareader.System.out.println("Recycled");
    }

    public String getUrl() {
        return url;
    }

    /**
     * Has an effect only once an image is decoded: true rebuilds the GIFView, false removes it
     * from the layout.
     */
    public void isDrawing(boolean b) {
        if (bm != null || mv != null) {
            if (b) {
                displayImage();
            } else {
                removeAllViews();
            }
        }
    }

    private void calcMaxPt() {
        // The maximum pan distance is in unscaled image units, because onDraw scales the canvas
        // before drawing at ptX/ptY. For example, an image 1000 wide at scale 2 in a view 800 wide
        // gives (2000 - 800) / 2 = 600, and an image smaller than the view gives 0.
        maxPtx = (iw * scale - w) / scale;
        if (maxPtx < 0) {
            maxPtx = 0;
        }
        maxPty = (ih * scale - h) / scale;
        if (maxPty < 0) {
            maxPty = 0;
        }
    }

    private boolean checkBound() {
        // Offsets are kept between -maxPt and 0; the result is true only when no clamping was
        // needed.
        boolean cannotMove = (!(ptX > 0) && !(ptY > 0) && !(ptY < -maxPty) && !(ptX < -maxPtx));
        if (ptX > 0) {
            ptX = 0;
        }
        if (ptY > 0) {
            ptY = 0;
        }
        if (ptY < -maxPty) {
            ptY = -maxPty;
        }
        if (ptX < -maxPtx) {
            ptX = -maxPtx;
        }
        return cannotMove;
    }

    private ScaleGestureDetector detector;
    private ScaleGestureDetector.SimpleOnScaleGestureListener multiTouchHandle = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinch zoom multiplies the scale, clamps it to 0.1 to 5.0 and then recomputes the pan
            // bounds.
            scale *= detector.getScaleFactor();
            scale = Math.max(0.1f, Math.min(scale, 5.0f));
            calcMaxPt();
            return true;
        }
    };
    private long lastTouched = 0;

    private int totalTouchedCount = 0;
    private GIFView gifView;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 1) { // dont interrupt multitouch zooming
            final float xPt = event.getX();
            final float yPt = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = xPt;
                    lastY = yPt;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag moves the image by the finger delta since the last event.
                    ptX = (xPt - lastX + ptX);
                    ptY = (yPt - lastY + ptY);
                    lastX = xPt;
                    lastY = yPt;
                    break;
                case MotionEvent.ACTION_UP:
                    // Taps are only counted here; GIFView.run decides, 400 ms after the last one,
                    // whether they formed a double or triple tap.
                    totalTouchedCount++;
                    lastTouched = hk.zalnovan.komicareader.System.currentTimeMillis();
                    break;
            }
            // Returning the checkBound result reports the event as unhandled whenever the pan had
            // to be clamped at an edge.
            return checkBound();
        } else
            return detector.onTouchEvent(event);
    }

    /**
     * Two taps zoom in by 1.5x, and three or more zoom out by 1.5x. It is called from the drawing
     * thread only when more than one tap was counted.
     */
    private void doMultiTouchEvent() {
        hk.zalnovan.komicareader.System.out.println(totalTouchedCount);
        switch (totalTouchedCount) {
            case 1:
                break;
            case 2:
                scale *= 1.5;
                break;
            default:
                scale /= 1.5;
        }
        calcMaxPt();
    }

    /**
     * Draws the decoded image at the shared pan offset and scale; its own thread requests a redraw
     * every 33 ms and runs the tap timer.
     */
    private class GIFView extends View implements Runnable {
        public GIFView(Context context) {
            super(context);
            if (isAnimated) {
                // Movie frames are rendered into this full-size offscreen bitmap and then drawn
                // like a still image.
                tmpBmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
                tmpCanvas = new Canvas(tmpBmp);
            }
            new Thread(this).start();
        }

        private Canvas tmpCanvas;
        private Bitmap tmpBmp;

        private volatile boolean isDraw = true;
        private int frame = 0;

        public void destroy() {
            isDraw = false;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The view size feeds the outer class's pan bounds.
            MyImageView.this.w = w;
            MyImageView.this.h = h;
            calcMaxPt();
        }

        @Override
        protected void onDraw(Canvas canvas) {

            canvas.save();
            canvas.scale(scale, scale);
            if (isAnimated) {

                // Each draw advances the animation by 33 ms. With a 1000 ms duration, frame 31
                // (1023 ms) is shown and the next draw starts again at 0.
                int ms = (frame++) * 33;
                mv.setTime(ms);
                mv.draw(tmpCanvas, 0, 0);
                if (ms > dur) {
                    frame = 0;
                }
                // The black fill clears the previous frame around the bitmap.
                canvas.drawARGB(255, 0, 0, 0);
                canvas.drawBitmap(tmpBmp, ptX, ptY, null);
            } else {
                canvas.drawBitmap(bm, ptX, ptY, null);
            }
            canvas.restore();
        }

        @Override
        public void run() {
            while (isDraw) {
                postInvalidate();
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                }

                // lastTouched is set to Long.MAX_VALUE after each check, which makes the interval
                // negative until the next tap, so a burst of taps is handled only once.
                long intervel = hk.zalnovan.komicareader.System.currentTimeMillis() - lastTouched;
                if (intervel > 400) {
                    if (totalTouchedCount > 1) {
                        hk.zalnovan.komicareader.System.out.println(intervel);
                        doMultiTouchEvent();
                    }
                    totalTouchedCount = 0;
                    lastTouched = Long.MAX_VALUE;
                }

            }
            // The offscreen bitmap is released on this thread after destroy ends the loop.
            if (tmpBmp != null) {
                tmpBmp.recycle();
                tmpBmp = null;
            }
        }

    }
}
