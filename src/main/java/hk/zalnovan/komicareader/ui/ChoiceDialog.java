/*
 * Shows the strings of an array resource as a list inside an AlertDialog. The dialog title
 * defaults to a select-action string, and setTitle can replace it. A tap on a row closes the
 * dialog and passes the click on to the listener given to setItemListener.
 */
package hk.zalnovan.komicareader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hk.zalnovan.komicareader.R;

public final class ChoiceDialog implements AdapterView.OnItemClickListener {
	private ListView listView;
	private AlertDialog dialog;
	private AdapterView.OnItemClickListener itemListener;
	public ChoiceDialog(int id, Context context) {
		listView = new ListView(context);
		listView.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1,
				context.getResources().getStringArray(id)));
		// The dialog handles row taps itself so that it can dismiss before forwarding the click.
		listView.setOnItemClickListener(this);
		dialog = new AlertDialog.Builder(context).setView(listView).create();
		dialog.setTitle(R.string.txt_selectAction);
	}
	public final void show() {
		dialog.show();
	}
	public final void setItemListener(AdapterView.OnItemClickListener listener) {
		itemListener = listener;
	}
	public final void setTitle(String title) {
		dialog.setTitle(title);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dialog.dismiss();
		// itemListener is called without a null check, so setItemListener must be called before
		// the user can tap a row.
		itemListener.onItemClick(parent, view, position, id);
	}
}
