/*
 * Opens the board-deletion action mode on a long press of a list row, but only when none is
 * already open, storing it in the fragment so other code can finish it.
 */
package hk.zalnovan.komicareader.board;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;

final class BoardLongClickListener implements AdapterView.OnItemLongClickListener {

    private HomeFragment boardFragment;

    BoardLongClickListener(HomeFragment boardFragment) {
        this.boardFragment = boardFragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        if (boardFragment.actionMode == null) {
            boardFragment.actionMode = ((ActionBarActivity) boardFragment
                    .getActivity())
                    .startSupportActionMode(boardFragment.actionCallback);
        }

        // Returning false leaves the long press unconsumed.
        return false;
    }
}
