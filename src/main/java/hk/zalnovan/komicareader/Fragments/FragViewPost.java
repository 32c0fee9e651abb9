/*
 * Loads one forum thread and lists its replies, handling download and parse results that arrive
 * through a Msger callback. onViewCreated either reuses a DataPost saved in the arguments or
 * starts a download. doMsg then takes the downloaded bytes through PageParser.PostParser to a
 * DataPost, copies its arrays into fields and installs a ContentList. Until then, and after
 * errors, a plain ArrayAdapter of status lines is the list adapter. A reply click opens
 * FragViewMore, and a reply's function bar opens a DialogMenu for sharing, quoting or copying. The
 * footer and options menu go back, bookmark, refresh, jump to the end, open a reply form or toggle
 * an image-only list.
 */
package hk.zalnovan.komicareader.Fragments;

import android.app.AlertDialog;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.DBManager;
import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.Downloaders.Downloader;
import hk.zalnovan.komicareader.Parsers.DataPost;
import hk.zalnovan.komicareader.Parsers.PageParser;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Setting;
import hk.zalnovan.komicareader.Widgets.ContentList;
import hk.zalnovan.komicareader.Widgets.DialogMenu;
import hk.zalnovan.komicareader.Widgets.FooterControl;

import java.util.ArrayList;

public class FragViewPost extends ListFragment implements Msger.MsgerCallBack, AbsListView.OnScrollListener, ContentList.OnItemClickListener, FooterControl.OnButtonClickListener {
	private ListView lv;
	/**
	 * Status lines shown while loading or after a failure; displayMsg installs this adapter in
	 * place of the reply list.
	 */
	private ArrayAdapter<String> sysMsg;
	private String url;
	private String[] threadid;
	private FooterControl footer;
	private String topictitle;
	/**
	 * imgUrl, pushPost and threadid are parallel arrays taken from the DataPost, indexed by the
	 * reply position passed to onItemClick and onFuncBarBtnClick.
	 */
	private String[] imgUrl;
	private String boardurl;
	private String[] pushPost;
	private ContentList cl;
	/**
	 * The image-only list, built lazily by applyFilter and dropped on each new download so it is
	 * rebuilt for the new data.
	 */
	private ContentList filteredCL;
	private String refer;
	private ActionBar ab;
	private PostData.FieldName field;
	private String boardname;
	/**
	 * The list position to scroll to once the replies are shown, read from the jumpto argument; it
	 * is 0 when that argument is absent.
	 */
	private int jmponload = 0;
	private DataPost dc;
	/**
	 * The index of the reply whose function bar was pressed last; menuHandler acts on this reply.
	 */
	private int clickedId = 0;
	private DialogMenu askAction;
	private Msger ct_handler = new Msger(this);
	/**
	 * Set once a ContentList is installed; the menu actions and reply clicks that need parsed data
	 * check it first.
	 */
	private boolean isReady = false;
	/**
	 * Limits the not-found fallback to a single retry.
	 */
	private boolean isRetry = false;
	private boolean canPP;
	private boolean filtered = false;

	public static Fragment newInstance(Bundle argument) {
		Fragment frag = new FragViewPost();
		frag.setArguments(argument);
		return frag;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.viewpost_menu, menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		Bundle arguments = getArguments();
		hk.zalnovan.komicareader.System.out.println("OnViewCreated");
		lv = getListView();
		lv.setOnScrollListener(this);
		footer = new FooterControl(getActivity(), this);
		lv.addFooterView(footer.getView());
		askAction = new DialogMenu(R.array.item_viewpost, getActivity());
		askAction.setListClickListener(menuHandler);
		sysMsg = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		displayHint();

		url = arguments.getString("url");
		// The url cut at its last slash, so a/b/pixmicat.php?res=1 gives a/b. Shortened image urls
		// and dc.url are based on it.
		boardurl = url.substring(0, url.lastIndexOf('/'));

		boardname = arguments.getString("boardname");

		jmponload = arguments.getInt("jumpto");
		topictitle = arguments.getString("topictitle");

		// A DataPost saved by onSaveInstanceState lets a recreated fragment show the thread
		// without downloading it again.
		if (arguments.containsKey("datacontainer"))
			dc = (DataPost) arguments
					.getSerializable("datacontainer");


		ab = ((ActionBarActivity)getActivity()).getSupportActionBar();
		ab.setTitle(topictitle);
		// With a saved container, doMsg is called directly with a null attachment, and the
		// PARSER_DONE case keeps the existing dc.
		if (dc != null) {
			doMsg(PageParser.PARSER_DONE, null);
		} else {
			newDownload();
		}
	}

