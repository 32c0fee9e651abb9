/*
 * Callback that receives the view id of a tapped button.
 */
package hk.zalnovan.komicareader.ui;

public interface ButtonListener {
	public void onButton(int id);
}
