package hk.zalnovan.komicareader.parser;

import hk.zalnovan.komicareader.board.FormFieldNames;
import hk.zalnovan.komicareader.board.MessageHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

// class for parsing the thread and reply page

public final class ThreadParser {
	private String html;

	private String[] contents;
	private String[] ids;
	private String[] imageUrls;
	private String[] titles;
	private String[] imageLinks;
	private String[] pushPosts;
	private String[] names;
	private String[] dates;
	private int[] replyCounts;
	private String[] emails;
	private MessageHandler listener;
	private StringBuilder labelBuilder;

	private Pattern youtubePattern = Pattern
			.compile("\\[youtube\\](.*?)\\[/youtube\\]");

	/**
	 * Constructor
	 * 
	 * @param _html
	 *            - html of the web page
	 * @param viewMode
	 *            - 0 = the thread view is being parsed, any other value = the
	 *            reply view is being parsed
	 * @param _listener
	 *            - receives the parsed result
	 */
	public ThreadParser(final String _html, final int viewMode,
			final MessageHandler _listener) {
		html = _html;
		listener = _listener;

		// Parsing runs inside the constructor, and the result reaches the listener through send(3,
		// ...) before the constructor returns. viewMode 0 selects the thread list, and any other
		// value selects a single thread with its replies.
		if (viewMode == 0) {
			parseThreads();
		} else {
			parseReplies();
		}
	}

	// parse the Post Form
	private static FormFieldNames parsePostForm(final Document document) {
		return HtmlUtils.parsePostForm(document.select("table#postform_tbl")
				.first());

	}

	// Parse the thread View
	// results of this function will be saved to the global
	private void parseThreads() {
		Document document = Jsoup.parse(html);
		Elements elements = document.select("div[class=grid]");
		// The "grid" layout is tried first. The threadpost layout is used only when no grid div
		// exists.
		if (elements.size() == 0) {
			// this is another type of thread view
			elements = document.select("div.threadpost");
		}
		final int threadSize = elements.size();

		// Having no posts aborts with an exception instead of sending an empty result, so the
		// caller must catch it.
		if (threadSize == 0) {
			// throw exception, when there is no data for showing
			throw new RuntimeException("\n1.此板並未為本應用所支援\n2.你已經到達此板的最後一頁");
		}
		// Every array is sized to the post count, and all of them share the index count.
		allocate(threadSize);
		int count = 0;

		for (Element element : elements) {
			// parseImage appends tags such as [GIF] or [附圖] here, so the builder is reset per
			// post. Otherwise one post's tags would leak into the next title.
			labelBuilder = new StringBuilder();

			// removes all push Posts
			element.select("div.pushpost").remove();

			ids[count] = HtmlUtils.firstNumber(element.id());

			// get(0) throws if a post has no span.title, which aborts the whole page. parseVideo
			// must run before parseImage, because parseImage only fills imageUrls when no video
			// thumbnail was set.
			final String postTitle = element.select("span.title").get(0).text();

			// parse the video link
			parseVideo(element, count);

			// parse the image
			parseImage(element, count);

			// parse the author name
			parseAuthor(element, count);

			final Element message = element.select(".quote").first();

			// find number of replies from post
			final Elements warnElements = element.select("span.warn_txt2");
			// The reply count adds the number in each warn_txt2 span to the reply divs that
			// directly follow the post, stopping at an hr or any non-reply sibling. For example, a
			// warning mentioning 5 plus 3 following replies gives 8.
			int replyCount = 0;
			if (warnElements.size() != 0) {
				for (Element e : warnElements) {
					// firstNumber yields "0" when the text has no digits, so this adds nothing for
					// such spans. A digit run beyond int range throws NumberFormatException.
					replyCount += Integer
							.parseInt(HtmlUtils.firstNumber(e.text()));
				}
			}

			Element nextElement = element.nextElementSibling();
			while (nextElement != null && !nextElement.tagName().equals("hr")
					&& nextElement.className().equals("reply")) {
				replyCount++;
				nextElement = nextElement.nextElementSibling();
			}

			// The title is the image tag, then the count, then the title, e.g. "[附圖][8R]Title".
			titles[count] = labelBuilder.append("[" + replyCount + "R]")
					.append(postTitle).toString();
			replyCounts[count] = replyCount;
			contents[count++] = message != null ? message.html() : "無內文";
		}
		// Entries stay null in dates and names for posts whose author parsing failed.
		TypedPostData result = BoardLoader.createTypedPostData(contents,
				imageUrls, titles, ids, dates, names);
		result.fieldname = parsePostForm(document);
		result.replyCount = replyCounts;
		result.boardtype = 0;
		listener.send(3, result);
	}