	private void newDownload() {
		newDownload(false);
	}

	private void newDownload(boolean forceRefresh) {
		displayMsg(getString(R.string.ifo_downloading));
		if(dc != null){
			// Bitmaps of the old container are released before it is dropped, with the filtered
			// list built from it.
			dc.recycleBitmap();
			dc = null;
			filteredCL = null;
		}
		footer.setVisibie(false);
		refer = null;
		// For that host the referer is the url cut before its query, so p.php?res=1 becomes p.php;
		// for other hosts the full url is sent. refer is also passed on to FragViewMore.
		if (url.contains("2nyan.org"))
			refer = url.substring(0, url.indexOf('?'));
		else
			refer = url;
		// A forced refresh, from the footer's middle button or the refresh menu item, first
		// deletes the cached copy of the page.
		if(forceRefresh)
			CacheManager.deleteCache(url, "");
		Downloader.startDownload(ct_handler, url, refer);
	}

	private void displayMsg(String... content) {
		// Switching to sysMsg hides the reply list until a new ContentList is set.
		setListAdapter(sysMsg);
		sysMsg.clear();
		for (String s : content)
			sysMsg.add(s);
	}

	private void extractDataContainer() {
		imgUrl = dc.attImgUrl;
		pushPost = dc.pushPost;
		threadid = dc.threadid;
		field = dc.fieldname;
	}

	private void placeBookmark() {
		// When the action bar has tabs, the selected tab position plus one goes above bit 16 and
		// the reply position stays in the low bits. For example, reply 5 on tab position 2 gives 5
		// + (3 << 16) = 196613. The url also loses its last &-parameter.
		int cr = currentReply;
		String url = this.url;
		if (ab.getTabCount() != 0) {
			ActionBar.Tab tab = ab.getSelectedTab();
			cr += (tab.getPosition() + 1) << 16;
			url = url.substring(0, url.lastIndexOf('&'));
		}
		DBManager.Bookmarks.addBookmark(url, topictitle, boardname, cr);
		Toast.makeText(getActivity(), "書籤已放置，可於首頁的書籤管理中存取",
				Toast.LENGTH_SHORT).show();
	}

