/*
 * Dialog button handler for the add-to-home-page prompt: on OK it adds a board using the typed
 * name and the owner's boardUrl, then shows a confirmation toast.
 */
package hk.zalnovan.komicareader.board;

import android.content.DialogInterface;
import android.widget.Toast;

import hk.zalnovan.komicareader.BoardList;
import hk.zalnovan.komicareader.R;

final class AddBoardListener implements DialogInterface.OnClickListener {
	private TopicListFragment owner;

	AddBoardListener(TopicListFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Cancel adds nothing.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// boardNameInput is created fresh by TopicListFragment each time it shows this dialog,
			// so the text read here is what the user typed.
			BoardList.addBoard(owner.boardNameInput.getText().toString(), owner.boardUrl);
			Toast.makeText(owner.getActivity(), R.string.inf_addboard, Toast.LENGTH_SHORT).show();
		}
	}
}
