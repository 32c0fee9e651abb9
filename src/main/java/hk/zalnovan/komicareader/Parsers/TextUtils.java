/*
 * Static string and DOM helpers for the parsers: pulling digits, counting substrings, cutting text
 * between delimiters, reading form field names, and rewriting video embeds and bare URLs in post
 * HTML. Most helpers work on raw strings by index search rather than on a DOM. Several of them
 * return the input unchanged or an empty string instead of throwing when a marker is missing.
 * Every trim overload delegates to the five-argument form, which processYTinQuote and ParserDIV
 * use to cut out ids and URLs.
 */
package hk.zalnovan.komicareader.Parsers;

import hk.zalnovan.komicareader.Fragments.PostData;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TextUtils {
    
    /**
     * Group 1 is the first run of digits.
     */
    private static Pattern extractNumRegex = Pattern.compile("(\\d+)");
    /**
     * Group 1 is a double-quoted href and group 2 the anchor text; the lazy quantifiers end each
     * match at the first closing a tag, and case is ignored.
     */
    private static Pattern extractLinkRegex = Pattern.compile("<a.*?href=\"(.*?)\" ?.*?>(.*?)</a>",Pattern.CASE_INSENSITIVE);

    /**
     * Takes the name attributes of the first four elements whose id starts with f, in document
     * order. A form with fewer than four such elements throws, and a null form gives null.
     */
    public static PostData.FieldName getFieldName(Element form) {
        if (form != null) {
            Elements em = form.select("*[id^=f]");
            String[] arg = new String[4];
            for (int i = 0; i < 4; i++) {
                arg[i] = em.get(i).attr("name");
            }
            return new PostData.FieldName(arg);
        }
        return null;
    }

    /**
     * Count the string match occurrence
     * 
     * @param src
     *            source string
     * @param match
     *            match string
     */
    public static int countString(String src, String match) {
        int count = 0;
        int idx = 0;

        // Restarting one past each hit counts overlapping matches, so countString("aaa","aa") is
        // 2.
        while ((idx = src.indexOf(match, idx)) != -1) {
            idx++;
            count++;
        }
        return count;
    }

    /**
     * Extract number from string
     * 
     * @param text
     *            target string
     * @return first run of digits, or "0" if none
     */
    public static String extractNum(String text) {
        String s;
        try {
            Matcher m = extractNumRegex.matcher(text);
            // For example, "r123_4" gives "123"; text with no digits, or a null that makes matcher
            // throw, gives "0".
            s = m.find() ? m.group(1) : "0";
        } catch (Exception e) {
            s = "0";
        }
        return s;
    }

    public static String removeUrlFilename(String url) {
        if (url.contains(".htm")) {
            int lastslash = url.lastIndexOf("/") + 1;
            if (lastslash != -1) {
                url = url.substring(0, lastslash);
            }
        }
        return url;
    }

    /**
     * Collects every double-quoted anchor. Each href has any page filename stripped and goes into
     * thumbUrl, with its anchor text at the same index in title.
     */
    public static Data extractAllLink(String rawpage) {
        ArrayList<String> val = new ArrayList<String>();
        ArrayList<String> text = new ArrayList<String>();
        
        Matcher m = extractLinkRegex.matcher(rawpage);
        
        while (m.find()) {
            val.add(removeUrlFilename(m.group(1)));
            text.add(m.group(2));
        }
        Data d = new Data();
        d.title = text.toArray(new String[0]);
        d.thumbUrl = val.toArray(new String[0]);
        
        return d;
    }

    /**
     * Put link into its anchor
     */
    public static String processUrl(String originalstr) {
        String content = originalstr;

        // Null becomes empty, and content that already holds an http href is returned untouched.
        if (content == null)
            content = "";
        else if ((content.contains("href=http") || content.contains("href=\"http")))
            return content;
        else {
            StringBuilder str = new StringBuilder();
            int i = 0;
            int j = 0;
            while (i <= content.length()) { // Repeat until no url can find
                int pos = content.indexOf("http", i);
                if (pos == -1) {
                    pos = content.indexOf("https", i);
                }
                if (pos == -1) { // No more url to process!
                    break;
                }

                j = content.indexOf("<br", pos);
                if (j == -1) {
                    j = content.length();
                }
                if (j != -1) {
                    try {
                        String tmpstr = content.substring(pos, j);
                        if (tmpstr.contains(" ")) {
                            tmpstr = tmpstr.split(" ")[0];
                        }

                        if (tmpstr.contains(":/")) { // Avoid conflict with res_src
                            str.append(content.substring(i, pos));
                            str.append("<a href=").append(tmpstr).append(">")
                                    .append(tmpstr).append("</a>");
                            str.append(content.substring(pos + tmpstr.length(), j));
                        } else {
                            str.append(content.substring(i, j));
                        }
                    } catch (Exception e) {
                        // Any index failure returns the original input unchanged.
                        return content;
                    }
                }
                i = j;
            }

            content = str.append(content.substring(j)).toString();
        }
        return content;
    }

    /** Convert Youtube links in quote */
    public static String processYTinQuote(String data) {
        // For an object embed, it rebuilds the quote from the text before the script, the whole
        // object element and the text after it. For a player init script, it emits an anchor to
        // the url value with escaped slashes restored, then the text after the script up to the
        // push-post div or the closing div. Input with neither marker gives "".
        StringBuilder content = new StringBuilder();
        if (data.contains("<object")) {
            content.append(trim(data, "<div class=quote>", "<script")).append(
                    trim(data, "<object", "</object>", true))
                    .append(trim(data, "</object></div>", "</div>"));

        } else if (data.contains("AttachPlayer.init_player")) {
            content.append("<a href=")
                    .append(trim(data, "url:", ",res_id").replace("\\/", "/"))
                    .append(">YouTube</a><br />");
            if (data.contains("class=pushpost"))
                content.append(trim(data, "</script>", "<div class="));
            else
                content.append(trim(data, "</script>", "</div>"));
        }
        return content.toString();
    }

    public static String processYoutube(String quote) {
        // Replaces one embed with its URL: an object by its param value wrapped in br tags, a
        // ytclick anchor by a watch URL built from the id before the comma, or a video div by its
        // load_youtube argument. The last two recurse until none of that kind remain. A failed
        // index search is printed, and the value as changed so far is returned.
        String value = quote;
        try {

            if (value.contains("<object")) {
                int n = value.indexOf("<object");
                int m = value.indexOf("</object>") + 9;
                int a = 0, b = 0;
                // Adding 4 skips "lue=", so the URL substring starts at "ht".
                a = value.indexOf("lue=ht") + 4;
                b = value.indexOf("></param>", a);
                String url = "<br/>" + value.substring(a, b) + "<br/>";
                String temp = value.substring(0, n);
                temp += url;
                temp += value.substring(m);
                value = temp;
            } else if (value.contains("ytclick")) {
                int n = value.indexOf("<a href=javascript:ytc");
                int m = value.indexOf("</a>", n) + 4;
                int a = 0, b = 0;
                String seg = value.substring(n, m);
                // Adding 6 skips "click(", so the id runs from there to the next comma.
                a = seg.indexOf("click(") + 6;
                b = seg.indexOf(",", a);
                String url = "<br/>" + "http://www.youtube.com/watch?v="
                        + seg.substring(a, b) + "<br/>";

                String temp = value.substring(0, n);
                temp += url;
                temp += value.substring(m);
                value = temp;
                value = processYoutube(value);
            } else if (value.contains("load_youtube")) {
                int n = value.indexOf("<div class=video>");
                int m = value.indexOf("</div>", n) + 6;
                int a = 0, b = 0;
                // Adding 13 skips "load_youtube(", so the argument runs from there to ",event".
                a = value.indexOf("load_youtube(", n) + 13;
                b = value.indexOf(",event", a);
                String url = value.substring(a, b);
                String temp = value.substring(0, n);

                temp += url;
                temp += value.substring(m);
                value = temp;
                value = processYoutube(value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String trim(String str, String start, String end, boolean include) {
        return trim(str, start, end, 0, include);
    }

    public static String trim(String str, String start, String end) {
        return trim(str, start, end, 0, false);
    }

    public static String trim(String str, String start, String end, int offset) {
        return trim(str, start, end, offset, false);
    }

    /**
     * offset is where the search for start begins, so trim("[a][b]","[","]",1) finds the second
     * bracket and gives "b".
     */
    public static String trim(String str, String start, String end, int offset, boolean include) {
        String target = "";
        int m = str.indexOf(start, offset);
        // The end delimiter is searched only after the start delimiter. A missing delimiter
        // leaves "" as the result. For example, trim("a[x]b","[","]") gives "x", and with include
        // it gives "[x]".
        int n = str.indexOf(end, (m + start.length()));
        if (m == -1 || n == -1)
            return target;
        try {
            target = str.substring(include ? m : (m + start.length()), include ? (n + end.length())
                    : n);
        } catch (Exception e) {
        }

        return target;
    }
}
