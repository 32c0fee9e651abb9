package hk.zalnovan.komicareader.update;

import android.os.Looper;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.Downloaders.UserAgentGenerator;
import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.board.MessageHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Downloads one URL on its own thread and reports to a MessageHandler with numeric codes: 1 at
 * each start, 904 with progress, 2 with the bytes, 6 or 706 when a cached copy is used, and 4 or
 * 44 with error text. fetchLoop calls itself after a cookie-site rewrite or a same-protocol
 * redirect, and url, cookie and rewritten carry into that call. Downloads are written back through
 * CacheManager, so later requests can be conditional.
 */
final class FetchTask implements Runnable {

	MessageHandler listener;
	String url;
	String referer;
	boolean useCache = false;
	/**
	 * Set once the cookie-site rewrite has run, so the recursive fetchLoop does not rewrite again.
	 */
	private boolean rewritten = false;
	private long contentLength=0;
	private String cookie;
	FetchTask(){}

	private byte[] readAll(InputStream is) throws IOException{
		final BufferedInputStream in = new BufferedInputStream(is);
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		float progress = 0f;
		int read;
		while ((read = in.read(buffer)) != -1) {
			bout.write(buffer, 0, read);
			progress += read;
			// Progress is bytes read over contentLength as a percentage, so 512 of 2048 bytes
			// sends 25.
			listener.send(904, progress / contentLength * 100f);
		}
		bout.close();
		is.close();
		in.close();
		return bout.toByteArray();
	}
	
	private boolean tryMirror() throws IOException{
		// some boards need a cookie first and are fetched from another path
		boolean tookEffort = false;
		// Applies only to page fetches that have a referer whose hash is registered in
		// RemoteFetcher.cookieSites.
		if (!rewritten && referer != null && !useCache 
				&& RemoteFetcher.cookieSites.get(referer.hashCode())!=null) {
			// The cookie URL puts "~" before the referer's path after "org/", so a referer ending
			// "org/toy/" gives ".../~toy/". The page URL keeps only its query, so "...?res=5"
			// becomes ".../boylove/?res=5".
			cookie = RemoteFetcher.fetchCookie("http://2nyan.org/~"+referer.substring(referer.indexOf("org/")+4));
			url = "http://2nyan.org/boylove/" + url.substring(url.indexOf('?'));			
			rewritten = true;
			// The recursive call does the download, and returning true tells fetchLoop to end its
			// own pass.
			fetchLoop();
			tookEffort = true;
		}
		return tookEffort;
	}

