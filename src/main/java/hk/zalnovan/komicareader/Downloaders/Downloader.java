/*
 * Fetches URLs on background threads and reports to a Msger through the DOWNLOAD_ codes, plus code
 * 904 with a progress percent. Each startDownload builds one AsyncDownload, whose run prepares a
 * Looper, calls download and maps each exception type to a code and a user message. download
 * serves a cached image directly; otherwise it sends a conditional GET built from the cached
 * last-update time and ETag. On IO failure it falls back to the cached copy, and it stores fresh
 * bodies through CacheManager. A referral listed in cookies makes chkCookies fetch a cookie,
 * rewrite the URL and run download once more.
 */
package hk.zalnovan.komicareader.Downloaders;

import android.os.Looper;
import android.util.SparseArray;

import hk.zalnovan.komicareader.Fragments.Msger;
import hk.zalnovan.komicareader.Setting;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.ConnectionClosedException;

public class Downloader {

	public static final int DOWNLOAD_STARTED = 1;
	public static final int DOWNLOAD_DOWNLOADED = 2;
	public static final int DOWNLOAD_EXCEPTION = 4;
	public static final int DOWNLOAD_NOTFOUND = 44;
	public static final int DOWNLOAD_NOTCHANGED = 6;
	
	public static final int DOWNLOAD_OFFLINE_MODE = 706;
	
	
	/**
	 * Only the keys matter: the hashCode of a referral URL, whose presence triggers chkCookies.
	 * The repeated last key just replaces the same entry.
	 */
	private static SparseArray<String> cookies = new SparseArray<String>();


	public static void init()
	{
		cookies.append("http://2nyan.org/hanime/".hashCode(), "");
		cookies.append("http://2nyan.org/toy/".hashCode(), "");
		cookies.append("http://2nyan.org/know/".hashCode(), "");
		cookies.append("http://2nyan.org/gifura/".hashCode(), "");
		cookies.append("http://2nyan.org/".hashCode(), "");
		cookies.append("http://2nyan.org/".hashCode(), "");
	}
	
	public static void startDownload(Msger cb, String url)
	{
		AsyncDownload dl = new AsyncDownload();
		dl.msger = cb;
	    dl.url = url;
		dl.start();
	}
	
	public static void startDownload(Msger cb, String url, String ref)
	{
		AsyncDownload dl = new AsyncDownload();
		dl.msger = cb;
	    dl.url = url;
	    dl.referral = ref;
		dl.start();
	}
	
	public static void startDownloadImg(Msger cb, String url, String ref)
	{
		AsyncDownload dl = new AsyncDownload();
		dl.msger = cb;
	    dl.url = url;
	    dl.referral = ref;
	    dl.isImg = true;
		dl.start();
	}
	
	
	private static class AsyncDownload implements Runnable{

		private Msger msger;
		private String url;
		private String referral;
		private boolean isImg = false;
		private String cookie;
		/**
		 * Set once chkCookies has rewritten the URL, so the recursive download does not rewrite it
		 * again.
		 */
		private boolean chked = false;
		private long size = 0;
		
		public AsyncDownload() {
		}		

		public void start()
		{
			new Thread(this).start();
		}
		
		@Override
		public void run() 
		{
			try {
				// Each run uses a new thread, so this prepare call happens once per thread.
				Looper.prepare();
				if(msger == null)
					msger = new Msger(null);
					
				download();
			} catch (SocketTimeoutException e) {
				msger.run(DOWNLOAD_EXCEPTION, e.toString() 
						+ "\n" + "你或是伺服器的網絡連線太慢，請嘗試：");
			} catch (FileNotFoundException e) {
				msger.run(DOWNLOAD_NOTFOUND, e.toString());
			} catch (UnknownHostException e) {
				msger.run(DOWNLOAD_EXCEPTION, e.toString() 	+ "\n" +
						"你並未連上網絡，或者此討論版的網址可能已經改變");
			} catch (IOException e) {
				e.printStackTrace();
				msger.run(DOWNLOAD_EXCEPTION, e.toString() + "\n" +
						"出現與IO相關的錯誤!");
			} catch (Exception e) {
				e.printStackTrace();
				msger.run(DOWNLOAD_EXCEPTION, e.toString() + "\n" +
						"出現不明的錯誤,請先嘗試重新整理");
			} catch (Error e) {
				msger.run(DOWNLOAD_EXCEPTION, e.toString() + "\n" +
						"出現嚴重錯誤!");
			}
		}
		
		private boolean chkCookies() throws IOException
		{
			if(chked == false && referral != null )
				if(!isImg && cookies.get(referral.hashCode()) != null)
				{
					String refUrl = "http://2nyan.org/~" + referral.substring(referral.indexOf("org/")+4);
					cookie = getCookie(refUrl);
	
					// The query from '?' onward is moved onto a fixed board path; a URL without
					// '?' makes indexOf return -1 and substring throw.
					url = "http://2nyan.org/boylove/" + url.substring(url.indexOf('?'));
						
					chked = true;
					// The recursive call sends DOWNLOAD_STARTED again and then takes the normal
					// request path, because chked now stops another rewrite.
					download();
					return true;
				}
			return false;
		}

