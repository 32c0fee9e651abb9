/*
 * Shows the posts of one thread as a list and lets the user open, reply to, share, filter and
 * bookmark them. loadThread shows a status line and fetches the page through RemoteFetcher with
 * handler; onResult then takes code 2 (raw bytes, passed to BoardLoader.loadReplies), code 3 (a
 * parsed PushPostData that fills the per-post arrays and adapters), codes 4 and 5 (errors), code
 * 44 (one retry with a rewritten URL) and code 6 (a cache notice). A post's button stores
 * selectedIndex and opens the action menu run by PostActionItemClickListener, which reads
 * replyNos, dataContainer, threadUrl and topicTitle from here. The parsed data is saved into the
 * fragment's arguments, so a recreated view rebuilds from it without a download.
 */
package hk.zalnovan.komicareader.board;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.Bookmarks;
import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.parser.BoardLoader;
import hk.zalnovan.komicareader.parser.PushPostData;
import hk.zalnovan.komicareader.ui.ButtonListener;
import hk.zalnovan.komicareader.ui.ChoiceDialog;
import hk.zalnovan.komicareader.ui.ContentAdapter;
import hk.zalnovan.komicareader.ui.ContentListener;
import hk.zalnovan.komicareader.ui.LastItemView;
import hk.zalnovan.komicareader.update.RemoteFetcher;

import java.util.ArrayList;

/**
 * Fragment for displaying posts in a topic, and allow viewing images
 */