	/**
	 * Downloads the url, falling back to the local cache, and sends the result to the listener.
	 * @throws IOException
	 */
	private void fetchLoop() throws IOException {
		InputStream is = null;
		boolean saveCache = true;
		for (;;) {
			listener.send(1, null);

			if (useCache) {
				//return cache first
				if (CacheManager.getCachedPath(url)!=null) {
					is = CacheManager.getCacheVersion(url);
					listener.send(2, readAll(is));
					break;
				}
			}
			if (tryMirror()) break;
			
			//for mirror sites,
			String[] mirrored = SiteTables.findMirror(url);
			boolean useMirror = mirrored != null;
			if (useMirror) {
				url = url.replace(mirrored[1], mirrored[0]);
			}
			HttpURLConnection con;
			con = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (url.startsWith("https")) {
					try {
						((HttpsURLConnection) con).setSSLSocketFactory(new TlsSocketFactory());
					} catch (KeyManagementException | NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
				}
				con.setConnectTimeout(Settings.connectTimeout);
				con.setReadTimeout(Settings.connectTimeout);
	
				con.setRequestProperty("User-Agent", UserAgentGenerator.newUserAgent());
				if (useMirror) {
					con.setRequestProperty("Host", mirrored[1]);
				}
				if (referer != null) {
					con.setRequestProperty("Referer", referer);
				}
				if (cookie != null) {
					con.setRequestProperty("Cookie", cookie);
				}

				// if local cache exists, check if server side version has been
				// updated
				Object[] lastCheckTimeEtag = CacheManager.getLastUpdate(url);
				if (lastCheckTimeEtag != null) {
					// Element 0 holds the stored modification time and element 1 the ETag, which
					// may be null.
					con.setIfModifiedSince((Long) lastCheckTimeEtag[0]);
					if (lastCheckTimeEtag[1]!=null) {
						con.setRequestProperty("If-None-Match",
								(String) lastCheckTimeEtag[1]);
					}
				}
				is = con.getInputStream();

				// The IOExceptions thrown in this switch are still inside the try, so the catch
				// below serves a cached copy when one exists; they reach run() only when there is
				// none.
				switch(con.getResponseCode()){
				case -1:
					throw new IOException("發生偶發性的網絡中斷，請嘗試重新整理");
				case HttpURLConnection.HTTP_OK:
					contentLength = con.getContentLength();
					break;
				case HttpURLConnection.HTTP_MOVED_PERM:
					// 如果沒有跳到其他協議, 顯式重定向
					String newLocation = con.getHeaderField("Location");

					if (newLocation.startsWith(con.getURL().getProtocol()
							.toLowerCase())) {
						con.disconnect();
						is.close();

						// The recursive call keeps referer, cookie and rewritten, and return skips
						// reading this response.
						url = newLocation;
						fetchLoop();
						return;
					}
					// A redirect to another protocol falls through, and the 301 response body is
					// read as the result.
					break;
				case HttpURLConnection.HTTP_NOT_MODIFIED:
					is = CacheManager.getCacheVersion(url);
					listener.send(6, null);
					// The cached copy is already stored, so nothing is written back.
					saveCache = false;
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
				case HttpURLConnection.HTTP_NOT_FOUND:
					throw new FileNotFoundException("找不到網頁；討論版可能暫時失靈:\n"
							+ con.getResponseCode() + " \n" + url);
				}
			} catch (SSLException e) {
				// a certificate or handshake failure is an error: not served from the cache, not retried elsewhere
				throw e;
			} catch (IOException e) {
				// Any other IO failure falls back to the cached copy, sends 706 and skips
				// rewriting the cache; with no cached copy, the original exception propagates.
				e.printStackTrace();
				is = CacheManager.getCacheVersion(url);
				if (is == null) {
					throw e;
				} 
				saveCache = false;
				listener.send(706, null);
			}

			byte[] resultRaw = readAll(is);
			listener.send(2, resultRaw);

			// With useCache set, the bytes go to the image cache without HTTP metadata; otherwise
			// Last-Modified and ETag are kept for the next conditional request.
			if (saveCache) {
				if (!useCache) {
					CacheManager.writeNewCache(url, resultRaw, con.getLastModified(),
							con.getHeaderField("ETag"));
				} else {
					CacheManager.writeImgCache(url, resultRaw);
				}
			}
			// Every path leaves the loop after one pass.
			break;
		}
	}

	public void start() {
		// Each call starts a new thread running the same task fields.
		new Thread(this).start();
	}
	
	@Override
	public final void run() {

		try {
			// A new thread has no Looper, and preparing one lets the fallback MessageHandler be
			// created on this thread.
			Looper.prepare();
			if (listener == null) {
				listener = new MessageHandler(null);
			}
			fetchLoop();
		} catch (SocketTimeoutException e) {
			// The catch order matters: these IOException subclasses must precede IOException
			// itself, and Error is also caught, so every failure reaches the listener.
			listener.send(4, e.toString() + "\n你或是伺服器的網絡連線太慢，請嘗試：");
		} catch (FileNotFoundException e) {
			listener.send(44, e.toString());
		} catch (UnknownHostException e) {
			listener.send(4, e.toString() + "\n你並未連上網絡，或者此討論版的網址可能已經改變");
		} catch (IOException e) {
			listener.send(4, e.toString() + "\n出現與IO相關的錯誤!");
		} catch (Exception e) {
			listener.send(4, e.toString() + "\n出現不明的錯誤,請先嘗試重新整理");
		} catch (Error e) {
			listener.send(4, e.toString() + "\n出現嚴重錯誤!");
		} 
	}
	
}
