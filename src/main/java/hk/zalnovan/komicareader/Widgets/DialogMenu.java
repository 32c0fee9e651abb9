/*
 * Shows a string-array resource as a tappable list in a dialog, titled with a default action
 * prompt that setTitle can replace. Tapping an entry closes the dialog and passes the click on to
 * the listener.
 */
package hk.zalnovan.komicareader.Widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hk.zalnovan.komicareader.R;

public class DialogMenu implements AdapterView.OnItemClickListener{
    
    private AlertDialog dialog;
    private ListView list;
    private AdapterView.OnItemClickListener listener;
    public DialogMenu(int arrayId,Context context){
        list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context,
            android.R.layout.simple_list_item_1,context.getResources().getStringArray(arrayId)
            ));
        list.setOnItemClickListener(this);
        dialog = new AlertDialog.Builder(context).setView(list).create();
        dialog.setTitle(R.string.txt_selectAction);
    }
    
    public void setTitle(String title){
        dialog.setTitle(title);
    }
    public void setTitle(int titleRes){
        dialog.setTitle(titleRes);
    }
    public void setListClickListener(AdapterView.OnItemClickListener listener){
        this.listener = listener;
    }
    public void showDialog(){
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
    {
        dialog.dismiss();
        // There is no null check here, so setListClickListener must be called before any entry can
        // be tapped.
        listener.onItemClick(arg0, arg1, arg2, arg3);
    }
}
