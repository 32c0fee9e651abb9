/*
 * Receives taps on post rows: either the post itself or a button inside the row.
 */
package hk.zalnovan.komicareader.ui;

public interface ContentListener {
	public void onPostClick(int pos);

	public void onButtonClick(int pos, int id);
}
