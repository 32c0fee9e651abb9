/*
 * Navigation listener for BoardListFragment's action bar drop-down. It maps the chosen position to
 * a URL, stores the position and URL on the owner, and starts RemoteFetcher with the owner's
 * handler. A short toast shows that a download has begun.
 */
package hk.zalnovan.komicareader.board;

import android.support.v7.app.ActionBar;
import android.widget.Toast;

import hk.zalnovan.komicareader.BoardIndex;
import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.update.RemoteFetcher;

/**
 * Listener for action bar index selection.
 */
final class IndexSelectListener implements ActionBar.OnNavigationListener {
	
	/**
	 * The fragment whose reloadNeeded, selectedIndex, currentUrl, indexUrls and handler this
	 * listener reads and writes.
	 */
	private BoardListFragment owner;
	
	IndexSelectListener(BoardListFragment blf){
		owner=blf;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// While reloadNeeded is false, any selection just re-arms it and itemPosition is
		// ignored.
		if (!owner.reloadNeeded){
			owner.setReloadNeeded(true);			
		}
		else {
			owner.selectedIndex=itemPosition;
			
			// Position 0 is the first index url. Position n maps to BoardIndex entry n-1.
			if (itemPosition==0)
				owner.currentUrl=owner.indexUrls[0];
			else
				owner.currentUrl=BoardIndex.getUrl(itemPosition-1);
			
			// The result is delivered to the owner's handler, not returned here.
			RemoteFetcher.fetch(owner.handler, owner.currentUrl);
			Toast.makeText(owner.getActivity(), R.string.ifo_downloading, Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
