/*
 * Parses 2cat-layout pages with Jsoup and fills per-post arrays, which are packed through
 * PageParser.packTL or packDP and sent as PARSER_DONE. The constructor runs the topic-list parser
 * for type 0 and the thread parser for any other type. getImages, youTubeLink and getDateId write
 * into slot idx of the shared arrays, and getImages also appends a tag to sbtitle, so sbtitle must
 * be fresh before they run for each post.
 */
package hk.zalnovan.komicareader.Parsers;

import hk.zalnovan.komicareader.Fragments.Msger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Parses synchronously in the calling thread and reports the result as PageParser.PARSER_DONE.
 */
public class Parser2cat {

    private Msger msg;
    private String rawpage, content[], threadid[], thumburl[], title[], pushpost[],
            bigimgurl[], author[], date[];
    private int[] replyCount;
    /**
     * Per-post title prefix that getImages appends to, read by the parser that called it.
     */
    private StringBuilder sbtitle;

    public Parser2cat(String rawpage, int type, Msger msg) {
        this.rawpage = rawpage;
        this.msg = msg;
        if (type == 0)
            topicListParser();
        else
            postParser();
    }

    /**
     * All arrays are sized together so that one index addresses one post in each of them.
     */
    private void initArray(int size) {
        content = new String[size];
        threadid = new String[size];
        thumburl = new String[size];
        title = new String[size];
        pushpost = new String[size];
        bigimgurl = new String[size];
        replyCount = new int[size];
        author = new String[size];
        date = new String[size];
    }

    // 解析文章列表
    private void topicListParser() {
        Document d = Jsoup.parse(rawpage);
        // Scripts are removed first so their text cannot satisfy the selectors below.
        d.select("script").remove();
        // Topics are threadpost divs plus reply divs whose qlink contains the reply text.
        Elements post = d.select("div.reply:has(a.qlink:contains(回應)), div[class*=threadpost]");
        if (post.size() == 0) {
            // The message reaches the user through PageParser.run as PARSER_EXCEPTION.
            throw new RuntimeException("\n1.此板並未為本應用所支援\n2.你已經到達此板的最後一頁");
        }
        initArray(post.size());
        int idx = 0;
        for (Element e : post) {
            sbtitle = new StringBuilder();
            threadid[idx] = TextUtils.extractNum(e.id());
            youTubeLink(e, idx);
            getImages(e, idx);
            String tmptitle = e.select("span.title").first().text();
            Element quote = e.select("div.quote").first();
            // The push area is removed so the stored content excludes pushes.
            quote.select("div.push_area").remove();
            content[idx] = quote.html();
            Elements omitted = e.select("span[class=warn_txt2]");
            int replyNo = 0;
            if (omitted.size() != 0)
                for (Element ele : omitted)
                    replyNo += Integer
                            .parseInt(TextUtils.extractNum(ele.text()));
            // Reply divs directly following the topic are counted until an hr or a non-reply
            // element; e.g. 5 omitted plus 3 following replies gives replyNo 8 and "[8R]".
            Element loop = e.nextElementSibling();
            while (!loop.tagName().equals("hr")
                    && loop.className().equals("reply")) {
                replyNo++;
                loop = loop.nextElementSibling();
            }

            getDateId(e, idx);
            replyCount[idx] = replyNo;
            title[idx] = sbtitle.append("[").append(replyNo).append("R]")
                    .append(tmptitle).toString();
            sbtitle = new StringBuilder();
            content[idx++] = quote.html();
        }
        DataTopicList dtl = PageParser.packTL(content,
                thumburl, title, threadid, date, author);
        dtl.replyCount = replyCount;
        dtl.boardtype = DataTopicList.BOARD_TYPE_2CAT;
        msg.run(PageParser.PARSER_DONE, dtl);

    }

