/*
 * Per-post data for one thread, adding full-size image urls and push text.
 */
package hk.zalnovan.komicareader.Parsers;

public class DataPost extends Data {

    private static final long serialVersionUID = -6071107967899093736L;
    public String[] attImgUrl, pushPost;
    public int[] pushPostCount;

}
