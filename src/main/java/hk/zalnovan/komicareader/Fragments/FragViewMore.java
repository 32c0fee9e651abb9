/*
 * Displays one reply's full image and its push post text as two child fragments in the same
 * container, showing one and hiding the other. onCreateView reads the arguments into fields, then
 * builds a Pager that either creates the two children or reattaches them, and picks the starting
 * panel. An optional button bar and the options menu then flip panels through Pager.switchPanel.
 * Two DialogMenus offer image search and sharing. Sharing the image renames its cached file, and
 * onDestroy renames it back before telling the image child to clean up.
 */
package hk.zalnovan.komicareader.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.Downloaders.FilePathHelper;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.DialogMenu;

import java.io.File;

/*
 * Shows the image and the push post text of a reply, one at a time.
 * Arguments: image url (may be null), push post text, reply no., referer, canPP.
 */
public class FragViewMore extends Fragment{
	
	/**
	 * The host activity, captured in onCreateView; the dialog menus, the hint dialog and the
	 * toasts all use it.
	 */
	private Context context;
	private boolean hasImg;
	private boolean canPP;
	private DialogMenu searchMenu;
	private DialogMenu shareMenu;
	
	private String imgUrl;//for searchImgMenu to open url
	private String replyNo;
	private String referer;
	private String pushPost;
	private Pager pager;
	/**
	 * originFile and newFile are set together the first time the image is shared: newFile is the
	 * renamed cache file handed to other apps, and originFile is its former path, which onDestroy
	 * restores.
	 */
	private File originFile;
	private File newFile;
	
	public static Fragment newInstance(Bundle bundle){
		Fragment frag = new FragViewMore();
		frag.setArguments(bundle);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.newviewmore, null);
		initDialogMenu();
		Bundle arguments = getArguments();

