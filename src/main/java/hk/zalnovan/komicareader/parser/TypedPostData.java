package hk.zalnovan.komicareader.parser;

/**
 * Threads from a board page. The parser sets replyCount and boardtype after creation.
 */
public final class TypedPostData extends PostData {
    private static final long serialVersionUID = 6820961836948177224L;

    public int[] replyCount;

    public int boardtype;

    @Override
    public final String[] getOriginText() {
        return originText;
    }


}
