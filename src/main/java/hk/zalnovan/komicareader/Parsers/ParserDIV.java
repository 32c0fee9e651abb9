/*
 * Turns a raw HTML board page in the DIV layout into per-post fields and hands the packed result
 * to the Msger callback. The constructor does all the work: it parses the page with Jsoup and runs
 * either the topic-list pass or the single-thread pass. Each pass sizes the parallel arrays to the
 * number of post elements and fills index idx for each element in document order. Video extraction
 * runs before image lookup, because a matched video fills thumburl and getImages then skips that
 * post. Both steps may rewrite the element's DOM and append to the shared sbtitle prefix before
 * the title text is added.
 */
package hk.zalnovan.komicareader.Parsers;

import hk.zalnovan.komicareader.Fragments.Msger;
import hk.zalnovan.komicareader.Fragments.PostData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Parse Thread and Post in DIV Layout.
 */

public class ParserDIV {
	private Msger msg;
	private String rawpage;
	/**
	 * Parallel arrays indexed by post position; initArray reallocates all of them to the same
	 * length for each page.
	 */
	private String[] content;
	private String[] threadid, thumburl,title, pushpost,bigimgurl,author,date;
	private int[] replyCount;
	/**
	 * Title prefix for the post being parsed; it is reset per post, and getImages appends an image
	 * tag to it before the reply count or title text is added.
	 */
	private StringBuilder sbtitle;
	
	
	/**
	 * Matches a bracketed youtube tag pair; group 1 is the text between the tags and becomes the
	 * video id in the watch link.
	 */
	private Pattern movie6Regex = Pattern.compile("\\[youtube\\](.*?)\\[/youtube\\]");
	
	/**
	 * Type 0 parses a topic list and any other value parses one thread's posts. Either way the
	 * result is delivered as PageParser.PARSER_DONE.
	 */
	public ParserDIV (String rawpage,int type,Msger msg) {
		this.rawpage=rawpage;
		this.msg=msg;
		if(type==0) {
			topicListParser();
		} else {
			postParser();
		}
	}
	
	/**
	 * Gives every array the same length so one idx addresses one post in all of them; slots a post
	 * lacks, such as pushpost, stay null.
	 */
	private void initArray(int nums) {
		content = new String[nums];
		threadid = new String[nums];
		thumburl = new String[nums];
		title = new String[nums];
		pushpost = new String[nums];
		bigimgurl = new String[nums];
		author = new String[nums];
		date = new String[nums];
		replyCount = new int[nums];
	}
	
	/**
	 * Reads the posting form's field names; null when the page has no form table.
	 */
	private PostData.FieldName readField(Document d) {
		return TextUtils.getFieldName(d.select("table#postform_tbl").first());
	}
	
	private void topicListParser() {
    	Document d = Jsoup.parse(rawpage);
    	
    	// Topic lists use grid divs when any exist, otherwise they fall back to thread-post divs.
    	Elements grid = d.select("div[class=grid]");
    	Elements  post = grid.size()==0 ? d.select("div[class=threadpost]") : grid;
		int total = post.size();
		
		// An empty page is reported as an unchecked exception rather than as an empty list, so the
		// callback never runs.
		if(total==0) {
			throw new RuntimeException("\n1.此板並未為本應用所支援\n2.你已經到達此板的最後一頁");
		}
		
		initArray(total);
	
		int idx = 0;
		for(Element e:post) {
			sbtitle = new StringBuilder();
			// Push posts are removed first so their text and images are not read as the thread's
			// own quote, name or image.
			e.select("div[class=pushpost]").remove();
			threadid[idx] = TextUtils.extractNum(e.id());
			// Each thread element must contain a title span; get(0) throws otherwise and the
			// exception leaves the constructor.
			String tmptitle = e.select("span[class=title]").get(0).text();
			
			youTubeLink(e, idx);
			getImages(e, idx);
			getDateAndName(e, idx);

			Element quote = e.select(".quote").first();
			Elements omitted = e.select("span[class=warn_txt2]");
			
			// The reply count is the sum of the numbers in omitted-reply notices plus each reply
			// div directly following the thread element. For example, a notice holding 5 and two
			// following reply siblings give 7, and the title becomes "[7R]" after any image tag.
			int replyNo=0;
			if(omitted.size()!=0) {
				for(Element ele : omitted) {
					replyNo+=Integer.parseInt(TextUtils.extractNum(ele.text()));
				}
			}
			
			Element loop = e.nextElementSibling();
			// Counting stops at the first sibling that is an hr or lacks the reply class.
			while (loop!=null && !loop.tagName().equals("hr") && loop.className().equals("reply")) {
				replyNo++;
				loop = loop.nextElementSibling();
			}

			title[idx]=sbtitle.append("[").append(replyNo).append("R]").append(tmptitle).toString();
			replyCount[idx]=replyNo;
			
			// A post without a quote gets a fixed placeholder text instead of null.
			content[idx++] =  quote!=null ? quote.html() : "無內文";
		}
		
		DataTopicList dtl = PageParser.packTL(content,thumburl,title,threadid,date,author);
		dtl.fieldname = readField(d);
		dtl.replyCount = replyCount;
		dtl.boardtype = DataTopicList.BOARD_TYPE_DIV;
		msg.run(PageParser.PARSER_DONE,dtl);
	}
	
