package hk.zalnovan.komicareader.Fragments;

import android.os.Handler;
import android.os.Message;

/**
 * Messager serve for upper layer to retrieve status info from lower layer
 * 
 */
public class Msger extends Handler {
    /**
     * Delivers status codes and attachments to the callback on the thread whose Looper this
     * Handler was created on, so worker threads can report through run.
     */
    private MsgerCallBack sci;

    public interface MsgerCallBack {
        public void doMsg(int statusCode, Object attachment);
    }

    public Msger(MsgerCallBack thehandle) {
        sci = thehandle;
    }

    @Override
    public void handleMessage(Message msg) {
        // if the callback has been destroyed, then exit
        if (sci != null)
            sci.doMsg(msg.what, msg.obj);
    }

    public void run(int code) {
        this.run(code, null);
    }

    public void run(int status, Object attachment) {
        // Reuses a pooled Message rather than allocating one per status.
        Message msg = Message.obtain();
        msg.obj = attachment;
        msg.what = status;
        sendMessage(msg);
    }
}
