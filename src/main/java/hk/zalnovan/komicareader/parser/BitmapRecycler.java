/*
 * Recycles each non-null bitmap held by one PostData, nulling every slot and then the array
 * itself; PostData.recycleBitmaps runs it on a new thread.
 */
package hk.zalnovan.komicareader.parser;

final class BitmapRecycler implements Runnable {

    private PostData owner;

    BitmapRecycler(PostData aPostData) {
        owner = aPostData;
    }

    @Override
    public final void run() {
        if (owner.bitmaps != null) {
            for (int i = 0; i < owner.bitmaps.length; ++i) {
                if (owner.bitmaps[i] != null) {
                    owner.bitmaps[i].recycle();
                    owner.bitmaps[i] = null;
                }
            }
            owner.bitmaps = null;
        }
    }
}
