package hk.zalnovan.komicareader.board;

/**
 * Receives the messages delivered by MessageHandler
 */
public interface ResultCallback {
	
	/**
	 * Codes seen here are 962 and 966 from PostSender. ThreadFragment handles 2, 44 and 4.
	 */
	public abstract void onResult(int status, Object o);
	
}