	private void postParser() {
		Document doc = Jsoup.parse(rawpage);
		
		// Thread posts and replies are selected together in document order, so the opening post
		// comes first when it precedes its replies.
		Elements post = doc.select("div.threadpost,div.reply");
		int totalpost = post.size();
		
		initArray(totalpost);
	
		int[] pushpostCount = new int[totalpost];
		int idx=0;
		
		for (Element e : post) {
			sbtitle = new StringBuilder();
			String tmptitle = e.select("span.title").first().text();
			
			youTubeLink(e, idx);
			getImages(e, idx);
			getDateAndName(e, idx);

			threadid[idx]=TextUtils.extractNum(e.attr("id"));
			Element quote = e.select(".quote").first();
			// The push post HTML is stored on its own and removed before quote.html() is read, so
			// it is left out of content. Its line count is the number of "<br" occurrences plus
			// one: two breaks give 3.
			Element cpushpost = e.select(".pushpost").first();
			if(cpushpost!=null) {
				pushpost[idx] = cpushpost.html();
				pushpostCount[idx] = TextUtils.countString(pushpost[idx], "<br")+1;
				cpushpost.remove();
			}
			content[idx] =  quote!=null ? quote.html() : "無內文";
			title[idx++]=sbtitle.append(tmptitle).toString();
			sbtitle = new StringBuilder();
		}

		DataPost dt = PageParser.packDP(title,content,thumburl,bigimgurl,pushpost,threadid,author,date);
		
		dt.pushPostCount = pushpostCount;
		dt.fieldname=readField(doc);
		dt.author=author;
		dt.date=date;
		msg.run(PageParser.PARSER_DONE,dt);
	}

	/**
	 * Takes the name from span.name. With a time element, the date is its text and any trip id is
	 * appended to the name in parentheses. Without one, the text node after the name is split on
	 * spaces, and tokens 1 and 2 give the date and a parenthesised id. Any exception, such as a
	 * missing name or too few tokens, is swallowed and leaves the fields as set so far.
	 */
	private void getDateAndName(Element post, int idx) {
		try {
			Element autr =post.select("span.name").first();
			if(autr!=null)
				author[idx]=autr.text();
			Element time = post.select("time").first();
			if(time!=null) {
				Element trip =post.select("span.trip_id").first();
				if(trip!=null)
					author[idx]+="("+trip.text()+")";
				date[idx]=time.text();
			} else {
				String[] dateid = autr.nextSibling().toString().split(" ");
				date[idx]=dateid[1];
				author[idx]+="("+dateid[2]+")";
			}
		} catch (Exception e) {}
	}

