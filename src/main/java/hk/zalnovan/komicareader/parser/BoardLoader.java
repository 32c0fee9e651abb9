/*
 * Runs HTML parsing on a background thread and provides static helpers that wrap parsed arrays
 * into PostData subclasses. loadHtml, loadReplies and loadLinks each set the shared instance's
 * mode, callback and html, then start a new thread on run. run parses the link list itself with
 * Jsoup. For other modes it chooses BoardHtmlParser, ThreadParser or the string parsers here by
 * testing the html. parseThreads and parseReplies cut the html by fixed markup markers and the
 * between helper, with no DOM. createTypedPostData and createPushPostData rewrite the bodies in
 * place as linkified html and clear isUrlShorten once any thumbnail is absolute.
 */
package hk.zalnovan.komicareader.parser;

import hk.zalnovan.komicareader.board.MessageHandler;
import hk.zalnovan.komicareader.update.SiteTables;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * One shared instance parses on a background thread: mode 0 is a board page, 1 a thread page, 2 a
 * link list. Results go to the callback with code 3 and errors with code 5. Starting again before
 * the worker reads its fields replaces mode, callback and html.
 */
public final class BoardLoader implements Runnable {

    /**
     * Scans the page-switch links from the last one back and returns one more than the first text
     * that parses as an integer. For example, texts 0, 1, 2, Next give 3. With no links, or none
     * numeric, it returns 1.
     */
    public static int countPages(String html) {

        Elements pageLinks = Jsoup.parse(html).select("#page_switch A, .page_switch A, .page_switch .link");
        if (pageLinks.size() != 0) {
            int pageCount = 0;
            for (int i = pageLinks.size() - 1; i >= 0; i--) {
                try {
                    pageLinks.get(i).text();
                } catch (NumberFormatException e) {
                    i--;
                }
                try {
                    pageCount = Integer.parseInt(pageLinks.get(i).text());
                    break;
                } catch (NumberFormatException e) {
                }
            }
            return pageCount + 1;
        } else
            return 1;

    }

    /**
     * Stores the arrays without copying them. originText is overwritten with linkified html, so
     * the caller's array changes too.
     */
    public static TypedPostData createTypedPostData(String[] originText,
                                                String[] thumbUrl, String[] title, String[] threadid, String[] date,
                                                String[] author) {

        TypedPostData typedPostData = new TypedPostData();
        typedPostData.thumbUrl = thumbUrl;
        typedPostData.title = title;
        typedPostData.threadid = threadid;
        // isUrlShorten starts true and turns false once one thumbnail starts with http; null
        // entries are skipped. For example, a null entry followed by a URL starting with http
        // gives false.
        for (String url:thumbUrl)
        {
            if (url != null && url.startsWith("http"))
            {
                typedPostData.isUrlShorten = false;
                break;
            }
        }
        // j writes back by position, since the enhanced for gives no index.
        int j = 0;
        for (String thread : originText) {
            originText[j++] = HtmlUtils.linkify(thread);
        }
        typedPostData.originText = originText;
        typedPostData.author = author;
        typedPostData.date = date;

        return typedPostData;
    }

    /**
     * Does the same wrapping for thread pages, and also builds the thread index. threadid must be
     * non-null with no null entries, or buildThreadIndex throws.
     */
    public static PushPostData createPushPostData(String[] title, String[] originText,
                                                  String[] thumbUrl, String[] attImgUrl, String[] pushPost,
                                                  String[] threadid, String[] date, String[] author) {

        PushPostData pushPostData = new PushPostData();

        pushPostData.title = title;
        pushPostData.thumbUrl = thumbUrl;
        pushPostData.attImgUrl = attImgUrl;
        pushPostData.pushPost = pushPost;
        pushPostData.threadid = threadid;


        for (String url:thumbUrl)
        {
            if (url != null && url.startsWith("http"))
            {
                pushPostData.isUrlShorten = false;
                break;
            }
        }

        int j = 0;
        for (String thread : originText) {
            originText[j++] = HtmlUtils.linkify(thread);
        }

        pushPostData.originText = originText;
        // Runs after threadid is assigned above, because the index is built from it.
        pushPostData.buildThreadIndex();
        pushPostData.author = author;
        pushPostData.date = date;
        return pushPostData;
    }

    private String html;

    private MessageHandler callback;

    /**
     * Stays -1 until the first start; each new thread reads whatever value is current when it
     * runs.
     */
    private int mode = -1;

