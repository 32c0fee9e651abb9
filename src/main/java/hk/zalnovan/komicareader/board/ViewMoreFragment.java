/*
 * A fragment for viewing more of a post, offering share and image-search choice dialogs plus
 * actions to show the image or the push post. onCreateView reads the post's image URL, push text,
 * reply number and referer from the arguments into package-private fields. It then builds the
 * dialogs and an ImagePagerSwitcher, each of which gets this fragment as owner. When
 * Settings.viewMoreBarPos is true, the image and push actions live on a button bar and are hidden
 * from the menu; otherwise they are menu items. onDestroy renames tempFile to targetFile and
 * reloads the image.
 */
package hk.zalnovan.komicareader.board;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Settings;

import java.io.File;

public final class ViewMoreFragment extends Fragment {

	private hk.zalnovan.komicareader.ui.ChoiceDialog searchImgList;
	private AdapterView.OnItemClickListener searchImgListener = new ImageSearchItemClickListener(this);
	
	private hk.zalnovan.komicareader.ui.ChoiceDialog shareList;
	private AdapterView.OnItemClickListener shareListener = new ShareItemClickListener(this);
	
	/**
	 * These fields are package-private so the listener and switcher classes that hold this
	 * fragment can read and set them.
	 */
	ImagePagerSwitcher viewMoreActions;
	String referer;
	String replyNo;
	String pushPost;
	private boolean canPushPost;
	File tempFile;
	File targetFile;
	String imageUrl;
	boolean hasImage;
	Context context;

	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		Bundle args = getArguments();

		View view = inflater.inflate(R.layout.newviewmore, null);
		shareList = new hk.zalnovan.komicareader.ui.ChoiceDialog(R.array.item_viewmore, context);
		shareList.setItemListener(shareListener);
		
		searchImgList = new hk.zalnovan.komicareader.ui.ChoiceDialog(R.array.item_searchImg, context);
		searchImgList.setTitle("請選擇網站");
		searchImgList.setItemListener(searchImgListener);

		imageUrl = args.getString("viewer.forum.komica.imgUrl");
		// A missing image URL in the arguments disables the image action in both the bar and the
		// menu.
		hasImage = (imageUrl != null);
		pushPost = args.getString("viewer.forum.komica.pushPost");
		replyNo = args.getString("viewer.forum.komica.replyNo");
		referer = args.getString("viewer.forum.komica.referer");
		canPushPost = args.getBoolean("viewer.forum.komica.canPP", false);
		viewMoreActions = new ImagePagerSwitcher(this);

		if (Settings.viewMoreBarPos) {
			// The bar is only made visible when there is both an image and a push post.
			if(hasImage && canPushPost) {
				view.findViewById(R.id.menubar).setVisibility(android.view.View.VISIBLE);
				((Button) view.findViewById(R.id.viewMorePush)).setOnClickListener(new ViewMorePushListener(this));
				((Button) view.findViewById(R.id.viewMoreImg)).setOnClickListener(new ViewToggleClickListener(this));
			}
		}
		// The hint shows while bit value 8 of Settings.hintDisplay is clear. Any exception here is
		// ignored, so the view is still returned.
		try {
			if ((Settings.hintDisplay & 8) == 0) {
				new AlertDialog.Builder(context).setMessage(R.string.inf_hint_viewmore).show();
				Settings.setHintDisplay(8);
			}
		} catch(Exception e) {
		}
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.viewmore_menu, menu);
		// Each item is hidden when its content is missing or the button bar already provides it.
		if(!canPushPost || Settings.viewMoreBarPos)
			menu.findItem(R.id.menu_viewPush).setVisible(false);
		if(!hasImage || Settings.viewMoreBarPos)
			menu.findItem(R.id.menu_viewImg).setVisible(false);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_viewPush:
				viewMoreActions.showImage(false);
				break;
			case R.id.menu_viewImg:
				viewMoreActions.showImage(true);
				break;
			case R.id.menu_share:
				shareList.show();
				break;
			case R.id.menu_searchByImg:
				searchImgList.show();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// tempFile is only non-null if a helper set it. It is then renamed to targetFile before
		// the image is reloaded.
		if(tempFile != null) {
			tempFile.renameTo(targetFile);
		}
		viewMoreActions.reloadImage();
	}
}
