package hk.zalnovan.komicareader.board;

import java.io.FileInputStream;
import java.io.Serializable;

/**
 * 發送文章之資料。不過這對Pixmicat! 來說可能是有效。
 */
public final class PostData implements Serializable {

	/**
	 * Quickly add to make Java compiler happy. 
	 */
	private static final long serialVersionUID = 8643232900869701203L;
	
	/**
	 * Handler callback
	 */
	public MessageHandler handler;
	
	/**
	 * Reply destination index. ie the resto param for Pixmicat! 
	 */
	public String replyNo;
	
	/**
	 * URL of the Pixmicat!
	 */
	public String url;
	
	/**
	 * Name
	 */
	public String name="";
	
	/**
	 * Email
	 */
	public String email="";
	
	/**
	 * Title
	 */
	public String title="";
	
	/**
	 * Content
	 */
	public String content="";
	
	/**
	 * When non-null, PostSender sends the user's input under these names and fills the standard
	 * fields with fixed text.
	 */
	public FormFieldNames field;
	
	/**
	 * 若為非null，代表需要附加圖片
	 */
	public FileInputStream attimg;
	
	/**
	 * Real name
	 */
	String realName="";
	/**
	 * Filled only by PostSender, just before it overwrites the public fields.
	 */
	String realEmail="";
	String realTitle="";
	String realContent="";
}