		imgUrl = arguments.getString("viewer.forum.komica.imgUrl");
		// hasImg decides which panel opens first, whether the image menu items appear and whether
		// Pager.cleanUp touches the image child.
		hasImg = imgUrl != null;
		pushPost = arguments.getString("viewer.forum.komica.pushPost");
		replyNo = arguments.getString("viewer.forum.komica.replyNo");
		referer = arguments.getString("viewer.forum.komica.referer");
		canPP = arguments.getBoolean("viewer.forum.komica.canPP", false);
		// Pager must be built after the argument fields above, because its constructor passes
		// imgUrl, pushPost, replyNo and referer to the children.
		pager = new Pager();
		// The button bar appears only when the setting asks for it and both panels can have
		// content. With the setting on, onCreateOptionsMenu hides the matching menu items, so the
		// same switch is not offered twice.
		if(Setting.viewMoreBarPos && hasImg && canPP){
			View bar = view.findViewById(R.id.menubar);
			bar.setVisibility(View.VISIBLE);
			((Button) view.findViewById(R.id.viewMorePush)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.switchPanel(false);
				}
			});
			((Button) view.findViewById(R.id.viewMoreImg)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.switchPanel(true);
				}
			});
		}
		displayHint();
		setHasOptionsMenu(true);
		return view;
	}
	private void initDialogMenu() {
		shareMenu = new DialogMenu(R.array.item_viewmore, context);
		shareMenu.setListClickListener(shareMenuListener);
		searchMenu = new DialogMenu(R.array.item_searchImg, context);
		searchMenu.setTitle("請選擇網站");
		searchMenu.setListClickListener(searchImgMenu);
	}
	
	private void displayHint(){
		try{
			// The bit with value 8 in Setting.hintdisplay records that this hint was seen, so the
			// dialog appears once and writeHintStatus(8) then sets the bit. Any failure here is
			// ignored so the view still loads.
			if ((Setting.hintdisplay & 8) == 0) {
				new AlertDialog.Builder(context)
						.setMessage(R.string.inf_hint_viewmore).show();
				Setting.writeHintStatus(8);
			}
		} catch (Exception e){
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.viewmore_menu, menu);
		// The view push and view image items are hidden when the bar already offers them or when
		// their panel has nothing to show.
		if (!canPP || Setting.viewMoreBarPos)
			menu.findItem(R.id.menu_viewPush).setVisible(false);
		if (!hasImg || Setting.viewMoreBarPos)
			menu.findItem(R.id.menu_viewImg).setVisible(false);
		// Searching by image needs an image.
		if (!hasImg)
			menu.findItem(R.id.menu_searchByImg).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_viewImg:
			pager.switchPanel(true);
			break;
		case R.id.menu_viewPush:
			pager.switchPanel(false);
			break;
		case R.id.menu_searchByImg:
				searchMenu.showDialog();
			break;
		case R.id.menu_share:
			shareMenu.showDialog();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	private class Pager{
		private FragSwipeViewImage viewImg;
		private FragSwipeViewPushPost viewPush;
		/**
		 * firstTime lets the constructor's switchPanel call run even when the requested panel
		 * matches the default isShowingImg of false. For example, with no image,
		 * switchPanel(false) would otherwise return at once and neither child would be hidden.
		 */
		private boolean firstTime = true;
		private boolean isShowingImg = false;

		public Pager(){
			hasImg = imgUrl != null;
			// After recreation the child manager still holds both children under their tags, so
			// they are looked up instead of added again. A new pair is added only when viewImg is
			// absent.
			viewImg = (FragSwipeViewImage) getChildFragmentManager().findFragmentByTag("viewImg");
			if(viewImg != null){
				viewPush = (FragSwipeViewPushPost) getChildFragmentManager().findFragmentByTag("viewPush");
			} else {
				viewImg = (FragSwipeViewImage) FragSwipeViewImage.newInstance(imgUrl);
				viewPush = (FragSwipeViewPushPost) FragSwipeViewPushPost.newInstance(pushPost, replyNo, referer);
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.add(R.id.pager, viewImg, "viewImg");
				transaction.add(R.id.pager, viewPush, "viewPush");
				transaction.commit();
			}
			switchPanel(hasImg);
			firstTime = false;
		}
		public void switchPanel(boolean showImg){
			// A request for the image panel is ignored when there is no image. After the first
			// call, a request for the panel already shown does nothing.
			if(!hasImg && showImg)
				return;
			if(showImg == isShowingImg && !firstTime)
				return;
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.show(showImg ? viewImg : viewPush);
			transaction.hide(showImg ? viewPush : viewImg);
			transaction.commit();
			isShowingImg = showImg;
		}
		public String getMivUrl(){
			// The shared url is read from the image child's getMiv() rather than from imgUrl, so
			// the image child must exist when sharing.
			return viewImg.getMiv().getUrl();
		}
		public void cleanUp(){
			if(hasImg)
				viewImg.markDestroy();
		}
	}
	private AdapterView.OnItemClickListener searchImgMenu = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Each entry of item_searchImgUrl is a prefix to which the image url is appended,
			// picked by the same position as the clicked title.
			String[] service = getResources().getStringArray(
					R.array.item_searchImgUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(service[position]
					+ imgUrl));
			getActivity().startActivity(intent);
		}
	};
	
	private AdapterView.OnItemClickListener shareMenuListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				// Position 1 shares the image file, position 0 shares the image url as text, and
				// any other position shares the push post text with its HTML stripped.
				if (position == 1) {
					sharingIntent.setType("image/*");
					// The rename happens once per fragment, and later shares reuse newFile. The
					// new name keeps the extension from the url, so a url ending in .jpg gives
					// file.jpg in the cache directory.
					if(newFile == null){
						String url = pager.getMivUrl();
						File f = new File(CacheManager.getCachedPath(url));
						newFile = new File(FilePathHelper.cachedir,
								"file" + url.substring(url.lastIndexOf('.')));
						originFile = new File(f.getAbsolutePath());
						f.renameTo(newFile);
					}
					sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.fromFile(newFile));
				} else {
					sharingIntent.setType("text/plain");
					if (position == 0) {
						String url = pager.getMivUrl();
						sharingIntent.putExtra(
								android.content.Intent.EXTRA_TEXT, url);
					} else {
						// fails when there is no push post, reported by the toast below
						pushPost.length();
						sharingIntent.putExtra(
								android.content.Intent.EXTRA_TEXT, Html
										.fromHtml(pushPost).toString());
						}
					}
				startActivity(Intent.createChooser(sharingIntent, "選擇分享工具"));
			} catch (Exception e) {
				Toast.makeText(context, "沒相應的東西可供分享!", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		hk.zalnovan.komicareader.System.out.println("onDestroy");
		// The shared file is moved back to the path CacheManager.getCachedPath gave before the
		// image child is cleaned up.
		if(newFile != null)
			newFile.renameTo(originFile); 
		pager.cleanUp();
	}
}
