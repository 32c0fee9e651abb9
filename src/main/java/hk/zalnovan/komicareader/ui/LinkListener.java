/*
 * Callback for a tapped link, given as a URI string.
 */
package hk.zalnovan.komicareader.ui;

public interface LinkListener {
	public void onLink(String uri);
}
