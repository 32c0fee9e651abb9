package hk.zalnovan.komicareader.board;

import android.content.DialogInterface;
import android.widget.EditText;

import hk.zalnovan.komicareader.BoardList;

/**
 * Adds the typed board when OK is pressed. Both fields are passed as typed, even when empty, and
 * the list is then rebuilt to show the new entry.
 */
final class AddBoardClickListener implements DialogInterface.OnClickListener {
    private HomeFragment boardFragment;
    private EditText imputboardname;
    private EditText imputboardlink;

    AddBoardClickListener(HomeFragment boardFragment,
            EditText imputboardname, EditText imputboardlink) {
        this.boardFragment = boardFragment;
        this.imputboardname = imputboardname;
        this.imputboardlink = imputboardlink;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BoardList.addBoard(imputboardname
                .getText().toString(),
                imputboardlink.getText()
                        .toString());
        boardFragment.refreshBoardList();
    }

}
