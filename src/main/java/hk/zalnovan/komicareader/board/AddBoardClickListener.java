/*
 * Adds a board from the text of two input fields when a dialog button is pressed, then asks the
 * fragment to redraw its list so the new entry appears.
 */
package hk.zalnovan.komicareader.board;

import android.content.DialogInterface;
import android.widget.EditText;

import hk.zalnovan.komicareader.BoardList;

final class AddBoardClickListener implements DialogInterface.OnClickListener {
    private HomeFragment boardFragment;
    private EditText nameInput;
    private EditText urlInput;

    AddBoardClickListener(HomeFragment boardFragment,
            EditText nameInput, EditText urlInput) {
        this.boardFragment = boardFragment;
        this.nameInput = nameInput;
        this.urlInput = urlInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both inputs are passed exactly as typed, with no trimming or checks here.
        BoardList.addBoard(nameInput
                .getText().toString(),
                urlInput.getText()
                        .toString());
        boardFragment.refreshBoardList();
    }

}
