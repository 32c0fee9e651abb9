/*
 * Shows the saved bookmarks as a list and opens the tapped one, either as a single topic page or
 * as a paged thread view. It does this by replacing the main fragment layout and keeping the
 * previous one on the back stack. A long press starts BookmarkActionCallback's selection mode,
 * which shares list and actionMode with this fragment and calls loadBookmarks to redraw. While
 * actionMode is set, taps do not navigate.
 */
package hk.zalnovan.komicareader.board;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.zalnovan.komicareader.Bookmarks;
import hk.zalnovan.komicareader.BookmarkItem;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.Settings;
import hk.zalnovan.komicareader.ui.BookmarkAdapter;
import hk.zalnovan.komicareader.update.SiteTables;

/**
 * Bookmark page
 *
 */
public final class BookmarkFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Create a new instance of BookmarkFragment. The given bundle is not used.
	 */
	public static BookmarkFragment newInstance(Bundle b) {
		BookmarkFragment frag=new BookmarkFragment();
		frag.setArguments(new Bundle());
		return frag;
	}

	ListView list;
	ActionMode actionMode;
	/**
	 * One callback instance is reused for every long press, and it reaches back into list and
	 * actionMode.
	 */
	private ActionMode.Callback actionCallback=new BookmarkActionCallback(this);
	
	/**
	 * Update bookmarks from preference into the actual display
	 */
	void loadBookmarks() {
		// Picks the row layout by API level: above GINGERBREAD_MR1 it uses the activated layout,
		// otherwise the multiple-choice layout.
		int style=android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1?
			android.R.layout.simple_list_item_activated_1:
			android.R.layout.simple_list_item_multiple_choice;
		
		BookmarkAdapter adapter=new BookmarkAdapter(getActivity(), style);
		String[] index=Bookmarks.getLabels();
		
		// With no bookmarks, a single placeholder row is shown and the list is disabled, so
		// tapping it never reaches Bookmarks.getBookmark.
		if (index.length==0) {
			adapter.add(Html.fromHtml("你沒有記下任何書籤"));
			list.setEnabled(false);
		}
		else
			for (String s : index) {
				// Labels are parsed as HTML, so markup in a label is rendered rather than shown as
				// text.
				adapter.add(Html.fromHtml(s));
			}
		setListAdapter(adapter);
	}
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) { 
    	// list must be assigned before loadBookmarks, which disables it when there are no
    	// bookmarks.
    	list=getListView();
    	list.setOnItemClickListener(this);
    	list.setOnItemLongClickListener(this);
    	loadBookmarks();
    	
    	//Show the bookmark hint only once
    	if ((Settings.hintDisplay&0x20)==0){
    		AlertDialog.Builder bld=new AlertDialog.Builder(getActivity());
    		
    		bld.setMessage(R.string.inf_hint_bookmark).show();
    		
    		// 32 is the 0x20 bit tested above, so later views skip the dialog.
    		Settings.setHintDisplay(32);
    	}
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (actionMode==null) {
			list.setItemChecked(ListView.INVALID_POSITION, true); //No highlight
			
			BookmarkItem item=Bookmarks.getBookmark(position);
			int replyNo=item.replyNo;
			Bundle args=new Bundle();
			
			args.putString("url", item.url);
			args.putString("boardname", item.boardName);
			args.putString("topictitle", item.title);
			args.putInt("jumpto", replyNo);
			
			Fragment frag;
			// Values below 65535 are a plain reply number. Larger values pack a page and a reply:
			// the low 16 bits hold the reply and the upper bits hold the page plus one. For
			// example, 196728 = (3<<16)+120 gives replyNo 120 and replyPage 2.
			if (replyNo<65535) {
				frag=TopicFragment.newInstance(args);
			}
			else {
				frag=ThreadFragment.newInstance(item.url, -1, item.boardName, item.title);
				// ThreadFragment.newInstance builds its own argument bundle, so the extra keys go
				// into that bundle instead of the earlier args.
				args=frag.getArguments();
				args.putInt("replyNo", replyNo&0xFFFF);
				args.putInt("replyPage", (replyNo>>16) - 1);
				
				// Urls without SiteTables.tokens[6] use "page_num" as the page parameter.
				if (!item.url.contains(SiteTables.tokens[6]))
					((ThreadFragment) frag).pageParam="page_num";
			}
			
			FragmentTransaction trans=getFragmentManager().beginTransaction();
			
			// Keeping the transaction on the back stack lets Back return to the bookmark list.
			trans.addToBackStack(null);
			
			trans.replace(R.id.fragmentlayout, frag);
			
			trans.commit();
		}
	}
    
    @Override 
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (actionMode==null) {
			// Starting the action mode needs an ActionBarActivity host because of this cast.
			actionMode=((ActionBarActivity)getActivity()).startSupportActionMode(actionCallback);
		}
		return false;
    }

}