	/**
	 * Try each known video embedding in turn until one matches.
	 */
	private void youTubeLink(Element post, int idx) {
		try {
			
			// The || chain stops at the first extractor that returns true, so at most one
			// embedding style is converted per post; an exception from any extractor ends the
			// chain and is only printed.
			if(	extractMovie1(post,idx) ||
				extractMovie2(post,idx) ||
				extractMovie3(post,idx) ||
				extractMovie4(post,idx) ||
				extractMovie5(post,idx) ||
				extractMovie6(post,idx) ||
				extractMovie7(post,idx)	);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the first iframe with a link to its src, appended to the first quote.
	 */
	private boolean extractMovie7(Element post, int idx) {
		Element iframe = post.select("iframe").first();
		if(iframe == null) {
			return false;
		}
		Element ytLink = post.select(".quote").first().appendElement("a");
		ytLink.attr("href", iframe.attr("src"));
		ytLink.text("Youtube Link");
		iframe.remove();
		return true;
	}

	private boolean extractMovie6(Element post, int idx) {
		String postInnerHtml = post.html();
		
		Matcher mov6Matcher = movie6Regex.matcher(postInnerHtml);
		if(!mov6Matcher.find()) {
			return false;
		}
		// Every tag pair in the element is replaced, and setting html rebuilds the element's
		// children from the new text.
		String newInnerHtml = mov6Matcher.replaceAll("<a href='https://www.youtube.com/watch?v=$1'>Youtube</a>");
		post.html(newInnerHtml);
		return true;
	}

	/**
	 * The thumbnail is the style text between "url(" and ");", and the id is the href text between
	 * "ytclick(" and the next comma, so "javascript:ytclick(abc,1)" gives "abc".
	 */
	private boolean extractMovie5(Element post, int idx) {
		Element movie = post.select("a>span.ytplayer").first();
		if(movie==null)	return false;

		String thumb = TextUtils.trim(movie.attr("style"), "url(", ");");
		String yturl =TextUtils.trim(movie.parent().attr("href"), "ytclick(", ",");
		
		thumburl[idx]=thumb;
		bigimgurl[idx]=thumb;
		post.select("div.quote").append("<a href='http://www.youtube.com/watch?v="+yturl+"'>Video Link</a>");
		
		movie.nextElementSibling().remove();
		movie.remove();
		
		return true;
	}

	/**
	 * The movie param value of an object directly inside the quote is used unchanged as the link
	 * href.
	 */
	private boolean extractMovie4(Element post, int idx) {
		Element movie = post.select("div.quote>object").first();
		if(movie==null)	return false;
		
		String yturl = movie.select("object>param[name=movie]").attr("value");
		Element ytlink = post.select(".quote").first().appendElement("a");
		ytlink.attr("href", yturl);
		ytlink.text("Video link");
		hk.zalnovan.komicareader.System.out.println(ytlink);
		movie.remove();

		return true;
	}

	private boolean extractMovie3(Element post, int idx) {
		Element movie = post.select("div.quote>div.res_container").first();
		if(movie==null)	return false;
		
		Element script = movie.nextElementSibling();
		// The video id is the text between "res_id:" and "}" in the script that follows the
		// container; it builds both the watch link and the thumbnail URL.
		String videoid = TextUtils.trim(script.data(), "res_id:", "}");
		Element href = post.select(".quote").first().appendElement("a");
		href.attr("href", "http://www.youtube.com/watch?v="+videoid);
		href.text("Video Link");
		thumburl[idx] = "http://img.youtube.com/vi/"+ videoid +"/0.jpg";
		bigimgurl[idx] = thumburl[idx];
		movie.remove();
		script.remove();
		
		return true;
	}

	private boolean extractMovie2(Element post, int idx) {
		Element movie = post.select("a[rel=prettyPhoto]").first();
		if(movie==null)	return false;
		
		Element href = post.select(".quote").first().appendElement("a");
		href.attr("href", movie.attr("href"));
		href.text("Video Link");
		// The image's lazy-load attribute is used as the thumbnail and as the full image.
		thumburl[idx] = movie.select("img").attr("data-original");
		bigimgurl[idx] = thumburl[idx];
		movie.remove();
		
		return true;
	}

	private boolean extractMovie1(Element post, int idx) {		
				Elements movie = post.select(".movie_td");
				if(movie.size()==0)
					return false;
				for(Element em : movie ) {
					String yturl = em.select("object>param[name=movie]").attr("value");
					Element ytlink = new Element(Tag.valueOf("a"),em.baseUri());
					ytlink.attr("href", yturl);
					ytlink.text("Video Link");
					thumburl[idx] = "http://img.youtube.com/vi" + yturl.substring(yturl.lastIndexOf('/')) + "/0.jpg";
					bigimgurl[idx] = thumburl[idx];
					em.after(ytlink);
				}
				
				movie.remove();
				post.select(".quote > div,.quote > script").remove();
				return movie.size() != 0;
	}

	/**
	 * Get the first image of the post from Div layout and tag the title with it
	 */
	private void getImages(Element post, int idx) {
		// Runs only when no video extractor has set a thumbnail. The thumbnail prefers
		// data-original and falls back to src when that is empty, and the full image is the parent
		// link's href. Any "gif" in that href tags the title with [GIF], otherwise with the other
		// image tag.
		if(thumburl[idx]==null) {
			Element img = post.select("a>img[style]").first();
			if(img!=null) {
				String imgurl =img.attr("data-original");
				thumburl[idx]=imgurl.equals("") ? img.attr("src") : imgurl;
				bigimgurl[idx]=img.parent().attr("href");
				if(bigimgurl[idx].lastIndexOf("gif")!=-1)
					sbtitle.append("[GIF]");
				else
					sbtitle.append("[附圖]");
			} 
		}
	}
}
