package hk.zalnovan.komicareader.update;

import android.util.SparseArray;

import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.board.MessageHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts FetchTask downloads and holds the table of sites that need a cookie first. The three
 * fetch methods differ only in which task fields they set. A referer enables the cookie-site
 * rewrite, and useCache switches to cache-first reading and image caching. registerKnownSites must
 * run before fetching for the rewrite to trigger.
 */
public final class RemoteFetcher {
	/**
	 * Keyed by a referer URL's hash code; the values are empty because only the presence of a key
	 * is checked.
	 */
	static SparseArray cookieSites;

	public static String fetchCookie(String url) throws IOException{
		final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so Set-Cookie comes from the first response rather than from
		// a redirect target.
		con.setInstanceFollowRedirects(false);
		con.setConnectTimeout(Settings.connectTimeout);
		con.setReadTimeout(Settings.connectTimeout);
	    // getInputStream sends the request; the body itself is never read.
	    con.getInputStream();
		return con.getHeaderField("Set-Cookie");
	}
	
	public static void registerKnownSites(){
		cookieSites.append("http://2nyan.org/hanime/".hashCode(), "");
		cookieSites.append("http://2nyan.org/toy/".hashCode(), "");
		cookieSites.append("http://2nyan.org/know/".hashCode(), "");
		cookieSites.append("http://2nyan.org/gifura/".hashCode(), "");
		cookieSites.append("http://2nyan.org/".hashCode(), "");
		cookieSites.append("http://2nyan.org/".hashCode(), "");
	}

	public static void fetch(MessageHandler listener, String url){
		// No referer is set, so tryMirror never applies to this fetch.
		FetchTask task = new FetchTask();
		task.listener = listener;
		task.url = url;
		task.start();
	}
	
	public static void fetchWithReferer(MessageHandler listener,
			String url, String referer){
		FetchTask task = new FetchTask();
		task.listener = listener;
		task.url = url;
		task.referer = referer;
		task.start();
	}

	// Images and thumbnails: a cached copy is used first, and a download is cached without a
	// trailer, so saving and sharing can use the file as it is.
	public static void fetchImage(MessageHandler listener, String url, String referer){
		FetchTask task = new FetchTask();
		task.listener = listener;
		task.url = url;
		task.referer = referer;
		task.useCache = true;
		task.start();
	}
	
	static {
		// Created when the class loads, so registerKnownSites and FetchTask can use it without a
		// null check.
		cookieSites = new SparseArray();
	}
}
