package hk.zalnovan.komicareader.board;

import android.content.DialogInterface;
import android.widget.Toast;

import hk.zalnovan.komicareader.BoardList;
import hk.zalnovan.komicareader.R;

/**
 * Handles both buttons of the add-to-home dialog.
 */
final class AddBoardListener implements DialogInterface.OnClickListener {
	private TopicListFragment owner;

	AddBoardListener(TopicListFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// -1 is DialogInterface.BUTTON_POSITIVE. Cancel adds nothing.
		if (which == -1) {
			BoardList.addBoard(owner.boardNameInput.getText().toString(), owner.boardUrl);
			Toast.makeText(owner.getActivity(), R.string.inf_addboard, 0).show();
		}
	}
}
