/*
 * Lets the user browse directories, starting at DataDirs.dataDir, and pick one. currentDir is
 * shared with OkButtonListener, which checks that it can be written before reporting it.
 * CancelButtonListener and DialogCancelListener report null instead. Each row tap moves currentDir
 * and rebuilds the list through refreshList.
 */
package hk.zalnovan.komicareader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.update.DataDirs;

import java.io.File;
import java.util.ArrayList;

public final class DirChooserDialog implements AdapterView.OnItemClickListener {
	AlertDialog dialog;
	PathListener listener;
	Context context;
	/**
	 * The directory being viewed; it changes on each row tap and is read by OkButtonListener.
	 */
	File currentDir = DataDirs.dataDir;
	private ListView listView;
	private ArrayAdapter adapter;
	private TextView pathView;
	private View dialogView;
	@SuppressWarnings("unchecked")
	public DirChooserDialog(Context context) {
		this.context = context;
		dialogView = ((Activity) context).getLayoutInflater()
				.inflate(R.layout.dir_picker, null);
		dialog = new AlertDialog.Builder(context).setView(dialogView)
				.create();
		dialog.setOnCancelListener(new DialogCancelListener(this));
		listView = (ListView) dialogView.findViewById(R.id.lst_dir_list);
		listView.setOnItemClickListener(this);
		pathView = (TextView) dialogView.findViewById(R.id.txt_dir_path);
		adapter = new ArrayAdapter<String>(this.context,
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		ImageButton btnOk = (ImageButton) dialogView.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OkButtonListener(this));

		((ImageButton) dialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new CancelButtonListener(this));

		// Fills the list for the starting directory before the dialog is first shown.
		refreshList();
	}

	@SuppressWarnings("unchecked")
	private void refreshList() {
		pathView.setText(currentDir.toString());
		// Refills the list: a parent entry first when currentDir has a parent, then each readable
		// subdirectory; files are left out, and at the root only subdirectories appear.
		adapter.clear();
		if (currentDir.getParentFile() != null)
			adapter.add("回到上一層");
		// listFiles returns null when the directory cannot be listed, which leaves only the parent
		// entry.
		if (currentDir.listFiles() != null) {
			for (File f : currentDir.listFiles())
				if (f.isDirectory() && f.canRead())
					adapter.add(f.getName());
		}
	}

	public final void show() {
		dialog.show();
	}

	public final void setPathListener(PathListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int pos,
			long id) {
		String name = (String) adapter.getItem(pos);
		// The identity comparison matches the parent entry because refreshList adds the same
		// string literal, and equal literals are one interned instance.
		if (name == "回到上一層")
			currentDir = currentDir.getParentFile();
		else
			currentDir = new File(currentDir + "/" + name);
		refreshList();
	}
}
