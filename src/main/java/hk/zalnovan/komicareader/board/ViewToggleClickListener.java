/*
 * Switches the owner's pager to the image view, which showImage ignores when the post has no
 * image.
 */
package hk.zalnovan.komicareader.board;

import android.view.View;

final class ViewToggleClickListener implements View.OnClickListener {

	private ViewMoreFragment owner;
	
	ViewToggleClickListener(ViewMoreFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View view) {
		owner.viewMoreActions.showImage(true);
	}
}
