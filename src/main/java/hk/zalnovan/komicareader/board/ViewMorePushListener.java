/*
 * Button handler that shows the push post, matching the menu_viewPush menu action.
 */
package hk.zalnovan.komicareader.board;

import android.view.View;

final class ViewMorePushListener implements View.OnClickListener {
	private ViewMoreFragment owner;

	ViewMorePushListener(ViewMoreFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.viewMoreActions.showImage(false);
	}
}
