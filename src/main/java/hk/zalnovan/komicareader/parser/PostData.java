/*
 * Holds one parsed page as parallel arrays indexed by post, along with page-level fields, and
 * supports Java serialization. bitmaps, threadIndex and loader are transient. readObject restores
 * only threadIndex, so bitmaps and loader are null after deserializing. threadIndex maps the
 * hashCode of each threadid to its array position, so when two ids have equal hashes, the later
 * position wins.
 */
package hk.zalnovan.komicareader.parser;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import hk.zalnovan.komicareader.board.FormFieldNames;
import hk.zalnovan.komicareader.ui.HtmlSpanCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PostData implements Serializable {
    private static final long serialVersionUID = 4295728030540927574L;

    public String[] title;

    public String[] originText;

    public String[] thumbUrl;

    public String[] threadid;

    public String url;

    public String[] date;

    public String[] author;

    public String boardname;

    public boolean isUrlShorten = true;

    public transient Bitmap[] bitmaps;

    public transient SparseIntArray threadIndex;

    public transient HtmlSpanCache loader;

    public FormFieldNames fieldname;

    public String recaptchaCode;

    /**
     * threadIndex is transient, so it is rebuilt here. A read failure is logged and passed on
     * to the caller, and no index is built.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        try {
            is.defaultReadObject();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        buildThreadIndex();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        try {
            os.defaultWriteObject();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


    }


    /**
     * Replaces any previous map. threadid must be non-null with no null entries.
     */
    public final void buildThreadIndex() {
        threadIndex = new SparseIntArray();
        int i = 0;
        for (String threadid_ : threadid) {
            threadIndex.put(threadid_.hashCode(), i);
            i++;
        }
    }

    /**
     * Returns at once, because recycling runs on a new thread; bitmaps may still be set right
     * after the call.
     */
    public final void recycleBitmaps() {
        if (bitmaps != null)     new Thread(new BitmapRecycler(this)).start();
    }

    public String[] getOriginText() {
        return originText;
    }

}
