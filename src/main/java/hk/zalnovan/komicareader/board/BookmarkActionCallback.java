/*
 * Runs the bookmark list's multi-select mode. Entering it switches the shared list to multiple
 * choice. The delete item removes every checked bookmark by id. Leaving it clears
 * BookmarkFragment.actionMode, turns choice off and reloads the list.
 */
package hk.zalnovan.komicareader.board;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import hk.zalnovan.komicareader.Bookmarks;
import hk.zalnovan.komicareader.R;

final class BookmarkActionCallback implements ActionMode.Callback {
	
	private BookmarkFragment owner;
	
	BookmarkActionCallback(BookmarkFragment bf){
		owner=bf;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		owner.actionMode=null;
		owner.list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		owner.loadBookmarks();
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.addpost, menu);
		// ReplyFragment uses the same menu file; only its second item is hidden in this mode.
		menu.getItem(1).setVisible(false);
		owner.list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		return true;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_delete:
			// Checked ids come from the adapter's item ids and are narrowed to int for
			// Bookmarks.removeBookmarks.
			long[] checkedIds=owner.list.getCheckedItemIds();
			Integer[] ids=new Integer[checkedIds.length];
			int index=0;
			for (long id:checkedIds)
				ids[index++]=(int) id;
			Bookmarks.removeBookmarks(ids);
			// finish() leads to onDestroyActionMode, which nulls actionMode so that taps in
			// BookmarkFragment.onItemClick navigate again.
			owner.actionMode.finish();
			owner.loadBookmarks();
			break;
		}
		return false;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}
}
