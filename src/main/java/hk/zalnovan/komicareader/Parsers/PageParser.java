/*
 * Parses downloaded board HTML on a background thread and delivers the result through Msger.run
 * with a PARSER_* code. The three static entry points pick a mode (0 topic list, 1 single thread,
 * 2 board list); run then sends board lists to boardListParser, pages carrying their markers to
 * Parser2cat or ParserDIV, and everything else to the string-splitting table parsers here. Results
 * are packed into DataTopicList or DataPost by packTL and packDP, which Parser2cat also uses, and
 * any Exception or Error ends as PARSER_EXCEPTION with its text. findMaxPageNum is a separate
 * helper that reads the pager links.
 */
package hk.zalnovan.komicareader.Parsers;

import android.text.Html;

import hk.zalnovan.komicareader.Downloaders.SpecialBoard;
import hk.zalnovan.komicareader.Fragments.Msger;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Each entry point parses on a new instance, so requests issued close together keep their own
 * processtype, mgr and rawpage.
 */
public class PageParser implements Runnable {

    /**
     * These are result codes passed to Msger.run.
     */
    public static final int PARSER_DONE = 3, PARSER_HAS_SUBBOARD = 221,
            PARSER_EXCEPTION = 5;

    /**
     * Holds -1 until startParsing stores the mode 0, 1 or 2 chosen by the entry point.
     */
    private int processtype = -1;
    private Msger mgr;
    private String rawpage;

    public static void TopicListParser(Msger cth, String raw) {
        new PageParser().startParsing(0, cth, raw);
    }

    public static void PostParser(Msger cth, CharSequence raw) {
        new PageParser().startParsing(1, cth, raw);
    }

    public static void BoardListParser(Msger cth, String raw) {
        new PageParser().startParsing(2, cth, raw);
    }

    private void startParsing(int processType, Msger cth, CharSequence data) {
        processtype = processType;
        mgr = cth;
        // The CharSequence must really be a String; anything else throws ClassCastException here,
        // in the caller's thread, before the worker starts.
        rawpage = (String) data;
        hk.zalnovan.komicareader.System.out.println("Thread is going to start");
        (new Thread(this)).start();
    }

