/*
 * A list fragment that downloads, parses and shows a board's topic list, with a page selector in
 * the action bar, a reply option and an add-to-home-page option. onViewCreated either replays
 * saved TypedPostData through handler as code 3 or calls reloadBoard. reloadBoard picks a URL from
 * boardUrl, pageNum and boardType and starts a fetch with handler. onResult then reacts to
 * numbered codes: page downloaded, board parsed, errors, retry with the other board type, or a
 * list of boards. The flags dataReady, loadFailed and messageType, set there, decide what the
 * menu, the page selector and row clicks may do. listView and the adapters must exist before
 * reloadBoard runs, because it calls showItems at once.
 */
package hk.zalnovan.komicareader.board;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.BoardTable;
import hk.zalnovan.komicareader.HiddenPosts;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.parser.BoardLoader;
import hk.zalnovan.komicareader.parser.HtmlUtils;
import hk.zalnovan.komicareader.parser.PostData;
import hk.zalnovan.komicareader.parser.TypedPostData;
import hk.zalnovan.komicareader.update.RemoteFetcher;
import hk.zalnovan.komicareader.update.SiteTables;

import java.util.ArrayList;

public final class TopicListFragment extends ListFragment implements ActionBar.OnNavigationListener, AdapterView.OnItemClickListener, ResultCallback,
		hk.zalnovan.komicareader.ui.ContentListener, hk.zalnovan.komicareader.ui.ButtonListener {
	/**
	 * Set when a board is picked from a board list. It blocks page changes until case 3 shows the
	 * add-to-home hint once and clears it.
	 */
	private boolean fromTopic;
	/**
	 * Package-private so AddBoardListener can pass it to BoardList.addBoard.
	 */
	String boardUrl;
	private String boardTitle;
	private String[] thumbUrls;
	private String[] titles;
	/**
	 * Package-private so TopicMenuListener can switch boardtype around an onPostClick call.
	 */
	TypedPostData threadData;
	private hk.zalnovan.komicareader.ui.ContentAdapter postAdapter;
	private String baseUrl;
	private String pageParam;
	private String[] threadIds;
	private FormFieldNames fieldName;
	private ListView listView;
	/**
	 * False while a download is pending. Menu items and page changes are ignored until a result or
	 * error sets it.
	 */
	private boolean dataReady;
	private boolean loadFailed;
	/**
	 * The last result code that reached the end of onResult. onItemClick acts only when it is 221,
	 * the board-list view.
	 */
	private int messageType;
	/**
	 * True only when the view was rebuilt from saved data and no post has been opened since.
	 * onDestroyView then clears the page list and blanks the second pane.
	 */
	private boolean restoring;
	private MessageHandler handler = new MessageHandler(this);
	private ArrayAdapter titleAdapter;
	private ArrayAdapter pageAdapter;
	private ActionBar actionBar;
	/**
	 * Zero-based page index, used both in the fetch URLs and as the selected navigation item.
	 */
	private int pageNum = 0;
	private boolean hasSideBar;
	private hk.zalnovan.komicareader.ui.LastItemView footerView;
	private int lastSelected;
	/**
	 * The value -1 means not yet known. 0 fetches pixmicat.php?page_num=N, 1 fetches index.htm or
	 * N.htm, and case 44 flips between 0 and 1.
	 */
	private int boardType = -1;
	/**
	 * True while a load is being retried with the flipped boardType. A type 1 success then records
	 * the board in BoardTable.
	 */
	private boolean pendingBoardCheck;

	
	private hk.zalnovan.komicareader.ui.ChoiceDialog menuList;
	/**
	 * Written by onButtonClick before menuList opens, so TopicMenuListener knows which thread row
	 * was chosen.
	 */
	int selectedIndex;
	private DialogInterface.OnClickListener addBoardListener = new AddBoardListener(this);

	/**
	 * Example: with boardType 0 and pageNum 2 it fetches boardUrl + "pixmicat.php?page_num=2".
	 * With type 1 it fetches "index.htm" on page 0 and "3.htm" on page 3.
	 */
	private void reloadBoard() {
		lastSelected = 0;
		if(footerView != null) footerView.setVisible(false);
		showItems(new String[] { getString(R.string.ifo_downloading) });

		// Clearing threadData makes case 3 take the newly parsed data instead of reusing the old
		// object.
		if (dataReady && threadData != null) {
			threadData.recycleBitmaps();
			threadData = null;
		}
		dataReady = false;
		String cacheUrl = SiteTables.buildLinks(boardUrl);
		// A non-null link list is fed straight into case 2 as a String, so it is shown as a board
		// list and nothing is downloaded.
		if (cacheUrl != null) {
			onResult(2, cacheUrl);
		} else if (boardUrl.contains(SiteTables.tokens[6])) {
			RemoteFetcher.fetchWithReferer(handler, boardUrl + "?" + SiteTables.tokens[3] + "=" + pageNum, boardUrl);
		} else {
			// During a retry the flipped boardType is kept rather than read again from BoardTable,
			// which would undo the flip.
			if (!pendingBoardCheck) {
				boardType = BoardTable.containsBoard(boardUrl) ? 1 : 0;
			}
			switch (boardType) {
				case 0:
					RemoteFetcher.fetch(handler, boardUrl + "pixmicat.php?page_num=" + pageNum);
					break;
				case 1:
					RemoteFetcher.fetch(handler, boardUrl +
							(pageNum == 0 ? "index" : pageNum) + ".htm");
					break;
				default:
			}
		}
	}

	/**
	 * Switches the list back from postAdapter to the plain title adapter if needed, then replaces
	 * every row with items.
	 */
	private void showItems(String[] items) {
		if(listView.getAdapter() != titleAdapter) {
			setListAdapter(titleAdapter);
		}
		titleAdapter.clear();
		for (String item : items) {
			titleAdapter.add(item);
		}
	}

	public static TopicListFragment newInstance(Bundle args) {
		TopicListFragment fragment = new TopicListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Results that arrive when getActivity() returns null are dropped. Unknown codes return before
	 * messageType is updated, so they never change what onItemClick does.
	 */
	@Override
	public final void onResult(int what, Object data) {
		if (getActivity() == null) return;
		switch (what) {
			case 1: // download starts
				showItems(new String[]{getString(R.string.ifo_downloading)});
				break;
			case 2: // page downloaded
				if (data instanceof String) {
					// a board list page: show its links instead
					onResult(221, HtmlUtils.parseLinks((String) data));
					return;
				}
				showItems(new String[]{"分析網頁資料中，請稍候..."});
				// The bytes are decoded with the platform default charset before parsing.
				BoardLoader.loadHtml(handler, new String((byte[]) data));
				actionBar.setSelectedNavigationItem(pageNum);
				pageAdapter.clear();
				// Refills the page selector with ten entries, pages 0 to 9.
				for (int i = 0; i < 10; i++) {
					pageAdapter.add("第" + i + "頁");
				}
				break;
			case 3: // load board
				// A type 1 board that only loaded on retry is stored, so the next reloadBoard
				// finds it with BoardTable.containsBoard and asks for .htm directly.
				if (pendingBoardCheck && boardType == 1) {
					BoardTable.addToTable(boardUrl);
				}
				pendingBoardCheck = false;
				dataReady = true;
				loadFailed = false;
				// Data restored in onViewCreated arrives here with data null. In that case data is
				// pointed at threadData, so the casts below do not fail.
				if(threadData == null) threadData = (TypedPostData) data;
				else data = threadData;
				threadData.url = boardUrl;
				threadIds = threadData.threadid;
				fieldName = threadData.fieldname;
				boardType = threadData.boardtype;
				// The script name comes from SiteTables.htmlByHash when present, otherwise from
				// boardType. Example: type 1 gives boardUrl + "index.php". Replies post to
				// baseUrl, and thread links append "?res=".
				String fileName = (String) SiteTables.htmlByHash.get(boardUrl.hashCode());
				if(fileName == null) {
					switch(boardType) {
						case 0:
							fileName = "pixmicat.php";
							break;
						case 1:
							fileName = "index.php";
							break;
						case 2:
							fileName = "";
							break;
					}
				}
				baseUrl = boardUrl + fileName;
				// pageParam is only set for type 0 boards. onPostClick hands it on to
				// ThreadFragment.
				if (((TypedPostData) data).boardtype == 0) pageParam = "page_num";
				postAdapter = new hk.zalnovan.komicareader.ui.ContentAdapter(getActivity(), (TypedPostData) data);
				postAdapter.setListener(this);
				setListAdapter(postAdapter);
				if(footerView != null) footerView.setVisible(true);
				// Restores the scroll position saved by onPostClick or read back from the arguments.
				listView.setSelection(lastSelected);
				if (fromTopic) {
					Toast.makeText(getActivity(), R.string.inf_plzaddtohomepage, Toast.LENGTH_SHORT).show();
					fromTopic = false;
				}
				actionBar.setTitle(boardTitle);
				break;
			case 4: // connection error
				showItems(new String[]{getString(R.string.err_connection), (String) data});
				// Errors still set dataReady so refresh and paging work. loadFailed blocks new
				// posts and adding to the home page until a board loads.
				dataReady = true;
				loadFailed = true;
				break;
			case 5: // parsing error
				showItems(new String[]{getString(R.string.err_parsing), (String) data});
				dataReady = true;
				loadFailed = true;
				break;
			case 6: // no new posts, cached data is used
				Toast.makeText(getActivity(), "沒有新留言，將使用暫存資料", Toast.LENGTH_SHORT).show();
				break;
			case 44: // url invalid on load board, try the other board type once
				// A retry that also fails, or any failure past page 0, is shown as a connection
				// error and the type is not flipped again.
				if (pendingBoardCheck || pageNum != 0) {
					onResult(4, data);
					pendingBoardCheck = false;
					return;
				}
				pendingBoardCheck = true;
				// XOR with 1 turns 0 into 1 and 1 into 0.
				boardType ^= 1;
				reloadBoard();
				break;
			case 221: // print board list
				PostData boardData = (PostData) data;
				thumbUrls = boardData.thumbUrl;
				titles = boardData.title;
				showItems(titles);
				// This extra first row is why onItemClick subtracts one from the position.
				titleAdapter.insert(getResources().getString(R.string.inf_notboard), 0);
				dataReady = true;
				// loadFailed stays true so "new post" and "add to home" stay blocked while a list
				// of boards is shown.
				loadFailed = true;
				break;
			case 706: // offline mode
				Toast.makeText(getActivity(), R.string.inf_offlinemode, Toast.LENGTH_LONG).show();
				break;
			default:
				return;
		}
		// Cases that return early (the code 2 redirect and a failed retry in 44) keep the
		// messageType set by the nested call.
		messageType = what;
	}

	/**
	 * Created anew each time the add-to-home dialog opens. AddBoardListener reads its text.
	 */
	EditText boardNameInput;

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.topliclist_menu, menu);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		Bundle extra = getArguments();
		listView = getListView();
		// Only a fragment whose arguments lack "sideBar" gets the footer view and the one-time
		// hint. The hint shows while bit value 2 of Settings.hintDisplay is clear.
		if (!(hasSideBar = extra.containsKey("sideBar"))) {
			Bundle info = new Bundle();
			info.putBoolean("sideBar", true);
			if((Settings.hintDisplay & 2) == 0) {
				new AlertDialog.Builder(getActivity()).setMessage(R.string.inf_hint_topiclist).show();
				Settings.setHintDisplay(2);
			}
			footerView = new hk.zalnovan.komicareader.ui.LastItemView(getActivity(),this);
			listView.addFooterView(footerView.getView());

		}
		listView.setOnItemClickListener(this);
		titleAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, new ArrayList());

		actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		// Kept across view rebuilds, so the navigation callbacks are registered once per fragment
		// instance.
		if (pageAdapter == null) {
			pageAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, new ArrayList());
			actionBar.setListNavigationCallbacks(pageAdapter, this);
		}
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// State saved by onSaveInstanceState() is read back once and its keys removed, so the board
		// shows without a download.
		if (extra.containsKey("dc")) {
			threadData = (TypedPostData) extra.getSerializable("dc");
			lastSelected = extra.getInt("lastSelected");
			pageNum = extra.getInt("page");
			extra.remove("dc");
			extra.remove("lastSelected");
			extra.remove("page");
		}
		boardTitle = extra.getString("title");
		boardUrl = extra.getString("url");
		menuList = new hk.zalnovan.komicareader.ui.ChoiceDialog(R.array.item_topicList, getActivity());
		menuList.setItemListener(new TopicMenuListener(this));

		// Saved data is replayed as result code 3 through handler instead of being downloaded
		// again.
		if (threadData != null) {
			if (footerView != null) {
				footerView.getView().setVisibility(View.VISIBLE);
			}
			restoring = true;
			handler.send(3, null);
		} else {
			reloadBoard();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// While a download is pending, every menu item is refused.
		if (!dataReady) return false;
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_newpost:
				if (loadFailed) return false;
				// ReplyFragment gets baseUrl and fieldName from the last board that loaded
				// successfully.
				getFragmentManager().beginTransaction()
						.addToBackStack(null)
						.replace(R.id.fragmentlayout, ReplyFragment.newInstance(baseUrl, null, fieldName))
						.commit();
				break;
			case R.id.menu_addtohp:
				if (loadFailed) return false;
				boardNameInput = new EditText(getActivity());
				boardNameInput.setText(boardTitle);
				// Both buttons share addBoardListener, which only adds the board for the positive
				// button.
				new AlertDialog.Builder(getActivity())
						.setMessage("確定要將之加入到首頁嗎?")
						.setView(boardNameInput)
						.setPositiveButton(android.R.string.ok, addBoardListener)
						.setNegativeButton(android.R.string.cancel, addBoardListener)
						.show();
				break;
			case R.id.menu_refresh:
				onButton(R.id.btn_middle);
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public final boolean onNavigationItemSelected(int pos, long itemId) {
		// Ignored while loading, and while a board picked from the list has not yet loaded.
		if (!dataReady || fromTopic) return false;
		pageNum = pos;
		reloadBoard();
		return true;
	}

	@Override
	public final void onButtonClick(int index, int kind) {
		switch (kind) {
			case R.id.btn_show_hide_post:
				// The hidden state is keyed by board URL and thread id. The adapter is refreshed
				// so the row redraws.
				HiddenPosts.toggleHidden(boardUrl, threadData.threadid[index]);
				postAdapter.notifyDataSetChanged();
				break;
			case R.id.iv_overflow:
				selectedIndex = index;
				menuList.show();
				break;
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		restoring = false;
		if (threadData != null) {
			Bundle bundle = getArguments();
			bundle.putString("url", boardUrl);
			bundle.putSerializable("dc", threadData);
			bundle.putInt("lastSelected", lastSelected);
			bundle.putInt("page", pageNum);
		}
	}

	@Override
	public final void onButton(int id) {
		switch (id) {
			case R.id.btn_middle:
				reloadBoard();
				break;
			case R.id.btn_right:
				// No upper limit on the page is checked here.
				++pageNum;
				reloadBoard();
				break;
			case R.id.btn_left:
				getFragmentManager().popBackStack();
				break;
			default:
		}
	}

	@Override
	public final void onPostClick(int pos) {
		lastSelected = listView.getFirstVisiblePosition();
		restoring = false;
		String url = baseUrl + "?res=" + threadIds[pos];
		int lastIndex = threadData.title[pos].lastIndexOf("]");
		String topicTitle = threadData.title[pos].substring(lastIndex + 1);
		Fragment fragment = getFragmentManager().findFragmentByTag("Post");
		// Any thread already open under the "Post" tag is removed and its back-stack entry popped
		// before the new one is added.
		if (fragment != null) {
			getFragmentManager().beginTransaction().disallowAddToBackStack().remove(fragment).commit();
			getFragmentManager().popBackStack();
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		int layoutId = AppEntry.twoPane ? R.id.fragmentlayout2 : R.id.fragmentlayout;
		Bundle bundle = new Bundle();
		bundle.putString("boardname", boardTitle);
		bundle.putString("topictitle", topicTitle);
		bundle.putInt("jumpto", 0);

		bundle.putString("sb_TopicListUrl", boardUrl);
		bundle.putInt("sb_TopicListPage", pageNum);
		if(hasSideBar) getFragmentManager().popBackStack();

		// Type 2 boards open a paged ThreadFragment. Other types open TopicFragment with the whole
		// thread, for example baseUrl + "?res=123&page_num=all".
		if (threadData.boardtype == 2) {
			Fragment topicFragment = ThreadFragment.newInstance(url, -1, boardTitle, topicTitle);
			if (pageParam != null) {
				((ThreadFragment) topicFragment).pageParam = pageParam;
			}
			transaction.replace(layoutId, topicFragment, "Post");
		} else {
			bundle.putString("url", url + "&page_num=all");
			transaction.replace(layoutId, TopicFragment.newInstance(bundle), "Post");
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}


	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Releases thread bitmaps whenever the view goes away, since threadData outlives the view.
		if (threadData != null) threadData.recycleBitmaps();
		if(restoring) {
			pageAdapter.clear();
			if (AppEntry.twoPane) {
				getFragmentManager().beginTransaction().replace(R.id.fragmentlayout2, new Fragment()).commit();
			}
		}
		// Resets the action bar so fragments shown next do not keep the page dropdown.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Undoes the shift from the header row inserted in case 221. Position -1 is that header
		// and the position past the last board is the footer; both are ignored.
		position--;
		switch (messageType) {
			case 221: // CB: print boards
				// Only the board-list view reacts to row clicks.
				if (position
						== -1 || position == titles.length) {
					return;
				}
				// Storing the chosen board in the arguments makes onSaveInstanceState and a
				// rebuilt view load that board rather than the old one.
				getArguments().putString("url", (boardUrl = thumbUrls[position]));
				getArguments().putString("title", (boardTitle = titles[position]));
				loadFailed = false;
				pendingBoardCheck = false;
				fromTopic = true;
				reloadBoard();
		}
	}

}
