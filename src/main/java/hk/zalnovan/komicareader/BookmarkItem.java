package hk.zalnovan.komicareader;

/**
 * Holder for one bookmark's board name, title, URL and reply number.
 */
public final class BookmarkItem {
	public String title;
	public String boardName;
	public String url;
	public int replyNo;
	public BookmarkItem(){}
}
