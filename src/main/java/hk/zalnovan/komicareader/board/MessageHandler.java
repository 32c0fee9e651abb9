/*
 * Carries a status code and result object to the thread that created this Handler. There
 * handleMessage passes them to the ResultCallback, or drops them when none is set.
 */
package hk.zalnovan.komicareader.board;

import android.os.Handler;
import android.os.Message;

/**
 * Message handler
 */
public final class MessageHandler extends Handler {
	
	private ResultCallback listener;
	
	public MessageHandler(ResultCallback r) {
		listener=r;
	}

	public void send(int i, Object o){
		Message msg=Message.obtain();
		msg.obj=o;
		msg.what=i;
		sendMessage(msg);
	}
	
	public void handleMessage(Message msg){
		if (listener!=null)
			listener.onResult(msg.what, msg.obj);
	}
	
}
