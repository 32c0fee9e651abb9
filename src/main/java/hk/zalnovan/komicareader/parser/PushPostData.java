package hk.zalnovan.komicareader.parser;

/**
 * Posts from a thread page. The extra arrays share the base arrays' indexing.
 */
public final class PushPostData extends PostData {
    private static final long serialVersionUID = -6071107967899093736L;

    /**推文*/
    public String[] pushPost;

    /**推文數*/
    public int[] pushPostCount;

    /**跟帖圖片的連結*/
    public String[] attImgUrl;

    public String[] email;

}
