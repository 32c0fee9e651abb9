package hk.zalnovan.komicareader.update;

/**
 * Hook called once when an asynchronous setup step, such as choosing the data directory, has
 * finished.
 */
public interface Callback {

	public void onDone();
}