    @Override
    public void run() {
        try {
            // Board-list mode is chosen before the content is looked at, and the 2cat marker is
            // tested before the threadpost marker, so a page holding both goes to Parser2cat.
            if (processtype == 2)
                boardListParser();
            else if (rawpage.contains("location.host=='"
                    + SpecialBoard.keyword[6] + "'"))
                new Parser2cat(rawpage, processtype, mgr);
            else if (rawpage.contains("class=\"threadpost\""))
                new ParserDIV(rawpage, processtype, mgr);
            else {
                hk.zalnovan.komicareader.System.out
                        .println("Maybe it is not DIV, try parsing with TABLE parser");
                // Removes every single and double quote so the table parsers can match unquoted
                // patterns such as "<font color=#117743", and replaces every occurrence of
                // "789922" with "77FF00".
                rawpage = rawpage.replaceAll("['\"]", "").replaceAll(
                        "789922", "77FF00");
                if (processtype == 0)
                    topicListParseTable();
                else
                    postParserTable();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mgr.run(PARSER_EXCEPTION, "Debug:\n" + e.toString());
        } catch (Error e) {
            // Errors are reported the same way as exceptions, but without printing a stack trace.
            mgr.run(PARSER_EXCEPTION, "Debug:\n" + e.toString());
        }
    }

    // 解析舊樣式文章列表
    private void topicListParseTable() {
        // Works by plain string splitting and trimming; any missing marker ends in an exception
        // that run turns into PARSER_EXCEPTION.
        String dateid[], data = rawpage;
        String[] content, threadid, imglist, titlelist, author, date;
        // Pages without a form are rejected with a user-facing message, which run passes on.
        if (!data.contains("<form action="))
            throw new RuntimeException("也許你所點選的項目並非討論板");
        int markerIdx;
        // With the "題名一" marker, the topics are the second chunk after "</table><hr>"; otherwise
        // they are whatever follows the second "<form action=". Too few chunks throws
        // ArrayIndexOutOfBoundsException.
        if ((markerIdx = data.indexOf("題名一")) != -1)
            data = data.split("</table><hr>")[1];
        else
            data = data.split("<form action=")[2];

        String[] rawData;
        // markerIdx is reused here for the grid test that the count below depends on; skipping
        // three characters cuts the leading marker, so the first split piece is the first post
        // rather than an empty string.
        if ((markerIdx = data.indexOf("<div class=grid")) != -1) {
            data = data.substring(markerIdx + 3);
            rawData = data.split("<div class=grid");
        } else
            rawData = data.split("<hr");
        // 以<hr分割時最後一段不是文章
        int total = rawData.length + (markerIdx == -1 ? -1 : 0);
        content = new String[total];
        threadid = new String[total];
        imglist = new String[total];
        titlelist = new String[total];
        author = new String[total];
        date = new String[total];

        int pos = 0;
        String raw, tmptitle;
        StringBuilder title;
        for (int i = 0; i < total; i++) {
            raw = rawData[i];
            if (raw.indexOf("<span class=Ctitle><b>") != -1)
                tmptitle = TextUtils.trim(raw, "<span class=Ctitle><b>",
                        "</b></span>");
            else
                tmptitle = TextUtils.trim(raw,
                        "<font color=#cc1105 size=+1><b>", "</b></font>");

            title = new StringBuilder();
            // A "：<a href" line marks an attachment, so the thumbnail is read from "<img src=" up
            // to " border" and the title is tagged.
            if (raw.contains("：<a href")) {
                imglist[i] = TextUtils.trim(raw, "<img src=", " border");
                title.append("[附圖]");
            }
            String text = TextUtils.trim(raw, "<blockquote>", "</block");
            // The reply count is the omitted-reply number plus the blockquotes in the chunk minus
            // the topic's own; e.g. an omitted note holding 12 with 4 blockquotes gives 12 + 3 =
            // 15 and a title of "[15R]...".
            if (raw.contains("#707070>")) {
                String omitted = TextUtils.trim(raw, "#707070>", "</font>");
                pos += Integer.valueOf(TextUtils.extractNum(omitted)).intValue();
            }

            author[i] = TextUtils.trim(raw, "<font color=#117743", "<a class=del");
            // The text between "</font>" and " No." is split on spaces: token 1 is the date and
            // token 2 is appended to the author in parentheses, so at least three tokens are
            // needed.
            dateid = TextUtils.trim(author[i], "</font>", " No.").split(" ");
            date[i] = dateid[1];
            author[i] = TextUtils.trim(author[i], "<b>", "</b>") + "(" + dateid[2] + ")";

            pos += TextUtils.countString(raw, "<blockquote>") - 1;
            title.append('[').append(pos).append("R]").append(tmptitle);
            titlelist[i] = title.toString();
            threadid[i] = TextUtils.trim(raw, "res=", ">");
            // pos is cleared so that each topic's count starts from zero.
            pos = 0;
            content[i] = TextUtils.processUrl(text);
        }

        DataTopicList dtl = packTL(content, imglist,
                titlelist, threadid, date, author);
        dtl.boardtype = DataTopicList.BOARD_TYPE_TABLE;
        mgr.run(PARSER_DONE, dtl);
    }

    // 解析舊樣式單文
    private void postParserTable() {
        // Keeps only the post region; each "<table border=0>" piece that follows is one post, the
        // first being the opening post.
        rawpage = TextUtils.trim(rawpage, "<form action=index.php",
                "<br clear=left><hr");

        String reply[] = rawpage.split("<table border=0>");
        int total = reply.length;

        String[] title = new String[total], content = new String[total], imglist = new String[total], bigimgurl = new String[total];
        String[] threadid = new String[total], author = new String[total], date = new String[total], pushpost = new String[total];
        String data;
        String dateid[];

        for (int i = 0; i < total; i++) {
            data = reply[i];
            title[i] = TextUtils.trim(data, "size=+1><b>", "</b>");
            content[i] = TextUtils.processUrl(TextUtils.trim(data, "<blockquote>",
                    "</blockquote>"));
            threadid[i] = TextUtils.trim(data, " No.", " ");

            int hasImg;
            // lastIndexOf searching back from the image finds the link that wraps it, which holds
            // the full-size url up to " target"; a url containing "gif" anywhere is tagged [GIF].
            if ((hasImg = data.indexOf("<img src")) != -1) {
                int urlStart = data.lastIndexOf("<a href=", hasImg);
                imglist[i] = TextUtils.trim(data, "<img src=", " border");
                bigimgurl[i] = TextUtils.trim(data, "<a href=", " target",
                        urlStart);

                if (bigimgurl[i].lastIndexOf("gif") != -1)
                    title[i] = "[GIF]" + title[i];
                else
                    title[i] = "[附圖]" + title[i];
            }

            author[i] = TextUtils.trim(data, "<font color=#117743", "<a class=del");
            dateid = TextUtils.trim(author[i], "</font>", " No.").split(" ");
            date[i] = dateid[1];
            author[i] = TextUtils.trim(author[i], "<b>", "</b>") + "(" + dateid[2]
                    + ")";
        }
        // pushpost is never filled in this layout, so every entry stays null.
        DataPost dp = packDP(title, content, imglist, bigimgurl,
                pushpost, threadid, date, author);
        mgr.run(PARSER_DONE, dp);
    }

    // 解析看板列表
    private void boardListParser() {
        // The unmodified page is kept for the fallback that collects all links.
        String orgin = rawpage;
        rawpage = rawpage.replaceAll("['\"]", "");
        // Only the region between "</h3>" and the script is used, and it is handled line by line
        // on CRLF breaks.
        rawpage = TextUtils.trim(rawpage, "</h3>", "text/javascript");
        String[] s = rawpage.split("\r\n");
        boolean skip = false;
        // 去除隱藏留言
        for (int i = 0; i < s.length; i++) {
            if (skip) {
                if (!s[i].startsWith("-->")) {
                    s[i] = "";
                    continue;
                } else
                    skip = false;
            }
            if (s[i].startsWith("<!--") && !s[i].endsWith("-->"))
                skip = true;
            else if (s[i].startsWith("<!--") && s[i].endsWith("-->"))
                s[i] = "";
        }
        ArrayList<String> cata = new ArrayList<String>(), als = new ArrayList<String>(), alsurl = new ArrayList<String>();
        // Every line containing "<b>" is treated as a category heading.
        for (String ss : s)
            if (ss.contains("<b>"))
                cata.add(TextUtils.trim(ss, "<b>", "</b>"));
        // toArray with a length-1 array returns an exact-size array when there are categories, but
        // a single null element when there are none.
        String catalog[] = cata.toArray(new String[1]);
        String boardname[][] = new String[cata.size()][], urllist[][] = new String[cata
                .size()][];
        // i is the category being filled (-1 before the first) and j counts the links found.
        int i = -1, j = 0;
        for (String ss : s) {
            if (ss.startsWith("<a href=")) {
                String url = TextUtils.trim(ss, "<a href=", " ");
                url = TextUtils.removeUrlFilename(url);
                alsurl.add(url);
                String bn = TextUtils.trim(ss, ">", "</a>");
                if (bn.contains("<")) {
                    bn = Html.fromHtml(bn).toString();
                }
                als.add(bn);
                j++;
            }
            // A "<br>" line closes the current category, moving the collected names and urls into
            // it; once every category is filled, further "<br>" lines are ignored.
            if (ss.equals("<br>") && i + 1 < cata.size()) {
                boardname[++i] = als.toArray(new String[1]);
                urllist[i] = alsurl.toArray(new String[1]);
                als.clear();
                alsurl.clear();
            }
        }
        // When no link lines matched, the result is one category holding the title and thumbUrl
        // arrays of extractAllLink on the original page as names and urls.
        if (j != 0)
            mgr.run(PARSER_DONE, new Object[]{catalog, boardname, urllist});
        else {
            Data allLink = TextUtils.extractAllLink(orgin);
            mgr.run(
                    PARSER_DONE,
                    new Object[]{new String[]{"所有超連結"},
                            new String[][]{allLink.title},
                            new String[][]{allLink.thumbUrl}});
        }
    }

    // 打包數據至DataTopicList
    public static DataTopicList packTL(String[] textStub, String[] thumburl,
                              String[] title, String[] threadid, String[] date, String[] author) {
        // The caller's textStub array is rewritten in place by processUrl and then stored. Unlike
        // packDP, replyPos is not built here.
        DataTopicList data = new DataTopicList();
        data.thumbUrl = thumburl;
        data.title = title;
        data.threadid = threadid;
        for (String s : thumburl)
            if (s != null && s.contains("http:")) {
                data.isUrlShorten = false;
                break;
            }
        int idx = 0;
        for (String s : textStub)
            textStub[idx++] = TextUtils.processUrl(s);
        data.originText = textStub;
        data.author = author;
        data.date = date;
        return data;
    }

    // 打包數據至DataPost
    public static DataPost packDP(String[] titles, String[] content,
                              String[] thumbUrl, String[] attImgUrl, String[] pushPost,
                              String[] threadid, String[] date, String[] author) {
        DataPost data = new DataPost();
        data.title = titles;
        data.thumbUrl = thumbUrl;
        data.attImgUrl = attImgUrl;
        data.pushPost = pushPost;
        data.threadid = threadid;
        for (String s : thumbUrl)
            if (s != null && s.contains("http:")) {
                data.isUrlShorten = false;
                break;
            }
        int idx = 0;
        for (String s : content)
            content[idx++] = TextUtils.processUrl(s);
        data.originText = content;
        // Needs threadid already set, with no null entries, since every id is hashed.
        data.initReplyPos();
        data.author = author;
        data.date = date;
        return data;
    }

    // 找出最後一頁
    public static int findMaxPageNum(String source) {
        int maxPageNum = 0;
        // Only the text from 200 characters before the last "page_switch" is parsed, clamped to 0
        // for short pages.
        int psStart = Math.max(0, source.lastIndexOf("page_switch") - 200);
        Document doc = Jsoup.parse(source.substring(psStart));
        Elements pageLink = doc
                .select("#page_switch A, .page_switch A, .page_switch .link");
        if (pageLink.size() != 0)
            for (int i = pageLink.size() - 1; i >= 0; i--) {
                try {
                    hk.zalnovan.komicareader.System.out.println(pageLink.get(i).text());
                    maxPageNum = Integer.parseInt(pageLink.get(i).text());
                    break;
                } catch (NumberFormatException nfe) {
                    continue;
                }
            }
        return maxPageNum + 1;
    }

}
