/*
 * Drives the contextual action mode used to delete boards: while the mode is open the list allows
 * several checked rows, the delete item removes the checked boards, and closing the mode clears
 * the fragment's actionMode reference and returns the list to no choice mode.
 */
package hk.zalnovan.komicareader.board;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import hk.zalnovan.komicareader.BoardList;
import hk.zalnovan.komicareader.R;

final class BoardActionCallback implements ActionMode.Callback {

    private HomeFragment boardFragment;

    BoardActionCallback(HomeFragment boardFragment) {
        this.boardFragment = boardFragment;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the reference lets the long-click listener start a fresh mode next time.
        boardFragment.actionMode = null;

        boardFragment.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        boardFragment.refreshBoardList();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.addpost, menu);

        // Hide the second menu item
        menu.getItem(1).setVisible(false);

        boardFragment.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_delete:
            // Boards are deleted by the row ids the list reports as checked, and the list is then
            // redrawn.
            BoardList.deleteBoards(boardFragment.listView
                    .getCheckedItemIds());
            boardFragment.actionMode.finish();
            boardFragment.refreshBoardList();
            break;
        }
        return false;
    }

}
