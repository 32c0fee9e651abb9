/*
 * Sends a reply to a Pixmicat! board on its own thread and reports back through the post's
 * MessageHandler. The constructor trims the query from post.url, appends the push-post query for
 * mode 2 and starts the thread. run then writes either a multipart form for normal replies, with
 * an optional image part, or a URL-encoded name and comment body for push posts. It reads the
 * whole response and sends code 962 with the response text, or 966 with an IOException. A
 * malformed URL or any other exception sends no message.
 */
package hk.zalnovan.komicareader.board;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * 專門負責傳送文章的類別。
 */
public final class PostSender implements Runnable {

	private int mode = -1;
	private MessageHandler handler;
	private String boundary="-----myBoundaryADjDsd";
	private PostData post;
	
	/**
	 * Writes one multipart part: a boundary line, a Content-Disposition naming the field, a blank
	 * line, then the value and CRLF. Neither key nor value is escaped.
	 */
	private void appendField(StringBuilder sb, String key, String value) {
		sb.append("--");
		sb.append(boundary);
		sb.append("\r\nContent-Disposition: form-data; name=\""+key+"\"\r\n\r\n");
		sb.append(value);
		sb.append("\r\n");
	}
	
	/**
	 * Builds the file part header, always named att.png, then copies the stream byte by byte and
	 * closes it, so the stream can be read only once.
	 */
	private byte[] readAttachment() throws IOException {
		ByteArrayOutputStream ms=new ByteArrayOutputStream();
		FileInputStream fs=post.attimg;
		String header="--"+boundary+"\r\n";
		header+="Content-Disposition: form-data; name=\"upfile\"; filename=\"att.png\"\r\n";
		header+="Content-Type: image/*"+"\r\n\r\n";
		
		ms.write(header.getBytes());
		int buf;
		
		while ((buf=fs.read()) != -1)
			ms.write(buf);
		
		fs.close();
		
		return ms.toByteArray();
	}
	
	/**
	 * 使用此建構子來傳送文章。
	 * @param pushPost 1 for a normal post, 2 for a push post
	 */
	private PostSender(PostData p, int pushPost) {
		try {
			// Without a '?', lastIndexOf returns -1 and substring throws; the empty catch then
			// leaves the URL unchanged. For example, b/pixmicat.php?res=5 becomes b/pixmicat.php.
			int lastmod=p.url.lastIndexOf("?");
			p.url=p.url.substring(0, lastmod);
		}
		catch(Exception exp){}
		
		if (pushPost==2)
			p.url+="?mode=module&load=mod_pushpost&no="+p.replyNo;
		
		this.handler = p.handler;
		mode=pushPost;
		post=p;

		// The thread starts last, after handler, mode and post are set, because run reads all
		// three.
		new Thread(this).start();
	}

	/**
	 * Send reply to Pixmicat!
	 * @param p Data are here
	 */
	public static void sendPost(PostData p) {
		new PostSender(p, 1);
	}

	/**
	 * Send push post to Pixmicat! through its pushpost module.
	 * @param p
	 */
	public static void sendPushPost(PostData p) {
		new PostSender(p, 2);
	}
	
	public void run() {
		try {
			URL url = new URL(post.url);
			HttpURLConnection conn;
			
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Referer", post.url);
			// Only reading the response is limited to 5 seconds; no connect timeout is set.
			conn.setReadTimeout(5000);
			// Push posts get no multipart header. Their body is URL-encoded name= and comm= pairs.
			if (mode!=2)
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
			
			OutputStream os = conn.getOutputStream();
			StringBuilder sb = null;
			
			if (mode!=2){
				if (post.field!=null) //Spamming
				{
					// When board-specific field names are present, the standard fields get fixed
					// values and the user's input is moved to the real* fields. Those are sent
					// further down under the names from FormFieldNames.
					post.realName=post.name; post.name="spammer";
					post.realEmail=post.email; post.email="foo@foo.bar";
					post.realTitle=post.title; post.title="DO NOT FIX THIS";
					post.realContent=post.content; post.content="EID OG SMAPS";
				}
				
				sb=new StringBuilder();
				
				appendField(sb, "mode", "regist");
				if (post.replyNo!=null)
					appendField(sb, "resto", post.replyNo);
				appendField(sb, "name", post.name);
				appendField(sb, "email", post.email);
				appendField(sb, "sub", post.title);
				appendField(sb, "com", post.content);
				// The comment text is sent under both com and comx5113.
				appendField(sb, "comx5113", post.content);
	
				if (post.field!=null)
				{
					FormFieldNames f=post.field;
					appendField(sb, f.name, post.realName);
					appendField(sb, f.email, post.realEmail);
					appendField(sb, f.title, post.realTitle);
					appendField(sb, f.content, post.realContent);
				}
				
				// pwd is a random number from 0 to 99999, sent as text and not kept.
				Integer pwd=new SecureRandom().nextInt(100000);
				appendField(sb, "pwd", pwd.toString());
				appendField(sb, "textonly", "on");
				
				// The text parts are written in the platform default charset, then the optional
				// image part, then the closing boundary.
				os.write(sb.toString().getBytes());
				if (post.attimg!=null)
					os.write(readAttachment());
				os.write(("\r\n--"+boundary+"--").getBytes());
			}
			else {
				sb=new StringBuilder();
				sb.append("name=");
				sb.append(URLEncoder.encode(post.name, "UTF-8"));
				sb.append("&comm=");
				sb.append(URLEncoder.encode(post.content, "UTF-8"));

				os.write(sb.toString().getBytes());
			}
			os.close();

			// getInputStream completes the exchange; an HTTP error status surfaces here as an
			// IOException and so becomes code 966.
			InputStream is = conn.getInputStream();

			ByteArrayOutputStream ms=new ByteArrayOutputStream();
			int buf;
			while ((buf=is.read())!=-1){
				ms.write(buf);
			}
			// The response is decoded with the platform default charset before being handed to the
			// handler.
			String result=ms.toString();
			is.close();
			conn.disconnect();
			handler.send(962, result);
		} catch (MalformedURLException e) {}
		catch (IOException e) {
			handler.send(966, e);
		}
		catch (Exception exp){
			exp.printStackTrace();
		}
	}
}