		private void download() throws IOException {
			
			msger.run(DOWNLOAD_STARTED);
			
			if(isImg)
			{
				String cache = CacheManager.getCachedPath(url);
				if( cache != null)
				{
					// A cached image is answered without any network request.
					msger.run(DOWNLOAD_DOWNLOADED, 
							getData(CacheManager.getCacheVersion(url)));
					return;
				}
			}
			
			
			if(chkCookies() == false)
			{
				InputStream in;
				
				String[] ipAndHost = SpecialBoard.chk_hostname(url);
				boolean isCustomIP = (ipAndHost!=null);
				if(isCustomIP)
				{					
					// The hostname is swapped for its IP while the Host header keeps the name, so
					// the cache key below uses the IP form.
					url = url.replace(ipAndHost[1], ipAndHost[0]);
				}
				
				
				HttpURLConnection ucon = null;
				boolean writeFile = true;
				
				try {	
					ucon = (HttpURLConnection) new URL(url).openConnection();
				
					ucon.setConnectTimeout(Setting.connectTimeout);
					ucon.setReadTimeout(Setting.connectTimeout);
	
					ucon.setRequestProperty("User-Agent", 
							UserAgentGenerator.newUserAgent());
					
					if(isCustomIP)
						ucon.setRequestProperty("Host", ipAndHost[1]);
					
					if(referral != null)
						ucon.setRequestProperty("Referer", referral);
					
					if(cookie != null)
					{
						ucon.setRequestProperty("Cookie", cookie);
					}
					
	
	
					// This uses the same URL string as the later writeNewCache, so the stored
					// trailer matches this request.
					Object[] beforeModify = CacheManager.getLastUpdate(url);
					if(beforeModify != null)
					{
						ucon.setIfModifiedSince((Long) beforeModify[0]);
						
						if(beforeModify[1] != null)
							ucon.setRequestProperty("If-None-Match", 
									(String) beforeModify[1]);
					}
					
					in = ucon.getInputStream();
					
					switch(ucon.getResponseCode())
					{
					case HttpURLConnection.HTTP_NOT_MODIFIED:
						
						in = CacheManager.getCacheVersion(url);
						msger.run(DOWNLOAD_NOTCHANGED);
						writeFile = false;
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
					case HttpURLConnection.HTTP_FORBIDDEN:
						throw new FileNotFoundException("找不到網頁；"
	      		 				+"討論版可能暫時失靈:\n"
	      		 				+ucon.getResponseCode() + " "
	      		 				+ "\n" + url);
					case HttpURLConnection.HTTP_OK:
						// Sets the divisor for progress, for example 512 of 2048 bytes reports 25.
						size = ucon.getContentLength();
						break;
					case -1:
						throw new ConnectionClosedException(
								"發生偶發性的網絡中斷，"
								+"請嘗試重新整理");
					default:
						hk.zalnovan.komicareader.System.out.println(ucon.getResponseCode());
					}
					hk.zalnovan.komicareader.System.out.println(ucon.getResponseCode());
				} catch (IOException e) 
				{
					e.printStackTrace();
					// Any IO failure falls back to the cached copy and signals offline mode; it is
					// rethrown only when nothing is cached, and run then reports it.
					writeFile = false;
					in = CacheManager.getCacheVersion(url);
					
					if(in == null)
					{
						throw e;
					}
					else
					{
						msger.run(DOWNLOAD_OFFLINE_MODE);
					}
				}
				
				byte[] data = getData(in);
				msger.run(DOWNLOAD_DOWNLOADED, data);
				
				
				if(writeFile)
				{
					if(!isImg)
						CacheManager.writeNewCache(url, 
								data, 
								ucon.getLastModified(),
								ucon.getHeaderField("ETag")
								);
						
					else
						CacheManager.writeImgCache(url, data);	
				}					
			}	
		}
		
		/**
		 * Reads the whole stream into memory and sends code 904 with the percent read after each
		 * chunk of up to 1024 bytes.
		 */
		private  byte[] getData(InputStream in) throws IOException
		{
			BufferedInputStream input = new BufferedInputStream(in);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int count;
			float readsize = 0;
			while(( count = input.read(buff)) != -1)
			{
				output.write(buff, 0, count);
				readsize += count;
				// progress in percent
				msger.run(904, 
						readsize / size * 100);
			}
			output.close();
			in.close();
			input.close();
			return output.toByteArray();
		}
	}
	
	public static String getCookie(String str) throws IOException
	{
		URL url = new URL(str);
		 HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
		    // Redirects are not followed, so the Set-Cookie header is read from the first
		    // response.
		    ucon.setInstanceFollowRedirects(false);
		    ucon.setConnectTimeout(Setting.connectTimeout);
		    ucon.setReadTimeout(Setting.connectTimeout);
		    ucon.getInputStream();
		    return ucon.getHeaderField("Set-Cookie");
	}

	
}
