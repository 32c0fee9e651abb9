/*
 * Shows the boards of one board index as an expandable list grouped by category, with the index
 * chosen from the action bar's list navigation. Data arrives through onResult by way of handler:
 * code 2 carries downloaded bytes that BoardLoader.loadLinks parses, code 3 carries the parsed
 * category and board tables that fill the list, and code 4 reports a failed download. A child
 * click resolves the board URL and swaps in a TopicListFragment. A long press asks, through
 * addBoardDialog, whether to add the board to the home list, and the dialog's buttons come back to
 * onClick.
 */
package hk.zalnovan.komicareader.board;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.BoardIndex;
import hk.zalnovan.komicareader.BoardList;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.parser.BoardLoader;
import hk.zalnovan.komicareader.ui.GroupedListAdapter;
import hk.zalnovan.komicareader.update.SiteTables;

import java.lang.reflect.Array;

/**
 * Fragment for displaying list of all boards in an index
 */
public final class BoardListFragment extends Fragment implements
		DialogInterface.OnClickListener, AdapterView.OnItemLongClickListener,
		ExpandableListView.OnChildClickListener, ResultCallback {
	/**
	 * Passed to BoardLoader so that parse results come back to onResult on this fragment.
	 */
	MessageHandler handler = new MessageHandler(this);
	/**
	 * Cleared in onChildClick when a topic list is opened.
	 */
	boolean reloadNeeded = true;

	/**
	 * onChildClick uses everything up to and including its last '/' as the base for relative board
	 * URLs.
	 */
	String currentUrl;
	/**
	 * Taken from SiteTables.indexUrls, and saved under "boardUrl" so it can be restored when that
	 * table is null.
	 */
	String[] indexUrls;
	/**
	 * listPosition holds the first visible row saved on click; selectedGroup and selectedChild
	 * hold the last long-pressed row.
	 */
	private int listPosition, selectedGroup, selectedChild;

	private ExpandableListView boardList;
	/**
	 * Navigation position of the current index; position 0 is the fixed entry that loadIndexList
	 * puts first, so it cannot be deleted.
	 */
	int selectedIndex;

	/**
	 * categories[g] heads group g; boardNames[g][c] and boardUrls[g][c] describe child c of that
	 * group, so the three arrays must stay aligned.
	 */
	private String[] categories;
	private String[][] boardNames, boardUrls;
	private GroupedListAdapter boardAdapter;

	private ActionBar actionBar;

	/**
	 * Built once per view in onViewCreated; onItemLongClick only changes its message before each
	 * show.
	 */
	private AlertDialog addBoardDialog;

	public BoardListFragment() {
	}

	/**
	 * Create new instance of this fragment
	 * @return the new fragment
	 */
	public static BoardListFragment newInstance() {
		return new BoardListFragment();
	}
	
	/**
	 * Re-arms reloadNeeded, so the next navigation selection downloads the chosen index again.
	 */
	void setReloadNeeded(boolean reloadNeeded) {
		this.reloadNeeded = reloadNeeded;
	}

	/**
	 * Prepends a fixed first entry, so navigation item i > 0 shows BoardIndex.getTitles()[i - 1];
	 * with 3 stored titles the list has 4 items. Calling it again replaces the adapter, which
	 * keeps the list in step after an index is added or removed.
	 */
	final void loadIndexList() {
		String[] indexTitles = BoardIndex.getTitles();
		String[] idxTitlesRet = new String[indexTitles.length + 1];
		idxTitlesRet[0] = "K島索引";
		System.arraycopy(indexTitles, 0, idxTitlesRet, 1, indexTitles.length);
		ArrayAdapter<String> indexAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, idxTitlesRet);
		actionBar.setListNavigationCallbacks(indexAdapter, new IndexSelectListener(this));
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.allboard, null);
		boardList = (ExpandableListView) v.findViewById(R.id.elv);
		return v;
	}

	@Override
	public final void onResult(int what, Object objData) {
		switch (what) {
		case 2:
			BoardLoader.loadLinks(handler, new String((byte[]) objData));
			break;

		case 3:
			// A null objData keeps the tables already held, which lets onViewCreated rebuild the
			// list without a new download.
			if (objData != null) {
				// objData is read as an array holding the categories, the boardNames table and the
				// boardUrls table at slots 0, 1 and 2.
				categories = (String[]) Array.get(objData, 0);
				boardNames = (String[][]) Array.get(objData, 1);
				boardUrls = (String[][]) Array.get(objData, 2);
			}
			boardAdapter = new GroupedListAdapter(getActivity(), categories, boardNames);
			boardList.setAdapter(boardAdapter);
			// Returns to the first visible row that onChildClick saved before leaving.
			boardList.setSelection(listPosition);
			break;

		case 4:
			Toast.makeText(getActivity(), "無法下載此索引，請檢查網絡連線再試！",
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.allboard, menu);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		// The shared table wins; the saved copy is used only when the shared one is null.
		indexUrls = SiteTables.indexUrls;
		if (savedInstanceState != null && indexUrls == null)
			indexUrls = savedInstanceState
					.getStringArray("boardUrl");
		setHasOptionsMenu(true);
		boardList.setOnChildClickListener(this);
		boardList.setOnItemLongClickListener(this);

		// The hosting activity must be an ActionBarActivity, or this cast throws.
		actionBar = (((ActionBarActivity) getActivity()).getSupportActionBar());
		actionBar
				.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setTitle("討論板索引");

		// The hint is shown once, and the 0x10 bit of Settings.hintDisplay records that it has
		// been shown.
		if ((Settings.hintDisplay & 0x10) == 0) {
			new AlertDialog.Builder(getActivity()).setMessage(
					R.string.inf_hint_allboard).show();
			Settings.setHintDisplay(0x10);
		}

		// If board tables are still held from an earlier view, the list is rebuilt from them right
		// away.
		if (boardUrls != null)
			onResult(3, null);
		loadIndexList();
		actionBar.setSelectedNavigationItem(selectedIndex);

		// Both buttons route to onClick, which acts only on the positive one.
		addBoardDialog = new AlertDialog.Builder(getActivity())
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this).create();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The OK listener gets both EditTexts so it can read the name and URL when the user
		// confirms.
		case R.id.addNewIdx:
			TextView tv = new TextView(getActivity());
			tv.setText(R.string.info_addExtIdx);
			EditText txtName = new EditText(getActivity());
			txtName.setHint(R.string.txt_idxName);
			EditText txtUrl = new EditText(getActivity());
			txtUrl.setHint(R.string.txt_idxUrl);
			LinearLayout ll = new LinearLayout(getActivity());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(tv);
			ll.addView(txtName);
			ll.addView(txtUrl);
			new AlertDialog.Builder(getActivity()).setView(ll)
					.setPositiveButton("OK", new BookmarkDialogListener(this,txtName,txtUrl))
					.show();
			break;
		case R.id.deleteThisIdx:
			// Position 0 is the fixed entry from loadIndexList and cannot be removed.
			if (selectedIndex == 0)
				new AlertDialog.Builder(getActivity()).setMessage(R.string.info_cantDelKindex)
					.show();
			else {
				BoardIndex.removeIndex(selectedIndex);
				// Rebuilds the navigation list so its positions match the remaining indexes.
				loadIndexList();
			}
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index URLs are saved; the board tables are not kept across recreation.
		outState.putStringArray("boardUrl", indexUrls);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Puts navigation back to standard mode so the next screen does not keep the index
		// dropdown.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public final boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		this.listPosition = boardList.getFirstVisiblePosition();
		String url = SiteTables.nameFor(boardNames[groupPosition][childPosition]);
		if (url == null) {
			url = boardUrls[groupPosition][childPosition];
			if (url.contains(SiteTables.tokens[5]))
				url = "http://" + SiteTables.tokens[6] + "/"
						+ url.substring(url.indexOf('~') + 1);
			else if (!url.contains("http://"))
				url = currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1)
						+ url;
		}
		
		// In two-pane mode any existing topic list is removed and its back-stack entry popped
		// before the new one is added.
		if (AppEntry.twoPane) {
			Fragment fragment = getFragmentManager().findFragmentByTag(
					"TopicList");
			if (fragment != null){
				getFragmentManager().beginTransaction().remove(fragment)
					.commit();
				getFragmentManager().popBackStack();
			}
		}

		Bundle s = new Bundle();
		s.putString("url", url);
		s.putString("title", boardNames[groupPosition][childPosition]);

		FragmentTransaction fm = getFragmentManager().beginTransaction();
		fm.replace(
				R.id.fragmentlayout, TopicListFragment.newInstance(s), "TopicList");
		fm.addToBackStack(null);
		fm.commit();
		// Cleared so that the next navigation selection, such as the one onViewCreated makes on
		// return, does not download the index again.
		reloadNeeded = false;
		return false;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// selectedGroup and selectedChild were set by onItemLongClick just before the dialog
			// was shown. Boards whose URL contains "twocat" are refused with a toast.
			if (boardUrls[selectedGroup][selectedChild].contains("twocat"))
				Toast.makeText(getActivity(), R.string.inf_2cat_cannotadd,
						Toast.LENGTH_LONG).show();
			else {
				BoardList.addBoard(boardNames[selectedGroup][selectedChild],
						boardUrls[selectedGroup][selectedChild]);
				Toast.makeText(getActivity(), R.string.inf_addboard, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if ((view.getTag()) != null) {
			Long l = (Long) (view.getTag());
			// The row tag must be a Long that packs the group above bit 16 and the child in the
			// low 16 bits; for example, 0x30005 gives group 3 and child 5. Rows with no tag open
			// no dialog.
			selectedGroup = (int) (l >> 16);
			selectedChild = (int) (l & 0xFFFF);
			addBoardDialog
					.setMessage("確定要將\n"
							+ boardNames[selectedGroup][selectedChild]
							+ "\n加入到首頁嗎?");
			addBoardDialog.show();
		}
		return false;
	}
}
