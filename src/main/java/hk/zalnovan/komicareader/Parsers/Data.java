/*
 * Holds one parsed page as parallel per-post arrays (titles, thread ids, dates, authors, thumbnail
 * urls and raw text), which the parsers fill and Java serialization can persist. Transient members
 * (rendered content, decoded bitmaps and the reply lookup) are not written; replyPos is rebuilt on
 * deserialization from threadid, and bitmaps are released on a separate thread by recycleBitmap.
 */
package hk.zalnovan.komicareader.Parsers;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import hk.zalnovan.komicareader.Fragments.PostData;
import hk.zalnovan.komicareader.Widgets.SpannableHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Data implements Serializable {

    private static final long serialVersionUID = 4295728030540927574L;

    public String boardname;
    public String[] originText;
    public transient SpannableHandler content;
    /**
     * The arrays are indexed by post position; the parsers in this package create them all with
     * the same length, so one index addresses one post across every array.
     */
    public String[] thumbUrl, title, threadid, date, author;
    public transient Bitmap[] thumb;
    public String url;
    public transient SparseIntArray replyPos;
    /**
     * Starts true; packTL and packDP set it false as soon as any non-null thumbnail url contains
     * "http:".
     */
    public boolean isUrlShorten = true;
    public PostData.FieldName fieldname;

    /**
     * Maps each thread id's hashCode to its index, e.g. id "123" at position 4 gives hash("123")
     * -> 4; a repeated id or colliding hash keeps the later index because put overwrites. threadid
     * must be non-null with non-null entries.
     */
    public void initReplyPos() {
        replyPos = new SparseIntArray();
        int i = 0;
        for (String s : threadid)
            replyPos.put(s.hashCode(), i++);
    }

    /**
     * The outer null check avoids starting a thread when there is nothing to free; the worker
     * checks again because an earlier call may already have cleared thumb before it runs.
     */
    public void recycleBitmap() {
        if (thumb != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (thumb != null) {
                        for (int i = 0; i < thumb.length; i++) {
                            if (thumb[i] != null) {
                                thumb[i].recycle();
                                thumb[i] = null;
                            }
                        }
                        thumb = null;
                    }
                }
            }).start();
    }

    public String[] getContent() {
        return originText;
    }

    /**
     * Only default serialization is done, so transient fields are skipped; the exception is
     * printed and rethrown unchanged.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        try {
            oos.defaultWriteObject();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Exceptions from the default read are printed and passed on; after a whole read replyPos is
     * rebuilt from the restored threadid.
     */
    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        try {
            ois.defaultReadObject();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // replyPos is transient and so comes back null from the default read, which is why it must
        // be rebuilt here.
        initReplyPos();
    }
}
