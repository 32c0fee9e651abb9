package hk.zalnovan.komicareader.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import hk.zalnovan.komicareader.AppRunner;
import hk.zalnovan.komicareader.board.MessageHandler;
import hk.zalnovan.komicareader.update.SiteTables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page rules that the topic list and thread jobs rest on, beyond the stub board's markup. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    private Object result;

    private MessageHandler catcher() {
        result = null;
        return new MessageHandler((what, data) -> result = what == 3 ? data : "code " + what + ": " + data);
    }

    private Object load(boolean thread, String html) {
        if (thread) BoardLoader.loadReplies(catcher(), html);
        else BoardLoader.loadHtml(catcher(), html);
        AppRunner.await("the parse", () -> result != null);
        return result;
    }

    @Test
    public void specialHostPagesGoToTheSecondParser() {
        SiteTables.tokens = new String[] {"/src/", "\"", "", "page_num", "img", "alias", "special.invalid", ""};
        String post = "<div class=\"threadpost\" id=\"r7\"><a class=\"imglink\" href=\"src/7.gif\">"
                + "<img class=\"img\" src=\"thumb/7s.jpg\"></a><span class=\"title\">T</span>"
                + "<span class=\"name\">N</span><label for=\"x\">x</label>: 16/01/01 ID:ab No.7"
                + "<div class=\"quote\">body<div class=\"push_area\">a<br>b</div></div>"
                + "<span class=\"warn_txt2\">1</span></div>";
        String page = "<script>if(location.host=='special.invalid'){}</script>" + post
                + "<div class=\"reply\" id=\"r8\"><span class=\"title\">R</span><div class=\"quote\">r</div></div><hr>";
        TypedPostData board = (TypedPostData) load(false, page);
        assertEquals(2, board.boardtype);
        assertArrayEquals(new String[] {"[GIF][2R]T"}, board.title);
        assertArrayEquals(new String[] {"http://2nyan.org/thumb/7s.jpg"}, board.thumbUrl);
        assertEquals("16/01/01", board.date[0]);
        assertEquals("N [ID:ab No.7", board.author[0]);
        assertEquals("body", board.originText[0]);
        // Replies that end their container, with no rule after them, are counted too.
        assertArrayEquals(new String[] {"[GIF][2R]T"}, ((TypedPostData) load(false, page.replace("<hr>", ""))).title);

        PushPostData thread = (PushPostData) load(true, page);
        assertArrayEquals(new String[] {"7", "8"}, thread.threadid);
        assertEquals("http://2nyan.org/src/7.gif", thread.attImgUrl[0]);
        assertEquals(2, thread.pushPostCount[0]);
        assertTrue(thread.pushPost[0].startsWith("a"));

        // Without a post the page is the end of the board (or no board this app reads).
        assertTrue(String.valueOf(load(false, "<script>location.host=='special.invalid'</script>"))
                .startsWith("code 5"));
    }

    @Test
    public void threadPostsTurnVideosIntoLinksAndDecodeProtectedMail() {
        SiteTables.tokens = new String[] {"", "", "", "", "", "", "special.invalid", ""};
        String name = "<span class=\"name\"><a href=\"/cdn-cgi/l/email-protection#0f626e66637b6035626a4f7721607d68\">A</a></span> 16/01/01 ID:x1 No.1";
        String page = "<div class=\"threadpost\" id=\"r1\">" + name
                + "<div class=\"quote\">see [youtube]abc[/youtube]</div></div>"
                + "<div class=\"reply\" id=\"r2\"><div class=\"quote\"><div class=\"res_container\"></div>"
                + "<script>var v={\"res_id\":\"xyz\"}</script>watch</div></div>";
        PushPostData thread = (PushPostData) load(true, page);
        assertEquals("me@x.org", thread.email[0]);
        assertEquals("A(ID:x1)", thread.author[0]);
        assertTrue(thread.originText[0], thread.originText[0].contains("href=\"https://www.youtube.com/watch?v=abc\""));
        assertEquals("無題", thread.title[1]);
        assertEquals("http://img.youtube.com/vi/xyz/0.jpg", thread.thumbUrl[1]);
        assertTrue(thread.originText[1], thread.originText[1].contains("http://www.youtube.com/watch?v=xyz"));
    }

    @Test
    public void betweenGivesNothingWithoutTheHead() {
        assertEquals("", HtmlUtils.between("no picture);", "url(", ");"));
    }

    /** Saved post data that was cut short fails with the read error itself. */
    @Test
    public void cutSavedPostsFailWithTheReadError() throws Exception {
        PostData data = new PostData();
        data.originText = new String[] {"a long post body ".repeat(20)};
        data.threadid = new String[] {"1"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(data);
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 100);
        assertThrows(EOFException.class, () -> new ObjectInputStream(new ByteArrayInputStream(cut)).readObject());
    }
}