    // 解析單文
    private void postParser() {
        Document doc = Jsoup.parse(rawpage);
        doc.select("script").remove();
        // The opening post plus replies, leaving out elements that also have the mylink or tooltip
        // class.
        Elements post = doc.select("div.reply:not(.mylink,.tooltip), div.threadpost");
        int totalpost = post.size();
        initArray(totalpost);
        int[] pushpostCount = new int[totalpost];

        String tmptitle;
        int idx = 0;
        for (Element e : post) {
            sbtitle = new StringBuilder();
            tmptitle = e.select("span.title").first().text();
            threadid[idx] = TextUtils.extractNum(e.id());
            youTubeLink(e, idx);
            getImages(e, idx);

            Element quote = e.select("div.quote").first();
            // Only a push area directly under the quote counts; its lines are the "<br" count plus
            // one (two breaks give 3), and it is removed so the quote html excludes it.
            Element cpushpost = e.select("div.quote>div.push_area").first();
            if (cpushpost != null) {
                pushpost[idx] = cpushpost.html();
                pushpostCount[idx] = TextUtils.countString(pushpost[idx], "<br") + 1;
                cpushpost.remove();
            }

            getDateId(e, idx);
            // A post without a quote gets null content.
            content[idx] = quote != null ? quote.html() : null;
            // Thread titles carry only the image tag, with no reply count.
            title[idx++] = sbtitle.append(tmptitle).toString();

        }
        DataPost dt = PageParser.packDP(title, content, thumburl,
                bigimgurl, pushpost, threadid, date, author);
        dt.pushPostCount = pushpostCount;
        msg.run(PageParser.PARSER_DONE, dt);
    }

    // 獲取日期及作者
    private void getDateId(Element post, int idx) {
        try {
            String idDatePart = "";
            Element name = post.select("span.name").first();
            String namePart = name.text();
            Element nobr = post.select("nobr").first();
            if (nobr != null) {
                // The first child of nobr is preferred, falling back to the node after the first
                // label with a for attribute.
                idDatePart = nobr.childNode(0).toString();
            } else {
                Element label = post.select("label[for]").first();
                if (label != null) {
                    idDatePart = label.nextSibling().toString();
                }
            }
            int spaceSplitter = idDatePart.indexOf(" ", 2);
            date[idx] = idDatePart.substring(2, spaceSplitter);
            author[idx] = namePart + " ["
                    + idDatePart.substring(spaceSplitter + 1);
        } catch (Exception e) {
        }
    }

    // 獲取YouTube短片個案
    private void youTubeLink(Element post, int idx) {
        if (!extractMovie1(post, idx))
            return;
    }

    /**
     * Each div.video is replaced by an anchor whose href is the text after "load_movie(" up to the
     * first comma; returns whether any video was found.
     */
    private boolean extractMovie1(Element post, int idx) {
        Elements movie = post.select("div.video");
        if (movie.size() != 0)
            for (Element e : movie) {
                String yturl = TextUtils.trim(e.toString(), "load_movie(", ",");
                Element ytlink = new Element(Tag.valueOf("a"), post.baseUri());
                ytlink.attr("href", yturl);
                ytlink.text("Video link");
                e.after(ytlink);
                e.remove();
            }
        return movie.size() != 0;

    }

    /**
     * The thumbnail comes from the first img.img inside a.imglink and the full image from its
     * parent's href, both prefixed with a fixed site root; the title tag is chosen by whether the
     * full url contains "gif".
     */
    private void getImages(Element post, int idx) {
        Element imgTag = post.select("a.imglink>img.img").first();
        if (imgTag != null) {
            thumburl[idx] = "http://2nyan.org/" + imgTag.attr("src");
            bigimgurl[idx] = "http://2nyan.org/" + imgTag.parent().attr("href");
            if (bigimgurl[idx].lastIndexOf("gif") != -1)
                sbtitle.append("[GIF]");
            else
                sbtitle.append("[附圖]");
        }
    }
}
