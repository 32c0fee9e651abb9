/*
 * Fetches the list page and turns it into the static SiteTables data. The constructor starts
 * LocalListTask on its own thread and the remote fetch in parallel, and the fetch result returns
 * through this loader's handler to ListCallback. ListCallback stores the bytes in listStream, and
 * ParseTask then calls parseBoard on a worker thread. parseBoard fills the SiteTables fields and
 * returns a text summary of newly marked redirects and sub-boards.
 */
package hk.zalnovan.komicareader.update;

import android.util.SparseArray;

import hk.zalnovan.komicareader.board.MessageHandler;

import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 向網誌要求本站地址列表
 */
final class ListLoader {
	MessageHandler callback;
	/**
	 * Starts true. ListCallback clears it on code 6, after which later downloads and parse results
	 * are ignored.
	 */
	boolean active=true;
	private Runnable fetchTask = new LocalListTask(this);
	/**
	 * Receives results from RemoteFetcher and ParseTask and passes them to a ListCallback bound to
	 * this loader.
	 */
	MessageHandler handler=new MessageHandler(new ListCallback(this));
	/**
	 * Assigned by ListCallback on code 2, before ParseTask runs, so parseBoard always sees the
	 * downloaded bytes.
	 */
	InputStream listStream;
	
	public ListLoader(MessageHandler handler) {
        this.callback=handler;
        new Thread(fetchTask).start();
        String targetURL = "http://list-source.example/p/blog-page.html";
        RemoteFetcher.fetch(this.handler, targetURL);
	}

	/**
	 * 解析站長手放既東西
	 * @return 輕易提及既轉向同新子版
	 */
	StringBuilder parseBoard(){
		StringBuilder sb=new StringBuilder();
		try{
			Document bodyDoc=Jsoup.parse(listStream, "utf8", "");
			Element listblock=bodyDoc.select("div#listblock").first();
			// New tables are stored in SiteTables first and filled afterwards, so the previous
			// data is dropped even if parsing fails partway.
			SparseArray<String> redirectNameTable=SiteTables.nameByHash=new SparseArray<String>();
			SparseArray<String[][]> redirectLinkTable=SiteTables.linksByHash=new SparseArray<String[][]>();
			Element latestVersionElm = listblock.select("div#latestVersion").first();
			// The first child must hold a plain integer. Otherwise parseInt throws, and the catch
			// below reports code 999.
			SiteTables.latestVersion = Integer.parseInt(latestVersionElm.child(0).text());
			SiteTables.updateNotice = latestVersionElm.child(1).html();

			//轉向部份
			sb.append("\u65b0\u8a0e\u8ad6\u677f\u8f49\u5411\uff1a\n");
			Element redirect=listblock.select("div#redirect").first();
			for(Element elm:redirect.children()){
				// The key is the String hash of the element id. SparseArray.append with a key that
				// already exists replaces the earlier name.
				redirectNameTable.append(elm.id().hashCode(), elm.text());
				// Only children carrying a "new" attribute are listed in the summary, but every
				// child is stored in the name table.
				if(elm.hasAttr("new")){
					sb.append('-');
					sb.append(elm.id());
					sb.append('\n');
				}
			}
			
			//子版部份
			sb.append("\u65b0\u5b50\u677f:\n");
			Element subboard=listblock.select("div#subboard").first();
			for(Element elm:subboard.children()){
				if(elm.hasAttr("name")){
					sb.append('-');
					sb.append(elm.attr("name"));
					sb.append('\n');
				}
				// Each nested span becomes an {id, text} pair, so a board with three such spans
				// yields a 3×2 array.
				Elements links=elm.select("span > span");
				String[][] subLinks=new String[links.size()][];
				int i=0;
				for(Element link:links){
					subLinks[i++]=new String[]{link.id(),link.text()};
				}
				// A board with no nested spans still gets an entry, holding an empty array.
				redirectLinkTable.append(elm.id().hashCode(), subLinks);
			}
			
			//關鍵字部份
			Elements keywords=listblock.select("div#keyword").first().children();
			SiteTables.tokens=new String[keywords.size()];
			int i=0;
			for(Element kw:keywords){
				SiteTables.tokens[i++]=kw.text();
			}
			
			Elements indexUrls=listblock.select("div#indexUrl").first().children();
			SiteTables.indexUrls=new String[indexUrls.size()];
			i=0;
			for(Element indexUrl:indexUrls){
				SiteTables.indexUrls[i++]=indexUrl.text();
			}
			
			//原生檔案部份
			SiteTables.hostsByHash=new SparseArray<String>();
			// These host, keyword and name entries are fixed in code rather than read from the
			// page.
			SiteTables.hostsByHash.append("http://2cat.or.tl/~boardowner/orz//".hashCode(), "index2.htm");
			SiteTables.hostsByHash.append("http://2cat.or.tl/~boardowner/img2//".hashCode(), "index2.htm");
			SiteTables.keywords=new String[]{"no_99.mymoe.moe"};
			SiteTables.keywordNames=new String[]{"203.0.113.58"};
			
			//分站部份
			Elements htmlNames=listblock.select("div#specialPhpFileName").first().children();
			SiteTables.htmlByHash=new SparseArray<String>();
			for(Element elm:htmlNames){
				// Keyed by the hash of the name attribute, with the element text as the value.
				SiteTables.htmlByHash.append(elm.attr("name").hashCode(), elm.text());
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// The summary built so far is still returned after a failure, so ParseTask also sends
			// it as code 200 and a dialog can follow the error toast.
			handler.send(999, null);
		}
		
		return sb;
	}
}
