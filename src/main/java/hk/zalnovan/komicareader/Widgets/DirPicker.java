/*
 * Lets the user walk the folder tree in a dialog, starting from the external storage path, and
 * reports the chosen folder as a string. refreshDirList rebuilds the list from the current path
 * each time the path changes. OK accepts the folder only when it is writable, and cancelling by
 * button or by the back key reports null to the listener.
 */
package hk.zalnovan.komicareader.Widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hk.zalnovan.komicareader.Downloaders.FilePathHelper;
import hk.zalnovan.komicareader.R;

import java.io.File;
import java.util.ArrayList;

public class DirPicker implements AdapterView.OnItemClickListener
{
    private ListView list;
    private TextView pathLabel;
    private ArrayAdapter<String> adapter;
    private View view;
    /**
     * Current folder; it starts at the helper's external path and changes on each list tap.
     */
    private File path = FilePathHelper.externalPath;
    private OnDirSelectedListener callback;
    private AlertDialog dialog;
    private Context context;
    
    public DirPicker(Context context)
    {
        this.context = context;
        view = ((Activity) context).getLayoutInflater().inflate(R.layout.dir_picker, null);
        dialog = new AlertDialog.Builder(context).setView(view).create();
        // A back-key or outside-touch cancel reports null, the same as the cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface arg0)
            {
                if (callback != null)
                    callback.onDirSelected(null);
            }
        });
        // Wires the inflated view at once, so the list is filled before show is called.
        onViewCreated();
    }
    
    public void show()
    {
        dialog.show();
    }
    
    public void onViewCreated()
    {
        list = (ListView) view.findViewById(R.id.lst_dir_list);
        list.setOnItemClickListener(this);
        pathLabel = (TextView) view.findViewById(R.id.txt_dir_path);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        ImageButton btnOk = (ImageButton) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An unwritable folder keeps the dialog open and shows a toast.
                if (!path.canWrite())
                    Toast.makeText(context, R.string.info_no_writable,
                            Toast.LENGTH_SHORT).show();
                else
                {
                    if (callback != null)
                        callback.onDirSelected(path.toString());
                    dialog.dismiss();
                }
            }
        });
        ImageButton btnCancel = (ImageButton) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (callback != null)
                    callback.onDirSelected(null);
                dialog.dismiss();
            }
        });
        refreshDirList();
    }
    
    private void refreshDirList()
    {
        pathLabel.setText(path.toString());
        adapter.clear();
        // The parent entry appears only when a parent exists, so at the root, position 0 is the
        // first subfolder.
        File upper = path.getParentFile();
        if (upper != null)
            adapter.add("回到上一層");
        // listFiles returns null for a folder that cannot be listed, which leaves only the parent
        // entry.
        File[] dirList = path.listFiles();
        if (dirList != null)
            for (File file : dirList)
                if (file.isDirectory() && file.canRead())
                    adapter.add(file.getName());
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String text = adapter.getItem(position);
        // identity check: only the entry added above is the same literal instance
        if (text == "回到上一層")
        {
            path = path.getParentFile();
        }
        else
        {
            // Entries are plain names, so the child path is built from the current folder.
            path = new File(path + "/" + text);
        }
        refreshDirList();
    }
    
    public void setOnDirSelectedListener(OnDirSelectedListener listener)
    {
        callback = listener;
    }
    
    public interface OnDirSelectedListener
    {
        public void onDirSelected(String path);
    }
    
}
