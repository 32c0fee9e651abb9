/*
 * Dialog button handler that stores a board entry from the dialog's title and URL fields into
 * BoardIndex, then refreshes BoardListFragment's list.
 */
package hk.zalnovan.komicareader.board;

import android.content.DialogInterface;
import android.widget.EditText;

import hk.zalnovan.komicareader.BoardIndex;

final class BookmarkDialogListener implements android.content.DialogInterface.OnClickListener {
	
	private BoardListFragment owner;
	private EditText titleview, urlview;
	
	BookmarkDialogListener(BoardListFragment blf, EditText title, EditText url){
		owner=blf;
		titleview=title;
		urlview=url;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The which argument is not checked, so any button wired to this listener adds the entry.
		BoardIndex.addIndex(titleview.getText().toString(), urlview.getText().toString());
		owner.loadIndexList();
	}	
}
