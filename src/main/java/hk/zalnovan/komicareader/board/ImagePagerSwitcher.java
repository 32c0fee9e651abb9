/*
 * Switches the pager area of a ViewMoreFragment between an image viewer and a push-post view, both
 * kept as child fragments in R.id.pager, with one shown and the other hidden. The constructor
 * reuses the two fragments found by tag or adds new ones, then runs one forced showImage pass. The
 * owner's hasImage flag, set here from whether imageUrl is null, limits every later switch to the
 * image.
 */
package hk.zalnovan.komicareader.board;

import android.support.v4.app.FragmentTransaction;

import hk.zalnovan.komicareader.R;

final class ImagePagerSwitcher {
	private ViewMoreFragment owner;
	private SwipeImageFragment imageFragment;
	private PushPostFragment pushFragment;
	private boolean initialized, showingImage;
	
	public ImagePagerSwitcher(ViewMoreFragment owner) {
		this.owner = owner;
		// initialized forces the first showImage call to commit, even though showingImage already
		// equals false.
		initialized = true;
		showingImage = false;
		owner.hasImage = (owner.imageUrl != null);
		imageFragment = (SwipeImageFragment) owner.getChildFragmentManager()
				.findFragmentByTag("viewImg");

		// Finding "viewImg" means the child manager kept both fragments, so "viewPush" is looked
		// up rather than added a second time.
		if (imageFragment != null) {
			pushFragment = (PushPostFragment) owner.getChildFragmentManager()
					.findFragmentByTag("viewPush");
		} else {
			imageFragment = (SwipeImageFragment) SwipeImageFragment
					.newInstance(owner.imageUrl);
			pushFragment = (PushPostFragment) PushPostFragment
					.newInstance(owner.pushPost, owner.replyNo, owner.referer);
			FragmentTransaction ft = owner.getChildFragmentManager().beginTransaction();
			ft.add(R.id.pager, imageFragment, "viewImg");
			ft.add(R.id.pager, pushFragment, "viewPush");
			ft.commit();
		}
		showImage(owner.hasImage);
		initialized = false;
	}

	public final String getImageUrl() {
		return imageFragment.getImageView().getUrl();
	}

	public final void showImage(boolean showImage) {
		// A request to show the image is ignored when there is none, while switching to the push
		// view is always allowed.
		if (!owner.hasImage
				&& showImage)
			return;
		// Commits only on a real change, apart from the forced first pass.
		if (showImage != showingImage || initialized) {
			FragmentTransaction ft = owner.getChildFragmentManager().beginTransaction();
			ft.show(
					showImage ? imageFragment : pushFragment);
			ft.hide(
					showImage ? pushFragment : imageFragment);
			ft.commit();
			showingImage = showImage;
		}
	}

	public final void reloadImage() {
		if (owner.hasImage)
			imageFragment.release();
	}
}
