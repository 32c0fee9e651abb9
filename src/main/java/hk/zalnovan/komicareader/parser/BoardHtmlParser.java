/*
 * Parses a board page or a thread page with Jsoup, all inside the constructor, and hands the
 * result to the callback with code 3. Mode 0 walks the thread-opening posts into parallel per-post
 * arrays and wraps them in a TypedPostData. Any other mode walks every post into a PushPostData
 * that also carries push text and push counts. Both paths call allocate first, then fill one index
 * per post through extractVideos, extractImages and parseAuthor. labelBuilder is shared state:
 * extractImages appends the image tag to it before the caller adds the rest of the label, so it
 * must be reset for each post before extractImages runs.
 */
package hk.zalnovan.komicareader.parser;

import hk.zalnovan.komicareader.board.MessageHandler;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public final class BoardHtmlParser {

    private String html;

    private String[] labels;

    private String[] ids;

    private String[] bodies;

    private String[] pushPosts;

    private String[] authors;

    private String[] dates;

    private String[] imageUrls;

    private String[] imageLinks;

    private MessageHandler callback;

    private StringBuilder labelBuilder;

    private int[] replyCounts;

    /**
     * Parsing exceptions are not caught here and pass to the caller; BoardLoader.run reports them
     * with code 5.
     */
    public BoardHtmlParser(String html, int mode, MessageHandler callback) {
        this.html = html;
        this.callback = callback;
        if (mode == 0) {
            parseThreads();
        } else {
            parseReplies();
        }

    }

    private void parseThreads() {
        Document doc = Jsoup.parse(html);
        doc.select("script").remove();
        // Takes reply divs whose quote link contains 回應, plus any element whose class contains
        // threadpost. Document order sets each post's array index.
        Elements articles =  doc.select("div.reply:has(a.qlink:contains(回應)), div[class*=threadpost]");

        // An empty match is reported as an unsupported board or a page past the last one, since
        // both give no posts.
        if (articles.size() == 0) {
            throw new RuntimeException("\n1.此板並未為本應用所支援" +
                    "\n2.你已經到達此板的最後一頁");
        }

        allocate(articles.size());

        int replyIndex = 0;
        for (Element article : articles) {

            // Reset before extractImages so the label starts with only this post's image tag.
            labelBuilder = new StringBuilder();

            //拉文章ID抓取Thread_ID
            ids[replyIndex] = HtmlUtils.firstNumber(article.id());

            //處理影片及圖片
            extractVideos(article, replyIndex);
            extractImages(article, replyIndex);

            //抓文章標題
            String title = article.select("span.title").first().text();
            //抓文章內容
            Element quoteEle = article.select("div.quote").first();
            // Push areas are removed before the body is taken, so the body holds only the post
            // text. A post without a quote div gets a null body.
            if (quoteEle != null) quoteEle.select("div.push_area").remove();
            bodies[replyIndex] = (quoteEle != null) ? quoteEle.html() : null;

            //抓本文推文數(非回應內的)
            Elements likeEles = article.select("span[class=warn_txt2]");
            int replyCount = 0;
            if (likeEles.size() != 0) {
                for (Element likeEle : likeEles) {
                    replyCount += Integer.parseInt(HtmlUtils.firstNumber(likeEle.text()));
                }
            }
            //再加上其後的回應數
            Element replyEle = article.nextElementSibling();
            while (replyEle != null && !replyEle.tagName().equals("hr") && replyEle.className().equals("reply"))
            {
                    replyCount++;

                replyEle = replyEle.nextElementSibling();
            }

            //抓作者
            parseAuthor(article, replyIndex);

            replyCounts[replyIndex] = replyCount;
            // The label is the image tag, then the reply count, then the title, e.g. [附圖][5R]Title
            // for a post with an image and five replies.
            labels[replyIndex] = labelBuilder.append("[").append(replyCount).append("R]").append(title).toString();
            labelBuilder = new StringBuilder();

            bodies[replyIndex] = (quoteEle != null) ? quoteEle.html() : null;
            replyIndex++;
        }
        // createTypedPostData linkifies bodies in place in this same array.
        TypedPostData postData = BoardLoader.createTypedPostData(bodies, imageUrls, labels
                , ids, dates, authors);
        postData.replyCount = replyCounts;
        // 2 marks data built by this parser; BoardLoader.parseThreads sets 1.
        postData.boardtype = 2;

        callback.send(
                3, postData);
    }

    /**
     * All arrays get the same length, so one index addresses one post across all of them. Slots
     * that are never set stay null or 0.
     */
    private void allocate(int count) {
        bodies = new String[count];
        ids = new String[count];
        imageUrls = new String[count];
        labels = new String[count];
        pushPosts = new String[count];
        imageLinks = new String[count];
        replyCounts = new int[count];
        authors = new String[count];
        dates = new String[count];

    }

    /**
     * Reads the raw time text from the first child of the first nobr, or else from the node after
     * the first label that has a for attribute. With neither, the text stays empty and the
     * substring below throws.
     */
    private void parseAuthor(Element article, int index) {
        try {
            String rawAuthorInfo = "";
            String authorName = article.select("span.name").first().text();
            Element timeEle = article.select("nobr").first();
            if (timeEle != null)
            {
                rawAuthorInfo = timeEle.childNode(0).toString();
            }
            else
            {
                timeEle = article.select("label[for]").first();
                if (timeEle != null)
                {
                    rawAuthorInfo = timeEle.nextSibling().toString();
                }
            }
            //以空格來分割日期及時間
            int dateIndex = rawAuthorInfo.indexOf(" ", 2);
            dates[index] = rawAuthorInfo.substring(2, dateIndex);
            authors[index] = authorName + " [" + rawAuthorInfo.substring(dateIndex + 1);

        } catch (Exception e) {}
    }

    private void parseReplies()
    {
        Document doc = Jsoup.parse(html);
        doc.select("script").remove();

        // Takes every reply div without the mylink or tooltip class, plus thread heads, in
        // document order.
        Elements articles =  doc.select("div.reply:not(.mylink,.tooltip), div.threadpost");
        int arraySize = articles.size();
        allocate(arraySize);
        // Push count per post, passed on as pushPostCount; it stays 0 where a post has no push
        // area.
        int[] likeCount = new int[arraySize];
        int replyIndex = 0;

        for (Element article : articles) {

            labelBuilder = new StringBuilder();
            //拉Title
            String title = article.select("span.title").first().text();

            //拉帖子ID
            ids[replyIndex] = HtmlUtils.firstNumber(article.id());

            //處理影片及圖片
            extractVideos(article, replyIndex);
            extractImages(article, replyIndex);

            //內文及推文
            Element quote = article.select("div.quote").first();
            // Only a push_area that is a direct child of the quote counts as pushes.
            Element likes = article.select("div.quote>div.push_area").first();

            //處理推文
            if (likes != null) {
                pushPosts[replyIndex] = likes.html();
                // Push lines are counted as br tags plus one, e.g. two "<br" in the html give 3.
                likeCount[replyIndex] = HtmlUtils.countOccurrences(pushPosts[replyIndex], "<br") + 1;
                // Removing it from the tree before quote.html() is read below keeps the pushes out
                // of the body.
                likes.remove();
            }

            parseAuthor(article, replyIndex);
            bodies[replyIndex] = (quote != null) ? quote.html() : null;
            // Thread-page labels hold only the image tag and the title, with no reply count.
            labels[replyIndex] = labelBuilder.append(title).toString();
            replyIndex++;
        }
        PushPostData postData = BoardLoader.createPushPostData(labels, bodies, imageUrls, imageLinks, pushPosts, ids, dates, authors);
        postData.pushPostCount = likeCount;

        callback.send(3, postData);
    }

    /**
     * Replaces each div.video with an anchor. Its href is the text between "load_movie(" and the
     * next comma in the div's html. It runs before the body html is read, so the body shows the
     * link instead of the player.
     */
    private void extractVideos(Element article, int replyIdx) {

        //抓影片連結
        Elements videoCanvas = article.select("div.video");
        if (videoCanvas.size() != 0)
        {
            for (Element canvas : videoCanvas)
            {
                String link = HtmlUtils.between(canvas.toString(), "load_movie(", ",");
                Element linkElement = new Element(Tag.valueOf("a"), article.baseUri());
                linkElement.attr("href", link);
                linkElement.text("Video link");
                canvas.after(linkElement);
                canvas.remove();
            }
        }
    }

    /**
     * Uses only the first image link in a post. It stores the thumbnail src and the enclosing
     * link's href, each behind a fixed site prefix. The label gets [GIF] if "gif" appears anywhere
     * in the href, and [附圖] otherwise.
     */
    private void extractImages(Element article, int replyIdx) {
        //抓圖片
        Element link = article.select("a.imglink>img.img").first();
        if (link != null) {
            imageUrls[replyIdx] = "http://2nyan.org/" + link.attr("src");
            imageLinks[replyIdx] = "http://2nyan.org/" + link.parent().attr("href");

            if (imageLinks[replyIdx].lastIndexOf("gif") != -1) {
                labelBuilder.append("[GIF]");
            } else {
                labelBuilder.append("[附圖]");
            }
        }
    }
}