    /**
     * Splits a board page into thread blocks and sends a TypedPostData with boardtype 1. Any
     * missing marker makes between or an array index throw, which run reports with code 5.
     */
    private void parseThreads() {
        // Keeps one segment. If 題名一 is present, that is the part after the first "</table><hr>";
        // otherwise it is the part after the second "<form action=". Fewer pieces than that throws
        // an index exception.
        String oriHtml = html;

        if (!oriHtml.contains("<form action=")) {
            throw new RuntimeException("也許你所點選的項目並非討論板");
        }
        if (oriHtml.indexOf("題名一") != -1) {
            oriHtml = oriHtml.split("</table><hr>")[1];
        } else {
            oriHtml = oriHtml.split("<form action=")[2];
        }

        int divGrid = -1;

        String[] threadphase;

        // Grid pages split on each grid div. Starting three characters into the first one stops it
        // from matching again, so there is one piece per grid. Other pages split on hr tags.
        divGrid = oriHtml.indexOf("<div class=grid");
        if (divGrid != -1) {
            threadphase = oriHtml.substring(divGrid + 3).split(
                    "<div class=grid");
        } else {
            threadphase = oriHtml.split("<hr");
        }

        // With hr splitting, the piece after the last hr is dropped. For example, three hr tags
        // give four pieces and three threads.
        int counts = threadphase.length + (divGrid == -1 ? -1 : 0);
        final int FIRST_LAYER_COUNT = 1;

        String[] thread = new String[counts];
        String[] image = new String[counts];
        String[] labels = new String[counts];
        String[] threadIds = new String[counts];
        String[] time = new String[counts];
        String[] userName = new String[counts];

        for (int i = 0; i < counts; i++) {
            String tempThread = threadphase[i];
            String threadTitle;

            if (tempThread.indexOf("<span class=Ctitle><b>") != -1) {
                threadTitle = HtmlUtils.between(tempThread,
                        "<span class=Ctitle><b>", "</b></span>");
            } else {
                threadTitle = HtmlUtils.between(tempThread,
                        "<font color=#cc1105 size=+1><b>", "</b></font>");
            }
            StringBuilder title = new StringBuilder();

            // A full-width colon followed by a link marks an attached image, and the thumbnail src
            // is read from the first img tag.
            if (tempThread.contains("：<a href")) {

                image[i] = HtmlUtils.between(tempThread, "<img src=", " border");
                title.append("[附圖]");
            }
            String originText = HtmlUtils.between(tempThread,
                    "<blockquote>", "</block");
            int replyCount = 0;
            // The number in the #707070 font starts the reply tally.
            if (tempThread.contains("#707070>")) {

                replyCount += Integer.valueOf(HtmlUtils
                        .firstNumber(HtmlUtils.between(tempThread, "#707070>",
                                "</font>")));
            }

            String header = HtmlUtils.between(tempThread,
                    "<font color=#117743", "<a class=del");

            // The header text between the closing font and " No." is split on spaces. Token 1 is
            // the time, and token 2 goes in brackets after the name. For example, " a b" gives
            // tokens "", "a", "b", so the time is a and the user is name(b).
            String[] tokens = HtmlUtils.between(header, "</font>", " No.").split(" ");
            time[i] = tokens[FIRST_LAYER_COUNT];
            userName[i] = HtmlUtils.between(header, "<b>", "</b>") + "(" + tokens[2]
                    + ")";

            // Each blockquote after the first is a shown reply, e.g. 4 blockquotes add 3 to the
            // tally.
            replyCount += (HtmlUtils.countOccurrences(tempThread, "<blockquote>") - FIRST_LAYER_COUNT);

            title.append('[').append(replyCount).append("R]").append(threadTitle);
            labels[i] = title.toString();
            // The thread id is the text from "res=" up to the next ">".
            threadIds[i] = HtmlUtils.between(tempThread, "res=", ">");
            thread[i] = HtmlUtils.linkify(originText);

        }
        final TypedPostData postData = createTypedPostData(thread, image,
                labels, threadIds, time, userName);
        postData.boardtype = 1;
        callback.send(3, postData);
    }

    /**
     * One shared instance. Each start overwrites its fields before the new thread reads them, so
     * two quick starts can both parse the second request.
     */
    private static BoardLoader instance = new BoardLoader();

    /**
     * The cast runs on the caller's thread: a CharSequence that is not a String throws there, not
     * inside run.
     */
    private void startLoad(int mode, MessageHandler callback, CharSequence html) {
        this.mode = mode;
        this.callback = callback;
        this.html = (String) html;
        (new Thread(this)).start();
    }

    public static void loadReplies(MessageHandler callback, CharSequence html) {
        instance.startLoad(1, callback, html);
    }

    public static void loadHtml(MessageHandler callback, String html) {
        instance.startLoad(0, callback, html);
    }

