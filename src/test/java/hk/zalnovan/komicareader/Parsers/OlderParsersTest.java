/*
 * Runs the older-version parsers and the site-list reader without the UI, and checks what each one
 * reports through its Msger callback. Results arrive asynchronously, so each test stores the
 * callback's payload in a small array and polls with AppRunner.await until the payload is set. The
 * site-list test first points the cache at a temporary folder and writes the page there, so the
 * reader finds the list already cached.
 */
package hk.zalnovan.komicareader.Parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import hk.zalnovan.komicareader.AppRunner;
import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.Downloaders.SpecialBoard;
import hk.zalnovan.komicareader.Fragments.Msger;
import hk.zalnovan.komicareader.update.DataDirs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older-version parsers and site-list reader, driven directly. */
@RunWith(RobolectricTestRunner.class)
public class OlderParsersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void twoParsesStartedTogetherEachReportTheirOwnPage() {
        // One slot per parse, so a result delivered to the wrong callback leaves a slot empty or
        // holds the other page's name. Each payload is expected to be an Object array whose index
        // 1 holds the rows as String[][]; here the first row is just the link text.
        Object[] got = new Object[2];
        PageParser.BoardListParser(new Msger((code, o) -> got[0] = o), "<a href=\"http://a/\">A</a>");
        PageParser.BoardListParser(new Msger((code, o) -> got[1] = o), "<a href=\"http://b/\">B</a>");
        AppRunner.await("both parses", () -> got[0] != null && got[1] != null);
        assertArrayEquals(new String[] {"A"}, ((String[][]) ((Object[]) got[0])[1])[0]);
        assertArrayEquals(new String[] {"B"}, ((String[][]) ((Object[]) got[1])[1])[0]);
    }

    @Test
    public void aPostWithATimeButNoTripKeepsItsDate() {
        Object[] got = new Object[1];
        // The markup has a time element but no trip code, and the parser must still fill date[0]
        // with the time text and author[0] with the name span.
        new ParserDIV("<div class=\"threadpost\" id=\"r1\"><span class=\"title\">T</span><span class=\"name\">N</span>"
                + "<time>20/01/01</time><div class=\"quote\">q</div></div>", 1, new Msger((code, o) -> got[0] = o));
        AppRunner.await("the parse", () -> got[0] != null);
        assertEquals("20/01/01", ((DataPost) got[0]).date[0]);
        assertEquals("N", ((DataPost) got[0]).author[0]);
    }

    @Test
    public void siteListWithMoreIndexUrlsThanKeywordsIsReadWhole() throws Exception {
        // Cache writes land under the temporary folder. The page is written before
        // SpecialBoard.init, so the list is read from the cache, and code 200 on the callback
        // marks it as read.
        DataDirs.cacheDir = tmp.getRoot();
        CacheManager.init(null);
        CacheManager.writeImgCache("http://boardlist.example/p/blog-page.html", ("<div id=\"listblock\">"
                + "<div id=\"redirect\"></div><div id=\"subboard\"></div><div id=\"keyword\"><span>k</span></div>"
                + "<div id=\"indexUrl\"><span>http://a/</span><span>http://b/</span></div>"
                + "<div id=\"specialPhpFileName\"><span name=\"http://a/\">index.php</span></div></div>").getBytes("UTF-8"));
        int[] read = new int[1];
        SpecialBoard.init(Robolectric.buildActivity(Activity.class).setup().get(), new Msger((code, o) -> read[0] = code));
        AppRunner.await("the cached list", () -> read[0] == 200);
        // There are two index URLs against one keyword, and both must be kept. The special php
        // names are keyed by the hashCode of the URL.
        assertArrayEquals(new String[] {"http://a/", "http://b/"}, SpecialBoard.indexUrl);
        assertEquals("index.php", SpecialBoard.specialPhpName.get("http://a/".hashCode()));
    }
}