public final class TopicFragment extends ListFragment implements AbsListView.OnScrollListener, ResultCallback,
		ContentListener, ButtonListener {

	/**
	 * Package-private because PostActionItemClickListener reads it.
	 */
	PushPostData dataContainer;// Store post data
	String threadUrl, topicTitle;// Used for reply, bookmarks and sharing
	/**
	 * Indexed by post position in step with replyNos and the adapter rows; an entry in imageUrls
	 * is null for a post without an image.
	 */
	private String[] imageUrls, pushPosts;

	private FormFieldNames fieldName;
	String[] replyNos;// Used for reply
	private String boardName, baseUrl, refererUrl;
	private boolean canPushPost;

	private ListView topicList;
	private LastItemView footerView;
	private ChoiceDialog menuList;
	private ContentAdapter postAdapter, filteredAdapter;
	private ArrayAdapter statusAdapter;
	private MessageHandler handler = new MessageHandler(this);

	private ActionBar actionBar;

	/**
	 * scrollPos follows onScroll and is saved with bookmarks; jumpTo comes from the arguments and
	 * sets the first row shown after a load.
	 */
	private int scrollPos = 0, jumpTo = 0;
	int selectedIndex = 0;
	/**
	 * contentLoaded gates the menu actions that need data, fallbackTried allows only one code-44
	 * retry, and imagesOnly carries the filter over to reloads.
	 */
	private boolean contentLoaded = false, fallbackTried = false, imagesOnly = false;
	
	private AdapterView.OnItemClickListener postActionListener = new PostActionItemClickListener(this);

	public TopicFragment() {
	}

	/**
	 * A non-forced load keeps the cache entry for threadUrl.
	 */
	private void refresh() {
		loadThread(false);
	}

	/**
	 * Builds the image-only adapter once per load and reuses it on later calls. Returns false when
	 * nothing is loaded, or when every post or no post has an image. For example, imageUrls
	 * {a, null, b} keeps indices [0, 2].
	 */
	private boolean toggleImageFilter(){
		if (!contentLoaded)
			return false;
		if (filteredAdapter == null) {
			ArrayList<Integer> filteredIdx = new ArrayList<Integer>();
			int idx = 0;
			for (String url : imageUrls) {
				if (url != null)
					filteredIdx.add(idx);
				idx++;
			}
			if (filteredIdx.size() == imageUrls.length){
				Toast.makeText(
						getActivity(),
						R.string.info_no_filter_needed,
						Toast.LENGTH_SHORT).show();
				return false;
			}
			if (filteredIdx.size() == 0) {
				Toast.makeText(
						getActivity(),
						R.string.info_no_filter_needed_noimg,
						Toast.LENGTH_SHORT).show();
				return false;
			}
			filteredAdapter = new ContentAdapter(getActivity(),
					dataContainer, filteredIdx.toArray(new Integer[0]));
			filteredAdapter.setListener(this);
		}
		setListAdapter(filteredAdapter);
		return true;
	}
	
	@Override
	public final void onPostClick(int pos) {
		if (contentLoaded && (canPushPost ||
				imageUrls[pos] != null)) {
			String imageUrl = imageUrls[pos] != null ? (dataContainer.isUrlShorten ? (imageUrls[pos]
					.startsWith("//") ? "http:" + imageUrls[pos]
					: baseUrl + imageUrls[pos])
					: imageUrls[pos])
					: null;
			String poi = (pushPosts != null) ? pushPosts[pos] : null;
			Bundle s = new Bundle();
			s.putString("viewer.forum.komica.imgUrl", imageUrl);
			s.putString("viewer.forum.komica.pushPost", poi);
			s.putBoolean("viewer.forum.komica.canPP", canPushPost);
			s.putString("viewer.forum.komica.replyNo", replyNos[pos]);
			s.putString("viewer.forum.komica.referer", refererUrl);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			Fragment im = new ViewMoreFragment();
			im.setArguments(s);
			ft.replace(R.id.fragmentlayout, im);
			ft.commit();
		}
	}
	
	void showReplyFragment(String str){
		FragmentTransaction fm = getFragmentManager().beginTransaction();
		// In two-pane mode the form fills the second pane with no back-stack entry; otherwise it
		// replaces the main pane and can be popped. The first post's number, replyNos[0], goes
		// with the thread URL.
		fm.replace(AppEntry.twoPane ? R.id.fragmentlayout2 : R.id.fragmentlayout,
				ReplyFragment.newInstanceWithText(threadUrl, replyNos[0],
						fieldName, str), "Reply");
		if (!AppEntry.twoPane) fm.addToBackStack(null);
		fm.commit();
	}
	
	/**
	 * Swaps the list to statusAdapter, so the given lines replace the posts until a result arrives.
	 */
	private void setStatus(String... str){
		setListAdapter(statusAdapter);
		statusAdapter.clear();
		for (String x : str)
			statusAdapter.add(x);
	}

	private void loadThread(boolean force) {
		setStatus(getString(R.string.ifo_downloading));
		// The old data must be dropped here, because onResult code 3 keeps an existing
		// dataContainer in place of the new object.
		if (dataContainer != null) {
			dataContainer.recycleBitmaps();
			dataContainer = null;
		}
		footerView.setVisible(false);
		refererUrl = null;
		// URLs containing "2nyan.org" must contain '?', since the referer is the part before it.
		if (threadUrl.contains("2nyan.org"))
			refererUrl = threadUrl.substring(0,
					threadUrl.indexOf('?'));
		else
			refererUrl = threadUrl;
		// A forced load, as from the refresh button, deletes the cached copy first so the page is
		// downloaded again.
		if (force)
			CacheManager.deleteCache(threadUrl, null);
		RemoteFetcher
				.fetchWithReferer(handler, threadUrl, refererUrl);
	}

	public static Fragment newInstance(Bundle b) {
		Fragment f = new TopicFragment();
		f.setArguments(b);
		return f;
	}

	@Override
	public final void onResult(int what, Object objData) {
		// Results arriving after getActivity() returns null are dropped.
		if (getActivity() == null)
			return;
		switch (what) {
		case 3:
			// A non-null dataContainer, restored from the arguments, is used and objData is
			// ignored; loadThread clears the field before fetching, so fresh results replace it.
			dataContainer = 
					dataContainer != null ? dataContainer :(PushPostData) objData;
			dataContainer.url = baseUrl;

			// Push posts are turned off for threads whose URL contains "index.php".
			canPushPost = !(threadUrl.contains("index.php"));
			imageUrls = dataContainer.attImgUrl;
			pushPosts = dataContainer.pushPost;
			replyNos = dataContainer.threadid;
			fieldName = dataContainer.fieldname;
			if (getActivity() != null) {
				postAdapter = new ContentAdapter(getActivity(), dataContainer);
				postAdapter.setListener(this);
				setListAdapter(postAdapter);
				// The filter built for earlier data is dropped, so it is rebuilt from this data.
				filteredAdapter = null;
				contentLoaded = true;
				// Moves to the row given by the "jumpto" argument, 0 when none was given.
				topicList.setSelectionFromTop(
						jumpTo, 0);
				footerView.setVisible(true);
				// Rebuilds the image filter on the new data when it was on before the reload.
				if (imagesOnly) toggleImageFilter();
			}
			break;
		case 2:
			setStatus("分析網頁資料中，請稍候...");
			BoardLoader.loadReplies(handler, new String(
					((byte[]) objData)));
			break;
		case 4:
			Toast.makeText(getActivity(), R.string.err_connection,
					Toast.LENGTH_SHORT).show();
			setStatus(getString(R.string.err_connection),
					(String) objData);
			break;
		case 5:
			Toast.makeText(getActivity(), R.string.err_parsing, Toast.LENGTH_SHORT)
					.show();
			setStatus(getString(R.string.err_parsing),
					(String) objData);
			break;
		case 44:
			// On the first code 44, index.php becomes moeboard.php and then pixmicat.php becomes
			// index.php, and the thread loads again. The order keeps an original index.php from
			// turning back into itself: ".../pixmicat.php?res=5" gives ".../index.php?res=5". A
			// second code 44 is handled as a connection error.
			if (fallbackTried) {
				onResult(4, objData);
				break;
			}
			fallbackTried = true;
			threadUrl = threadUrl.replace("index.php",
					"moeboard.php");
			threadUrl = threadUrl.replace("pixmicat.php", "index.php");
			refresh();
			break;
		case 6:
			Toast.makeText(
					getActivity(),
					"沒有新留言，將使用暫存資料", Toast.LENGTH_LONG)
					.show();
			break;
		}

	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.viewpost_menu, menu);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);

		Bundle s = getArguments();
		topicList = getListView();
		topicList.setOnScrollListener(this);
		
		// The footer is hidden while loading and shown once posts are set.
		footerView = new LastItemView(getActivity(), this, (byte) 0);
		topicList.addFooterView(footerView.getView());

		menuList = new ChoiceDialog(R.array.item_viewpost,
				getActivity());
		menuList.setItemListener(postActionListener);

		statusAdapter = new ArrayAdapter(getActivity(),
				android.R.layout.simple_list_item_1, new ArrayList());
		// Shown once, and the 0x04 bit of Settings.hintDisplay records it.
		if ((Settings.hintDisplay & 0x04) == 0) {
			new AlertDialog.Builder(getActivity()).setMessage(
					R.string.inf_hint_viewpost).show();
			Settings.setHintDisplay(0x04);
		}

		threadUrl = s.getString("url");
		// baseUrl is the thread URL up to its last '/', without that slash.
		baseUrl = threadUrl.substring(0, threadUrl.lastIndexOf('/'));
		boardName = s.getString("boardname");
		jumpTo = s.getInt("jumpto");
		topicTitle = s.getString("topictitle");
		// Present after onSaveInstanceState, which writes the data into the arguments; onResult(3,
		// null) then rebuilds the list from it.
		if (s.containsKey("datacontainer"))
			dataContainer = (PushPostData) s
					.getSerializable("datacontainer");
		actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle(topicTitle);// Updates the title to the title of the topic
		if (dataContainer != null)
			onResult(3, null);
		else
			loadThread(false);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_refresh:// Menu version of reload button
			onButton(R.id.btn_middle);
			break;
		case R.id.menu_bm:// Menu version of bookmark button
			onButton(R.id.btn_right);
			break;
		case R.id.menu_reply:// Menu version of reply button
			if (contentLoaded)
				showReplyFragment(null);
			break;
		case R.id.menu_imgOnly:// Image filter
			// The flag and icon change only when the filter was applied or is being turned off.
			if (!imagesOnly) {
				if (!toggleImageFilter()) {
					break;
				}
			} else {
				setListAdapter(postAdapter);
			}
			imagesOnly = !imagesOnly;
			item.setIcon(imagesOnly ? android.R.drawable.ic_delete
					: android.R.drawable.ic_menu_gallery);
			break;
		case R.id.menu_btm:// Scroll to bottom
			if (contentLoaded)
				topicList.setSelection(postAdapter.getCount() - 1);

			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public final void onButtonClick(int index, int kind) {
		// Records which post's button was pressed; the menu actions read it.
		selectedIndex = index;
		menuList.show();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written to the arguments rather than outState, so onViewCreated finds it under
		// "datacontainer".
		if (dataContainer != null)
			getArguments().putSerializable(
					"datacontainer", dataContainer);
	}

	@Override
	public final void onButton(int id) {
		switch (id) {
		case R.id.btn_left:
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_middle:// Refresh
			loadThread(true);
			break;
		case R.id.btn_right:// Add bookmark
			int pos = scrollPos;
			// Without tabs the bookmark keeps the full URL and just the first visible row.
			String b = threadUrl;
			if (actionBar.getTabCount() != 0) {
				// The addition binds before the shift, so pos += (1 + getPosition()) << 16. For
				// example, scroll 7 and getPosition() 2 give 7 + 196608 = 196615. The URL must contain
				// '&' here.
				pos += 1 + actionBar.getSelectedTab().getPosition() << 16;
				b = b.substring(0, b.lastIndexOf('&'));
			}
			Bookmarks.addBookmark(b, topicTitle, boardName,
					pos);
			Toast.makeText(getActivity(), "書籤已放置，可於首頁的書籤管理中存取",
					Toast.LENGTH_SHORT).show();

			break;
		}
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Frees the decoded images held by the data, which stays referenced for a later view.
		if (dataContainer != null)
			dataContainer.recycleBitmaps();
		if (AppEntry.twoPane) {
			Fragment fragment = getFragmentManager().findFragmentByTag(
					"ViewMore");
			if (fragment != null)
				getFragmentManager().beginTransaction().remove(fragment)
						.commit();
			fragment = getFragmentManager().findFragmentByTag("Reply");
			// The form that replaces this view is already known by its tag, but not yet added.
			if (fragment != null && fragment.isAdded())
				getFragmentManager().beginTransaction().remove(fragment)
						.commit();
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		scrollPos = firstVisibleItem;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
