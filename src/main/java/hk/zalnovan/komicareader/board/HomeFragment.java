/*
 * Fragment that lists the saved boards from BoardList and opens a TopicListFragment for the tapped
 * board. Its options menu adds an external board, opens settings, shows other boards or bookmarks,
 * and clears the cache. A "sideBar" key in its arguments switches off the menu, the hint, the
 * cache text and long-click deletion. The views found in onViewCreated are shared with the
 * package's callback, listener and task classes, so refreshBoardList and refreshCacheInfo work
 * only after the view exists.
 */
package hk.zalnovan.komicareader.board;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.zalnovan.komicareader.AppEntry;
import hk.zalnovan.komicareader.BoardList;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.ui.BookmarkAdapter;

/**
 * Responsible for displaying the board list.
 */
public final class HomeFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    /**
     * listView and actionMode are package-private because the action callback and the listeners in
     * this package read and write them.
     */
    ListView listView;
    /**
     * The host activity's support action bar. It is set in onViewCreated, so the host must be an
     * ActionBarActivity.
     */
    private ActionBar actionBar;
    ActionMode actionMode;
    TextView cacheUsageText;

    /**
     * Read from the arguments in onViewCreated and checked again on each board tap.
     */
    private boolean hasSideBar;

    /**
     * Created together with the fragment and handed this fragment, so the action mode it drives
     * can reach the list and actionMode.
     */
    ActionMode.Callback actionCallback = new BoardActionCallback(this);

    /**
     * Updates the board list
     */
    final void refreshBoardList() {
        // The activated row layout needs API 11 or later. Older devices use the multiple-choice
        // row so that checked boards still show while deleting.
        final int layoutId = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? android.R.layout.simple_list_item_activated_1
                : android.R.layout.simple_list_item_multiple_choice;
        // A new adapter is built on every call, so the list follows BoardList after boards are
        // added or deleted.
        listView.setAdapter(new BookmarkAdapter(getActivity(), layoutId, BoardList
                .getBoardNames()));
    }

    /**
     * The size is computed only when Settings.ready is set. The task overwrites the placeholder
     * text when it finishes.
     */
    final void refreshCacheInfo() {
        // Until Settings.ready is set, no size task starts and a fixed notice is shown instead.
        if (Settings.ready) {
            cacheUsageText.setText(R.string.info_calc_cahce_size);
            new CacheSizeTask(this).execute();
        } else {
            cacheUsageText.setText("應用結束後暫存檔將被全數清除");
        }
    }

    /**
     * Fragments built here always have arguments, which onViewCreated relies on when it calls
     * containsKey.
     */
    public static HomeFragment newInstance(Bundle args) {
        HomeFragment f = new HomeFragment();

        // The given bundle is used; without one, an empty one is set instead
        Bundle emptyArgs = new Bundle();
        f.setArguments(args != null ? args : emptyArgs);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing a null parent means the layout's root gets no layout params from the container.
        return inflater.inflate(R.layout.boardselect, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches the request code passed when the settings screen is opened.
        if (requestCode == 50) {
            // Restart the activity after returning from the settings
            final Intent intent = getActivity().getIntent();
            // Finishing first and then starting the same intent recreates the screen, so settings
            // changed on the settings screen take effect.
            getActivity().finish();
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.entry_menu, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listView = (ListView) view.findViewById(R.id.elv_boardlist);
        cacheUsageText = (TextView) view.findViewById(R.id.tv_cachedusage);

        actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        // The first adapter always uses the plain row layout. refreshBoardList replaces it at the
        // end of this method.
        listView.setAdapter(new BookmarkAdapter(getActivity(),
                android.R.layout.simple_list_item_1, BoardList.getBoardNames()));
        listView.setOnItemClickListener(this);

        // Only the presence of the sideBar key matters, not its value. In side bar mode the cache
        // info, title, hint and long-click deletion are all skipped.
        hasSideBar = getArguments().containsKey("sideBar");
        if (!hasSideBar) {
            // Only show cache info when not shown as a side bar
            refreshCacheInfo();

            setHasOptionsMenu(true);
            actionBar.setTitle(R.string.app_name);

            // Show the board selection hint only once
            if ((Settings.hintDisplay & 0x01) == 0x00) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.inf_hint_selectboard).show();
                Settings.setHintDisplay(0x01);
            }

            // Long click starts the action mode for deleting boards
            listView.setOnItemLongClickListener(new BoardLongClickListener(
                    this));
        }

        // Replaces the plain adapter set above with the row layout chosen by SDK level.
        refreshBoardList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Fragment fragment = null;
        int fragmentContainId = 0;
        // Returns true for each handled item and false for any other id.
        switch (item.getItemId()) {
        case R.id.addExtBoard: {
            final TextView infoText = new TextView(getActivity());
            infoText.setText(R.string.info_addExtBoard);
            final EditText boardNameInput = new EditText(getActivity());
            boardNameInput.setHint(R.string.txt_boardName);
            final EditText boardUrlInput = new EditText(getActivity());
            boardUrlInput.setHint(R.string.txt_boardUrl);

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);

            layout.addView(infoText);
            layout.addView(boardNameInput);
            layout.addView(boardUrlInput);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setView(layout)
                    .setPositiveButton("OK",
                            new AddBoardClickListener(this,
                                    boardNameInput, boardUrlInput)).show();
            return true;
        }
        case R.id.config: {
            // Request code 50 is what onActivityResult checks before restarting the activity.
            this.startActivityForResult(new Intent("hk.zalnovan.komicareader.Setting"),
                    50);
            return true;
        }
        case R.id.other: {
            fragment = BoardListFragment.newInstance();
            fragmentContainId = R.id.fragmentlayout;

            // Two-pane layouts put the new fragment in the second container instead.
            if (AppEntry.twoPane) {
                fragmentContainId = R.id.fragmentlayout2;
            }

            // The replace goes on the back stack, so Back returns to this list.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.replace(fragmentContainId, fragment);
            ft.commit();
            return true;
        }
        case R.id.bookmark: {
            fragment = BookmarkFragment.newInstance(null);
            fragmentContainId = R.id.fragmentlayout;
            if (AppEntry.twoPane) {
                fragmentContainId = R.id.fragmentlayout2;

            }
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.replace(fragmentContainId, fragment);
            ft.commit();
            return true;
        }
        case R.id.emptycache: {
            // The task is given this fragment, so it can reach the fragment's shared fields.
            CacheClearTask task = new CacheClearTask(this);
            // The task never reads this argument.
            task.execute(0);

            return true;
        }
        }
        // False lets the host activity or other fragments handle the item.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {

        // Only when no action mode is active
        if (actionMode == null) {
            if (AppEntry.twoPane) {
                // Remove topic list fragment
                Fragment topicFragment = getFragmentManager().findFragmentByTag("TopicList");
                if (topicFragment != null) {
                    // The old topic list is removed and its back stack entry popped before a new
                    // one is added. This keeps only one "TopicList" fragment at a time.
                    getFragmentManager().beginTransaction().remove(topicFragment).commit();
                    getFragmentManager().popBackStack();
                }
            }

            // URLs and names must be parallel arrays in adapter order, because position indexes
            // both of them.
            String boardUrl = BoardList.getBoardUrls()[position];
            String boardTitle = BoardList.getBoardNames()[position];

            // The board's use count goes up before it opens. For example, a tap on row 2 counts
            // the URL at index 2.
            BoardList.incrementCount(boardUrl);

            int fragmentContainId = R.id.fragmentlayout;
            Bundle args = new Bundle();
            args.putString("url", boardUrl);
            args.putString("title", boardTitle);

            if (hasSideBar) {
                // In side bar mode, pop the back stack first
                getFragmentManager().popBackStack();
            }

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            Fragment fragment = TopicListFragment.newInstance(args);
            // Replaces whatever is in the main container and tags it, so a later click can find
            // and remove it.
            ft.replace(fragmentContainId, fragment, "TopicList");
            ft.commit();
        }
    }
}
