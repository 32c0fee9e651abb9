/*
 * Array adapter that also answers getPosition through a map from each item's hashCode to its
 * index, filled only by the array constructor. getPosition returns 0 for an unknown item, and
 * items sharing a hash keep the later index.
 */
package hk.zalnovan.komicareader.Widgets;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class IndexedArrayAdapter extends ArrayAdapter<CharSequence>
{
    private SparseIntArray list;
    
    public IndexedArrayAdapter(Context context, int resource)
    {
        super(context, resource, new ArrayList<CharSequence>());
        list = new SparseIntArray();
    }
    
    public IndexedArrayAdapter(Context context, int resource, CharSequence[] objects)
    {
        super(context, resource, new ArrayList<CharSequence>());
        list = new SparseIntArray();
        int i = 0;
        for (CharSequence s : objects)
        {
            list.append(s.hashCode(), i++);
            add(s);
        }
    }
    
    @Override
    public boolean hasStableIds()
    {
        return true;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View textView = super.getView(position, convertView, parent);
        // The row's view id becomes its position, which click handlers can read back.
        textView.setId(position);
        return textView;
    }
    
    @Override
    public int getPosition(CharSequence s)
    {
        return list.get(s.hashCode());
    }
    
    @Override
    public CharSequence getItem(int pos)
    {
        return super.getItem(pos);
    }
    
    @Override
    public long getItemId(int position)
    {
        // Ids are the positions themselves.
        return position;
    }
    
}
