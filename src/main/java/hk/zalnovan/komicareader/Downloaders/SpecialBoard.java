/*
 * Holds lookup tables about boards, most keyed by the hashCode of a URL or an element id:
 * redirects, subboard links, index file names, host-to-IP overrides, special php names, keywords
 * and index URLs. init starts a ListProcessor that parses the cached or packaged list on one
 * thread while the online list downloads. A freshly downloaded list is parsed again and its
 * summary is shown in a dialog. The chk_ lookups return null when nothing matches.
 */
package hk.zalnovan.komicareader.Downloaders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;

import hk.zalnovan.komicareader.Fragments.Msger;
import hk.zalnovan.komicareader.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SpecialBoard {
	
	private static String[] hostname;
	private static String[] ipAddr;
	public static SparseArray<String> specialPhpName = new SparseArray<String>();
	private static SparseArray<String> indexFilename;
	private static SparseArray<String[][]> subboards;
	
	private static SparseArray<String> redirect;
	public static String[] indexUrl;
	public static String[] keyword;
	
	static Context context;
	
	/**
	 * redirect is set only by parseList, so this must run after a list has been parsed.
	 */
	public static String chk_redirect(String url)
	{
		return redirect.get(url.hashCode());
	}
	
	public static String chk_indexFilename(String forum) {
		if(indexFilename != null){
			return indexFilename.get(forum.hashCode());
		}
		else return null;
	}

	/**
	 * The first host that the string contains wins; the result is {ip, host}, the order Downloader
	 * relies on for its replace.
	 */
	public static String[] chk_hostname(String forum) {
		if (hostname != null) {
			int i = 0;
			for (String host : hostname) {
				if (forum.contains(host)) {
					return new String[] { ipAddr[i], host };
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * Each pair is {span id, span text} from parseList, so a span with id "A" and text "u" becomes
	 * <a href="u">A</a>.
	 */
	public static String chk_subboard(String url) {
		String subboardHtml = null;
		if (subboards != null) {
			String[][] tmp = subboards.get(url.hashCode());
			if(tmp!=null){
				StringBuilder sb = new StringBuilder(); 
				for(String[] link : tmp){
					if(link!=null)
						sb.append( "<a href=\"")
						.append(link[1])
						.append("\">")
						.append(link[0])
						.append("</a>");
				}
				subboardHtml = sb.toString();
			}
		}
		return subboardHtml;
	}
	
	public static void init(Context context, final Msger msg)
	{		
	    SpecialBoard.context = context;
		new ListProcessor(msg);
	}

	
	static class ListProcessor
	{			
		/**
		 * Cleared when the download reports DOWNLOAD_NOTCHANGED, after which a downloaded list is
		 * neither parsed nor shown.
		 */
		boolean isNewList = true;
		InputStream fileInput;
		Msger callback;
		
		public ListProcessor(Msger msg)
		{
			hk.zalnovan.komicareader.System.out.println("ListProcessor");
			callback = msg;
			new Thread(readLocal).start();
			
			// The local read and the download run at once; parseList is synchronized, so the
			// tables hold whichever list is parsed last.
			Downloader.startDownload(mainThreadMsg, "http://boardlist.example/p/blog-page.html");
		}

		//Read the cached list or the packaged one
		private Runnable readLocal = new Runnable()
		{
			public void run() 
			{
				try{
					hk.zalnovan.komicareader.System.out.println("Try read cached list");
					fileInput = CacheManager.getCacheVersion("http://boardlist.example/p/blog-page.html");
					if(fileInput == null){
						hk.zalnovan.komicareader.System.out.println("No cached version, trying locallist");
						fileInput = context.getResources()
								.openRawResource(R.raw.locallist);
					}
					parseList(fileInput);
					fileInput.close();
					// Code 200 goes to the caller's Msger with no payload; the dialog's 200 comes
					// only from the downloaded list.
					callback.run(200);
				} catch (Exception e)
				{
				    e.printStackTrace();
				}
			}
		};
		
		/**
		 * Expects div#listblock to hold redirect, subboard, keyword, indexUrl and
		 * specialPhpFileName blocks. A missing block throws, the catch logs it and sends 999, and
		 * tables not yet reached keep their previous contents. redirect and subboards are replaced
		 * first, so they may end up partly filled. The local and the online list are parsed one at
		 * a time. Returns a summary of new redirects and named subboards.
		 */
		final synchronized StringBuilder parseList(InputStream fileInput)
		{
			StringBuilder sb = new StringBuilder();
			
			try {
				Document doc = Jsoup.parse(fileInput, "utf8", "");
				
				//Redirect
				Element listBox = doc.select("div#listblock").first();
				redirect = new SparseArray<String>();
				subboards = new SparseArray<String[][]>();
				sb.append("新討論板轉向：\n");
				Elements al = listBox.select("div#redirect").first().children();
				for(Element e : al)
				{
					// Key is the child's id hash and value its text; a "new" attribute only adds
					// the id to the summary.
					redirect.append(e.id().hashCode(), e.text());
					if(e.hasAttr("new"))
					{
						sb.append('-').append(e.id()).append('\n');
					}
				}
				
				//Subboards
				sb.append("新子板:\n");
				Elements subboards = listBox.select("div#subboard").first().children();
				for(Element e : subboards)
				{
					if(e.hasAttr("name"))
					{
						sb.append('-').append(e.attr("name")).append('\n');
					}
					Elements span = e.select("span > span");
					// Each subboard entry keeps the {id, text} pairs of its nested spans, looked
					// up by the entry's id hash.
					String[][] sub = new String[span.size()][];
					int i = 0;
					for(Element c : span)
					{
						sub[i++] = new String[]{c.id(), c.text()};
					}
					SpecialBoard.subboards.append(e.id().hashCode(), sub);
				}
				
				Elements keyword = listBox.select("div#keyword").first().children();
				SpecialBoard.keyword = new String[keyword.size()];
				int i = 0;
				for(Element e : keyword)
				{
					SpecialBoard.keyword[i++] = e.text();
				}
				
				Elements indexUrl = listBox.select("div#indexUrl").first().children();
				SpecialBoard.indexUrl = new String[indexUrl.size()];
				i = 0;
				for(Element e : indexUrl)
				{
					SpecialBoard.indexUrl[i++] = e.text();
				}
				
				indexFilename = new SparseArray<String>();
				// These fixed entries and the host override below are set on every successful
				// pass, whatever the list holds.
				indexFilename.append("http://2cat.or.tl/~kirur/orz//".hashCode(), "index2.htm");
				indexFilename.append("http://2cat.or.tl/~kirur/img2//".hashCode(), "index2.htm");
				
				hostname = new String[] {"no_99.mykomica.org"};
				ipAddr = new String[] {"108.170.20.10"};
				
				
				Elements phpName = listBox.select("div#specialPhpFileName").first().children();
				specialPhpName = new SparseArray<String>();
				for(Element e : phpName)
				{
					specialPhpName.append(e.attr("name").hashCode(), e.text());
				}
				
			} catch (Exception e) 
			{
				e.printStackTrace();
				// Code 999 reaches mainThreadMsg, which calls exceptionHandle to show a toast.
				mainThreadMsg.run(999);
			}
			return sb;
		}
		
		final void exceptionHandle()
		{
			hk.zalnovan.komicareader.System.out.println("Exception!");
			Toast.makeText(context, R.string.err_no_special_list, Toast.LENGTH_SHORT).show();
		}
	
	
	Msger mainThreadMsg = new Msger(new Msger.MsgerCallBack(){
		@Override
		public void doMsg(int code, Object obj) 
		{
			switch(code)
			{
			case Downloader.DOWNLOAD_DOWNLOADED:
				if(isNewList){
					hk.zalnovan.komicareader.System.out.println("List is updated, read the new list");
					final InputStream list = new ByteArrayInputStream((byte[]) obj);
					// The downloaded bytes are parsed on a new thread, and the summary comes back
					// with code 200.
					new Thread(new Runnable(){
						public void run()
						{
							StringBuilder sb = parseList(list);
							mainThreadMsg.run(200, sb);					
						}
					}).start();
				}
				break;
			case 200:
				if(isNewList
				        &&(!((Activity)context).isFinishing()))
				{
					new AlertDialog
						.Builder(context)
						.setMessage((StringBuilder) obj)
						.setTitle("轉向及子板更新")
						.show();
				}
				break;
			case Downloader.DOWNLOAD_NOTCHANGED:
			    isNewList = false;
			    break;
			case Downloader.DOWNLOAD_EXCEPTION:
			case Downloader.DOWNLOAD_NOTFOUND:
				hk.zalnovan.komicareader.System.out.println("Error when downloading update list");
				break;
			case 999:
			    exceptionHandle();
			    break;
			default:
				break;
			}
		}
		});
	}

	
	
}