	private void allocate(final int threadSize) {
		contents = new String[threadSize];
		ids = new String[threadSize];
		imageUrls = new String[threadSize];
		titles = new String[threadSize];
		pushPosts = new String[threadSize];
		imageLinks = new String[threadSize];
		names = new String[threadSize];
		dates = new String[threadSize];
		replyCounts = new int[threadSize];
		emails = new String[threadSize];
	}

	/**
	 * The whole body is wrapped in one try. Without a <time> element, a missing name span or fewer
	 * than three space-separated tokens is only printed, leaving whatever fields were already set
	 * for this index.
	 */
	private void parseAuthor(final Element resIdentity, final int index) {
		try {
			final Element nameElement = resIdentity.select("span.name")
					.first();
			if (nameElement != null) {
				final Element emailElement = nameElement.select("a").first();
				if (emailElement != null) {
					emails[index] = emailElement.attr("href");
					if (emails[index] != null) {
						emails[index] = HtmlUtils.decodeEmail(emails[index]);
						// Decoding runs first because protected addresses only show the "mailto:"
						// prefix once decoded. substring(7) drops exactly that prefix.
						if (emails[index].startsWith("mailto:")){
							emails[index] = emails[index].substring(7);
						}
					}
				}
				names[index] = nameElement.text();
			}

			final Element date = resIdentity.select("time").first();
			if (date != null) {
				final Element trip = resIdentity.select("span.trip_id").first();
				if (trip != null)
					names[index] = (names[index] != null ? names[index] : "") + "(" + trip.text() + ")";
				dates[index] = date.text();
			} else {
				// Without a <time> element, the text after the name is split on spaces. Token 1 is
				// taken as the date and token 2 as the id.
				final String[] text = nameElement.nextSibling().toString()
						.split(" ");
				dates[index] = text[1];
				names[index] += "(" + text[2] + ")";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Parse the reply view
	// results are saved to global properties
	private void parseReplies() {
		Document document = Jsoup.parse(html);

		// get recaptcha code
		String recaptchaCode = null;
		Elements scriptElements = document.select("#postform_tbl script");
		for (Element script : scriptElements) {
			String src = script.attr("src");
			if (src.contains("recaptcha")) {
				// The site key is everything after "k=" in the script src, e.g. "...?k=XYZ" gives
				// "XYZ". It stays null when no recaptcha script exists.
				recaptchaCode = src.contains("k=") ? src.substring(src.indexOf("k=") + 2) : null;
				break;
			}
		}

		// get the thread post and all replies
		final Elements elements = document.select("div.threadpost,div.reply");

		final int replySize = elements.size();
		allocate(replySize);

		final int[] pushPostCount = new int[replySize];

		int count = 0;

		for (final Element element : elements) {
			labelBuilder = new StringBuilder();
			final Element title = element.select("span.title").first();
			final String postTitle = title == null ? "無題" : title.text();

			// video
			parseVideo(element, count);

			// parse the Image Link
			parseImage(element, count);

			// Author
			parseAuthor(element, count);

			// post Id
			ids[count] = HtmlUtils.firstNumber(element.attr("id"));

			// get the quote element
			final Element message = element.select(".quote").first();

			// there are some mention of someone in the reply message
			final Element pushPost = element.select(".pushpost").first();

			if (pushPost != null) {
				pushPosts[count] = pushPost.html();
				// The line count is the number of "<br" plus one, so a push block with two <br>
				// gives 3.
				pushPostCount[count] = HtmlUtils.countOccurrences(
						pushPosts[count], "<br") + 1;
				// The push block is removed before message.html() is read, so a push block nested
				// in the quote does not appear in the content.
				pushPost.remove();
			}
			// set message
			contents[count] = message != null ? message.html() : "無內文";
			titles[count] = labelBuilder.append(postTitle).toString();
			labelBuilder = new StringBuilder();

			count++;
		}
		PushPostData result = BoardLoader.createPushPostData(titles, contents,
				imageUrls, imageLinks, pushPosts, ids, names, dates);
		result.pushPostCount = pushPostCount;
		result.fieldname = parsePostForm(document);
		result.author = names;
		result.date = dates;
		result.email = emails;
		result.recaptchaCode = recaptchaCode;
		listener.send(3, result);
	}

	/**
	 * Video formats are tried in a fixed order, and the first that matches wins. Each branch
	 * replaces the player with a plain link and may set imageUrls and imageLinks. Any exception,
	 * such as a post without a .quote, is printed and leaves the DOM partly rewritten.
	 */
	private void parseVideo(final Element element, final int count) {
		try {
			final Elements videos = element.select(".movie_td");
			// there are embeded player in the message
			final boolean hasEmbededVideo = videos.size() != 0;
			if (hasEmbededVideo) {
				// find the video source
				for (Element e : videos) {
					String videoLink = e
							.select("object>param[name=movie]")
							.attr("value");
					final Element link = new Element(
							Tag.valueOf("a"), e.baseUri());
					link.attr("href", videoLink);
					link.text("Video Link");
					// The thumbnail id is the last path segment of the player URL, e.g.
					// ".../v/abc" gives ".../vi/abc/0.jpg". With several players, the last one
					// sets the image.
					imageUrls[count] = "http://img.youtube.com/vi"
							+ videoLink.substring(videoLink.lastIndexOf('/'))
							+ "/0.jpg";
					imageLinks[count] = imageUrls[count];
					e.after(link);
				}
				videos.remove();
				element.select(".quote > div,.quote > script").remove();
			}

			// try the other video forms while no video source is found
			boolean found = hasEmbededVideo;

			if (!found) {
				final Element embededVideo = element.select(
						"a[rel=prettyPhoto]").first();
				if (embededVideo != null) {
					final Element link = element.select(".quote").first()
							.appendElement("a");
					link.attr("href", embededVideo.attr("href"));
					link.text("Video Link");
					imageUrls[count] = embededVideo.select("img").attr(
							"data-original");
					imageLinks[count] = imageUrls[count];
					embededVideo.remove();
				}
				found = embededVideo != null;
			}

			if (!found) {
				final Element resContainer = element.select(
						"div.quote>div.res_container").first();
				if (resContainer != null) {
					final Element script = resContainer
							.nextElementSibling();
					// The video id is taken from the JSON in the script that follows the
					// container, between "res_id":" and "}.
					final String resId = HtmlUtils.between(
							script.data(), "res_id\":\"", "\"}");
					final Element link = element.select(".quote").first()
							.appendElement("a");
					link.attr("href", "http://www.youtube.com/watch?v="
							+ resId);
					link.text("Video Link");
					imageUrls[count] = "http://img.youtube.com/vi/" + resId
							+ "/0.jpg";
					imageLinks[count] = imageUrls[count];
					resContainer.remove();
					script.remove();
				}
				found = resContainer != null;
			}

			if (!found) {
				final Element videoTag = element.select(
						"div.quote>object").first();
				if (videoTag != null) {
					final Element link = element.select(".quote").first()
							.appendElement("a");
					String videoUrl = videoTag.select(
							"object>param[name=movie]").attr("value");
					link.attr("href", videoUrl);
					link.text("Video link");
					videoTag.remove();
				}
				found = videoTag != null;
			}

			if (!found) {
				final Element ytPlayer = element.select(
						"a>span.ytplayer").first();
				if (ytPlayer != null) {
					// The image comes from the inline style url(...); and the id from the first
					// argument of ytclick( in the parent link.
					String imageUrl = HtmlUtils.between(ytPlayer.attr("style"),
							"url(", ");");
					String ytId = HtmlUtils.between(
							ytPlayer.parent().attr("href"), "ytclick(", ",");
					imageUrls[count] = imageUrl;
					imageLinks[count] = imageUrl;
					for (Element quote : element.select("div.quote")) {
						quote.appendElement("a")
								.attr("href",
										"http://www.youtube.com/watch?v="
												+ ytId).text("Video Link");
					}
					ytPlayer.nextElementSibling().remove();
					ytPlayer.remove();
				}
				found = ytPlayer != null;
			}

			if (!found) {
				final String htmlText = element.html();
				Matcher m = youtubePattern.matcher(htmlText);
				found = m.find();
				if (found) {
					StringBuffer replaced = new StringBuffer();
					do {
						// quoteReplacement is needed because a $ or \ in the id would otherwise be
						// read as a group reference. escapeAttribute keeps the id inside the
						// single-quoted href.
						m.appendReplacement(replaced, Matcher
								.quoteReplacement("<a href='https://www.youtube.com/watch?v="
										+ escapeAttribute(m.group(1))
										+ "'>Youtube</a>"));
					} while (m.find());
					m.appendTail(replaced);
					// This replaces and reparses the whole element's content, so element
					// references taken earlier no longer point into it.
					element.html(replaced.toString());
				}
			}

			if (!found) {
				// youtube with iframe insdie
				Element iframe = element.select("iframe").first();
				if (iframe != null) {
					final Element link = element.select(".quote").first()
							.appendElement("a");
					link.attr("href", iframe.attr("src"));
					link.text("Youtube Link");
					iframe.remove();
				}
				found = iframe != null;
			}

			if (!found) {
				// script tag may contain data
				Element scriptTag = element.select("script").first();

				if (scriptTag != null) {
					String scriptText = scriptTag.html();
					if (scriptText
							.contains("<script>document.getElementById(\"res_player_")) {
						int videoImageStart = scriptText
								.indexOf("\"thumb\":\"") + 9;
						int videoImageStop = scriptText.indexOf("\",\"url\"",
								videoImageStart);
						imageUrls[count] = scriptText.substring(
								videoImageStart, videoImageStop).replace(
										"\\/", "/");
						imageLinks[count] = imageUrls[count];
						int videoLinkStart = scriptText.indexOf("\"url\":\"") + 7;
						int videoLinkEnd = scriptText.indexOf("\",\"res_id\"",
								videoLinkStart);
						final Element link = new Element(
								Tag.valueOf("a"), scriptTag.baseUri());
						link.attr("href", scriptText.substring(videoLinkStart,
								videoLinkEnd));
						link.text("Youtube");
						scriptTag.after(link);
						scriptTag.remove();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String escapeAttribute(final String value) {
		return value.replace("\"", "&quot;").replace("'", "&#39;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	private void parseImage(final Element element, final int count) {
		// This is skipped when a video branch already set an image. imageUrls takes the lazy-load
		// data-original if present, otherwise src. imageLinks takes the surrounding link's href.
		if (imageUrls[count] == null) {
			final Element img = element.select("a>img[style]").first();
			if (img != null) {
				final String dataOriginal = img.attr("data-original");
				imageUrls[count] = dataOriginal.equals("") ? img.attr("src")
						: dataOriginal;
				imageLinks[count] = img.parent().attr(
						"href");
				// A post is tagged [GIF] when "gif" appears anywhere in the link.
				if (imageLinks[count].lastIndexOf("gif") != -1) {
					labelBuilder.append("[GIF]");
				} else {
					labelBuilder.append("[附圖]");
				}
			}
		}
	}
}
