/*
 * Sends a new topic, a reply or a push to a board on a background thread and reports back through
 * the Msger carried in the PostStructure. Each static entry point builds a PostData, whose
 * constructor cuts the query off the URL, adds the push module query when pushing, and starts a
 * thread running run(). run() writes either a multipart form (sendPost, with an optional image
 * from attachFile) or a URL-encoded name/comm body (sendPushpost). It then reads the whole
 * response and sends it as a String with RESULT_FINISHED, or the exception with RESULT_EXCEPTION.
 * The PostStructure is changed in place: its url, and its name, email, title and content when
 * field is set, are overwritten.
 */
package hk.zalnovan.komicareader.Fragments;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * This is the class that handling all Internet post including reply, post a new
 * topic and push a reply.
 * 
 */
public class PostData implements Runnable {
    /**
     * Status codes sent through Msger.run; the FINISHED attachment is the response body, the
     * EXCEPTION one the thrown exception.
     */
    public static final int RESULT_FINISHED = 962;
    public static final int RESULT_EXCEPTION = 966;

    public static void postNewPost(PostStructure post) {
        new PostData(post, ACTION_POST);
    }

    public static void postReply(PostStructure post) {
        new PostData(post, ACTION_REPLY);
    }

    public static void postPushPost(PostStructure post) {
        new PostData(post, ACTION_PUSH);
    }

    private static final int ACTION_POST = 0, ACTION_REPLY = 1, ACTION_PUSH = 2;
    private PostStructure post;
    private int action = -1;
    /**
     * Every part in sendPost and attachFile starts with "--" plus this boundary, and the body ends
     * with it followed by "--".
     */
    private String bound = "-----myBoundaryADjDsd";
    private Msger msg;

    private PostData(PostStructure post, int action) {
        try {
            post.url = post.url.substring(0, post.url.lastIndexOf("?"));
        } catch (Exception e) {
            post.url = post.url;
        }
        if (action == ACTION_PUSH)
            post.url += "?mode=module&load=mod_pushpost&no=" + post.replyNo;
        msg = post.handler;
        this.action = action;
        this.post = post;
        // The constructor starts the upload itself; the static methods keep no reference to the
        // instance.
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(post.url).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Referer", post.url);
            // Only the multipart forms declare a Content-Type with the boundary; push bodies get
            // none here.
            if (action != ACTION_PUSH)
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bound);
            // write post body to server
            OutputStream os = con.getOutputStream();
            if (action != ACTION_PUSH) {
                // The swap must happen before sendPost, which writes the substitutes under the
                // standard names and the real* values under the board's names.
                if (post.field != null) {
                    post.realName = post.name;
                    post.name = "spammer"; // decoy values for the standard fields;
                    // the real values are sent under the board's own field names
                    post.realEmail = post.email;
                    post.email = "foo@foo.bar";
                    post.realTitle = post.title;
                    post.title = "DO NOT FIX THIS";
                    post.realContent = post.content;
                    post.content = "EID OG SMAPS";
                }
                sendPost(os);
            } else
                sendPushpost(os);
            os.close();
            // then get the return result
            InputStream is = con.getInputStream();
            con.setReadTimeout(5000);
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            int i;
            // Reads byte by byte to the end of the stream, then sends the whole body, decoded with
            // the platform default charset, as the RESULT_FINISHED attachment.
            while (true) {
                i = is.read();
                if (i == -1) {
                    String st = bais.toString();
                    msg.run(RESULT_FINISHED, st);
                    break;
                }
                bais.write(i);
            }
            is.close();
            con.disconnect();
        } catch (MalformedURLException e) {
            msg.run(RESULT_EXCEPTION, e);
        } catch (IOException e) {
            msg.run(RESULT_EXCEPTION, e);
        } catch (Exception e) {
            // Any other exception, such as a null name or content passed to URLEncoder, is only
            // printed, and the Msger gets no message.
            e.printStackTrace();
        }
    }

    /**
     * Appends one text part: the boundary line, a Content-Disposition header naming the field, a
     * blank line, the value, then CRLF.
     */
    private void combinePart(StringBuilder result, String name, String value) {
        result.append("--");
        result.append(bound);
        result.append("\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        result.append(value);
        result.append("\r\n");
    }

    private byte[] attachFile() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = post.attimg;
        String header = "--" + bound
                + "\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"att.png\"\r\nContent-Type: image/*\r\n\r\n";
        baos.write(header.getBytes());
        while (true) {
            int i = fis.read();
            if (i == -1)
                break;
            baos.write(i);
        }
        fis.close();
        return baos.toByteArray();
    }

    private void sendPushpost(OutputStream os) throws IOException {
        // URL-encodes the values as UTF-8, while getBytes on the joined string uses the platform
        // default encoding.
        os.write(("name=" + URLEncoder.encode(post.name, "UTF-8") + "&comm="
                + URLEncoder.encode(post.content, "UTF-8")).getBytes());
    }

    private void sendPost(OutputStream os) throws IOException {
        StringBuilder sb = new StringBuilder();
        combinePart(sb, "mode", "regist");
        // resto is sent only when replyNo is set; a new topic leaves it null.
        if (post.replyNo != null)
            combinePart(sb, "resto", post.replyNo);
        combinePart(sb, "name", post.name);
        combinePart(sb, "email", post.email);
        combinePart(sb, "sub", post.title);
        combinePart(sb, "com", post.content);
        combinePart(sb, "comx5113", post.content);
        if (post.field != null) {
            FieldName f = post.field;
            combinePart(sb, f.name, post.realName);
            combinePart(sb, f.email, post.realEmail);
            combinePart(sb, f.title, post.realTitle);
            combinePart(sb, f.content, post.realContent);
        }
        // A random number from 0 to 99999 is sent as pwd.
        int pw = new SecureRandom().nextInt(100000);
        combinePart(sb, "pwd", String.valueOf(pw));
        combinePart(sb, "textonly", "on");
        os.write(sb.toString().getBytes());
        if (post.attimg != null)
            os.write(attachFile()); // and attach the pictures , if it has
        // Closing boundary; each text part already ends with CRLF, and an image part is followed
        // by the CRLF written here.
        os.write(("\r\n--" + bound + "--").getBytes());
    }

    public static class PostStructure implements Serializable {
        private static final long serialVersionUID = 8643232900869701203L;

        /**
         * Image to upload, or null for text only; attachFile reads it and closes it.
         */
        public FileInputStream attimg;
        public FieldName field;
        public String url, replyNo;
        public String name = "", email = "", title = "", content = "";
        public Msger handler;
        /**
         * Hold the user's values when field is set, while the public fields carry the substitutes.
         */
        private String realName = "", realEmail = "", realTitle = "", realContent = "";
    }

    public static class FieldName implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Defaults used by the no-argument constructor; the array constructor takes names in the
         * order name, email, title, content and needs at least four elements.
         */
        public String name = "bvUFbdrIC", email = "ObHGyhdTR", title = "SJBgiFbhj", content = "pOBvrtyJK";

        public FieldName() {
        }

        public FieldName(String[] values) {
            name = values[0];
            email = values[1];
            title = values[2];
            content = values[3];
        }
    }
}