    /**
     * Keeps the posts between the form and its closing rule, then splits on each reply
     * table. The piece before the first table is parsed as an entry too.
     */
    private void parseReplies() {
        // Replaces the shared html field with the trimmed section.
        html = HtmlUtils.between(html, "<form action=index.php", "<br clear=left><hr");

        // For example, two reply tables give three entries: the opening post and two replies.
        String[] threads = html.split("<table border=0>");

        int count = threads.length;
        final int HEADER_SIZE = 1;

        String[] title = new String[count];
        String[] originText = new String[count];
        String[] thumUrl = new String[count];
        String[] attImgUrl = new String[count];
        String[] pushPost = new String[count];
        String[] threadid = new String[count];
        String[] date = new String[count];
        String[] author = new String[count];
        String[] email = new String[count];
        for (int i = 0; i < count; i++) {

            String postHtml = threads[i];
            title[i] = HtmlUtils.between(postHtml, "size=+1><b>", "</b>");
            originText[i] = HtmlUtils.linkify(HtmlUtils.between(postHtml,
                    "<blockquote>", "</blockquote>"));
            // The id is the text after " No." up to the next space.
            threadid[i] = HtmlUtils.between(postHtml, " No.", " ");
            int imgIndex = postHtml.indexOf("<img src");
            if (imgIndex != -1) {
                // Finds the last "<a href=" that starts before the first img, and passes that
                // position to between to get the full-image link.
                int linkTagIndex = postHtml.lastIndexOf("<a href=", imgIndex);
                thumUrl[i] = HtmlUtils.between(postHtml, "<img src=", " border");
                attImgUrl[i] = HtmlUtils.between(postHtml, "<a href=", " target",
                        linkTagIndex);
                // "gif" anywhere in the link adds a [GIF] prefix; otherwise the prefix is [附圖].
                if (attImgUrl[i].lastIndexOf("gif") != -1) {
                    title[i] = new StringBuilder().append("[GIF]").append(
                            title[i]).toString();
                } else {
                    title[i] = new StringBuilder().append("[附圖]").append(
                            title[i]).toString();
                }
            }

            String header = HtmlUtils.between(postHtml, "<font color=#117743", "<a class=del");
            String[] tokens = HtmlUtils.between(header, "</font>", " No.").split(" ");
            date[i] = tokens[HEADER_SIZE];
            String name = HtmlUtils.between(header, "<b>", "</b>");
            // A name wrapped in a link is split: the href is decoded into email, and the link text
            // becomes the author.
            if (name.startsWith("<a href")) {
                email[i] = HtmlUtils.decodeEmail(HtmlUtils.between(name, "href=", ">"));
                author[i] = HtmlUtils.between(name, ">", "<");

            } else {
                author[i] = name;
            }
            // Token 2 of the header text goes in brackets after the author, for example name(b).
            author[i] += "(" + tokens[2]
                    + ")";

        }

        PushPostData postData = createPushPostData(title, originText, thumUrl,
                attImgUrl, pushPost, threadid, date, author);
        // email is set only on this path, and its entries stay null for posts whose name had no
        // link.
        postData.email = email;

        callback.send(3, postData);
    }

    public static void loadLinks(MessageHandler callback, String html) {
        instance.startLoad(2, callback, html);
    }

    @Override
    public final void run() {

        try {
            // Link-list mode parses with Jsoup directly and skips the per-site parsers below.
            if (mode == 2) {
                Document doc = Jsoup.parse(html);

                Elements boldboardname = doc.select("b");

                // 第一個版區為「其他超連結」，所以需加一板區
                String[] boardname = new String[boldboardname.size()+1];
                boardname[0] = "其他超連結";
                // i is the current section. Section 0 collects the links that come before the
                // first b.
                int i = 0;

                String[][] names = new String[boldboardname.size()+1][];
                String[][] links = new String[boldboardname.size()+1][];

                ArrayList<String> tempnames = new ArrayList<>();
                ArrayList<String> templinks = new ArrayList<>();
                // Walks b and a elements in document order. A b closes the current section's names
                // and links and opens a new section named by its text. An a adds its text and its
                // path-stripped href. For example, a, b(X), a, a gives section 0 with one link and
                // section X with two.
                for (Element element:doc.select("b,a")) {
                    if (element.nodeName() == "b") {
                        names[i] = tempnames.toArray(new String[0]);
                        links[i++] = templinks.toArray(new String[0]);
                        tempnames.clear();
                        templinks.clear();
                        boardname[i] = element.text();
                    }
                    else if (element.nodeName() == "a") {
                        tempnames.add(element.text());
                        String link = HtmlUtils.stripPath(element.attr("href"));

                        // Protocol-relative links get an http: scheme.
                        if (link.startsWith("//")){
                            link = "http:" + link;
                        }
                        templinks.add(link);
                    }
                }
                // Closes the last section, since no b follows it.
                names[i] = tempnames.toArray(new String[0]);
                links[i] = templinks.toArray(new String[0]);
                // Sends three parallel arrays: section names, then each section's link texts and
                // links.
                callback.send(3, new Object[]{boardname, names, links});
            } else if (html.contains("location.host=='" + SiteTables.tokens[6] + "'")) {
                new BoardHtmlParser(html, mode, callback);
            } else if (html.contains("")) {
                new ThreadParser(html, mode, callback);
            } else {
                // Strips every quote so the string parsers can match unquoted markers such as
                // "<font color=#117743". One color value is also replaced.
                html = html.replaceAll("['\"]", "").replaceAll("789922",
                        "77FF00");
                if (mode == 0) {
                    parseThreads();
                } else {
                    parseReplies();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.send(5, "Debug:\n" + e.toString());
        } catch (Error e) {
            callback.send(5, "Debug:\n" + e.toString());
        }

    }

}
