/*
 * Receives the chosen directory path, or null when the chooser is cancelled.
 */
package hk.zalnovan.komicareader.ui;

public interface PathListener {
	public abstract void onPathChosen(String path);
}
