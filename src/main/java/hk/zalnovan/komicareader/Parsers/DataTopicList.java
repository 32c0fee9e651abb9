/*
 * Topic-list data, adding per-topic reply counts and a layout code taken from the BOARD_TYPE
 * constants.
 */
package hk.zalnovan.komicareader.Parsers;

public class DataTopicList extends Data {

    private static final long serialVersionUID = 6820961836948177224L;

    public int[] replyCount;
    public int boardtype;
    public static final int BOARD_TYPE_DIV = 0, BOARD_TYPE_TABLE = 1,
            BOARD_TYPE_2CAT = 2;

    @Override
    public String[] getContent() {
        return originText;
    }
}