	private void displayHint() {
		if ((Setting.hintdisplay & 4) == 0) {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.inf_hint_viewpost).show();
			Setting.writeHintStatus(4);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (dc != null) {
			// The container is written into the arguments bundle rather than outState, so
			// onViewCreated finds it under datacontainer after recreation.
			Bundle args = getArguments();
			args.putSerializable("datacontainer", dc);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(dc != null)
			dc.recycleBitmap();
		// In two-pane mode the detail and reply fragments beside the list belong to this thread,
		// so they are removed along with it.
		if (AppEntry.twoPane) {
			Fragment frag = getFragmentManager().findFragmentByTag("ViewMore");
			if (frag != null)
				getFragmentManager().beginTransaction().remove(frag).commit();
			frag = getFragmentManager().findFragmentByTag("Reply");
			if (frag != null)
				getFragmentManager().beginTransaction().remove(frag).commit();
		}
	}

	@Override
	public void doMsg(int StatusCode, Object Attachment) {
		// Results can arrive after the fragment is detached, and they are dropped in that case.
		if(getActivity() == null)
			return;
		switch (StatusCode) {
		case Downloader.DOWNLOAD_DOWNLOADED:
			displayMsg("分析網頁資料中，請稍候...");
			// The bytes are decoded with the platform default charset. The parser reports back to
			// this same handler with PARSER_DONE or PARSER_EXCEPTION.
			PageParser.PostParser(ct_handler, new String((byte[]) Attachment));
			break;

		case Downloader.DOWNLOAD_EXCEPTION:
			Toast.makeText(getActivity(), R.string.err_connection,
					Toast.LENGTH_SHORT).show();
			displayMsg(getString(R.string.err_connection),
					(String) Attachment);
			break;
			
		case PageParser.PARSER_EXCEPTION:
			Toast.makeText(getActivity(), R.string.err_parsing,
					Toast.LENGTH_SHORT).show();
			displayMsg(getString(R.string.err_parsing),
					(String) Attachment);
			break;
			
		case PageParser.PARSER_DONE:
			// A container restored from saved state takes precedence over the attachment, which is
			// null on that path.
			dc = (dc != null) ? dc : (DataPost) Attachment;
			dc.url = boardurl;
			// Push posts are allowed only for urls without index.php.
			canPP = !url.contains("index.php");
			extractDataContainer();
			if(getActivity() != null){
				cl = new ContentList(getActivity(), dc);
				cl.setOnItemClickListener(this);
				setListAdapter(cl);
				isReady = true;
				lv.setSelectionFromTop(jmponload, 0);
				footer.setVisibie(true);
				// The image-only view survives a refresh, because applyFilter rebuilds the
				// filtered list from the new data.
				if(filtered)
					applyFilter();
			}
			break;
		  
		case Downloader.DOWNLOAD_NOTCHANGED:
			Toast.makeText(getActivity(), "沒有新留言，將使用暫存資料",Toast.LENGTH_LONG).show();
			break;
			
		case Downloader.DOWNLOAD_NOTFOUND:
			// The first not-found rewrites the url and downloads again, and a second one is
			// reported as a connection error. The replacements run in this order so an index.php
			// url becomes moeboard.php while a pixmicat.php url becomes index.php, not
			// moeboard.php.
			if(isRetry)
				doMsg(Downloader.DOWNLOAD_EXCEPTION, Attachment);
			else{//try moeboard.php
				isRetry = true;
				url = url.replace("index.php", "moeboard.php");
				url = url.replace("pixmicat.php", "index.php");
				newDownload();
			}
			break;
		}
	}

	@Override
	public void onClick(int btnID) {
		switch (btnID) {
		case R.id.btn_left:
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_right:
			placeBookmark();
			break;
		case R.id.btn_middle:
			newDownload(true);
			break;
		}
	}
	
	private AdapterView.OnItemClickListener menuHandler = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions 2 and 3 open a reply form prefilled with a quote of the reply number or of
			// the text. Position 4 shows the text in an editable dialog for copying. Positions 0
			// and 1 share the thread url or the reply text.
			if(position == 2)
				openReplyFrag(">No." + threadid[clickedId]);
			else if(position == 3 || position == 4){
				String content = dc.content.getContent(clickedId).toString();
				if(position != 4){
					// Only line breaks gain a >, so a text of a, newline, b becomes a, newline,
					// >b; the first line gets no > here.
					content = content.replace("\n", "\n>");
					openReplyFrag(content);
				} else {
					EditText copyText = new EditText(getActivity());
					copyText.setText(content);
					new AlertDialog.Builder(getActivity()).setView(copyText).show();
					}
				}
			if (position < 2) {//share
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String s = (position == 0) ? url : dc.content
						.getContent(clickedId).toString();
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						topictitle);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
				startActivity(Intent.createChooser(sharingIntent, "選擇分享工具"));
			}
		}
};

	private void openReplyFrag(String content) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// In two-pane mode the form fills the second pane and stays off the back stack. On one
		// pane it replaces this list, and Back returns to the list. threadid[0] is the first
		// reply's id.
		ft.replace(
				AppEntry.twoPane ? R.id.fragmentlayout2 : R.id.fragmentlayout,
				FragNewPost.newInstance(url, threadid[0], field, content), "Reply");
		if (!AppEntry.twoPane)
			ft.addToBackStack(null);

		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			onClick(R.id.btn_middle);
			break;
		case R.id.menu_bm:
			onClick(R.id.btn_right);
			break;
		case R.id.menu_btm:
			// cl.getCount() - 1 is the index of the last reply row.
			if (isReady)
				lv.setSelection(cl.getCount() - 1);
			break;
		case R.id.menu_imgOnly:
			// The flag and icon change only when applyFilter succeeds; if it declines, the item
			// stays as it was.
			if(!filtered){
				if(!applyFilter())
					break;
			} else 
				setListAdapter(cl);
			filtered = !filtered;
			item.setIcon(filtered ? android.R.drawable.ic_delete
					: android.R.drawable.ic_menu_gallery);
			break;
		case R.id.menu_reply:
			if (isReady)
				openReplyFrag(null);
			break;
		default:
			handled = false;
			break;
		}
		return (handled);
	}

	private boolean applyFilter(){
		// The filtered list is built once per loaded thread and then reused; it holds the indexes
		// of replies that have an image, e.g. {a, null, b} gives [0, 2].
		if (filteredCL == null) {
			ArrayList<Integer> filter = new ArrayList<Integer>();
			int idx = 0;
			for (String url : imgUrl) {
				if (url != null)
					filter.add(idx);
				idx++;
			}
			// No list is installed when every reply has an image, since it would equal the full
			// list, or when no reply has one. Each case shows its own toast and returns false.
			if(filter.size() == imgUrl.length){
				Toast.makeText(getActivity(), R.string.info_no_filter_needed, Toast.LENGTH_SHORT).show();
				return false;
			} else if(filter.size() == 0){
				Toast.makeText(getActivity(), R.string.info_no_filter_needed_noimg, Toast.LENGTH_SHORT).show();
				return false;
			}
			filteredCL = new ContentList(getActivity(), dc, filter.toArray(new Integer[0]));
			filteredCL.setOnItemClickListener(this);
		}
		setListAdapter(filteredCL);
		return true;
	}
	
	@Override
	public void onItemClick(int id) {
		// When push posts are not allowed, a reply without an image opens nothing, because the
		// detail view would be empty.
		if (!isReady || (!canPP && imgUrl[id] == null))
			return;
		String bigimgurl = null;
		if (imgUrl[id] != null) {
			// Shortened urls are made absolute: one starting with // gets the http: scheme, and
			// any other is appended to boardurl.
			if (dc.isUrlShorten) {
				bigimgurl = imgUrl[id].startsWith("//") ? "http:" + imgUrl[id]
						: boardurl + imgUrl[id];
			} else
				bigimgurl = imgUrl[id];
		}
		String pp = null;
		// The push post array may be absent, and then the detail view gets a null text.
		if (pushPost != null)
			pp = pushPost[id];

		Bundle viewMoreArgu = new Bundle();
		viewMoreArgu.putString("viewer.forum.komica.imgUrl", bigimgurl);
		viewMoreArgu.putString("viewer.forum.komica.pushPost", pp);
		viewMoreArgu.putBoolean("viewer.forum.komica.canPP", canPP);
		viewMoreArgu.putString("viewer.forum.komica.replyNo", threadid[id]);
		viewMoreArgu.putString("viewer.forum.komica.referer", refer);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		// The detail view always goes into the main container and onto the back stack, so Back
		// returns to this list.
		ft.replace(R.id.fragmentlayout, FragViewMore.newInstance(viewMoreArgu));
		ft.commit();
	}

	private int currentReply = 0;

	@Override
	public void onReferClick(String dst) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Tracks the first visible row; placeBookmark saves this value.
		currentReply = firstVisibleItem;
	}

	@Override
	public void onFuncBarBtnClick(int position, int id) {
		// The reply is remembered before the dialog opens, because menuHandler reads clickedId
		// when an item is picked.
		clickedId = position;
		askAction.showDialog();
	}
}
