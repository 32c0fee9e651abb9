/*
 * Adapts fixed arrays of group labels and child labels to an expandable list, building plain
 * large-text rows with a left padding for both levels. Ids are the positions themselves, and
 * children must hold a row for every group.
 */
package hk.zalnovan.komicareader.Widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public class ExpandList extends BaseExpandableListAdapter
{
    private Context context;
    private String[] groups;
    private String[][] children;
    
    public ExpandList(Context sContext, String[] GroupList, String[][] ChildList)
    {
        context = sContext;
        groups = GroupList;
        children = ChildList;
    }
    
    public Object getChild(int groupPosition, int childPosition)
    {
        // Out-of-range indices are caught and give null.
        String s = null;
        try
        {
            s = children[groupPosition][childPosition];
        }
        catch (Exception e)
        {
        }
        return s;
    }
    
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }
    
    public int getChildrenCount(int groupPosition)
    {
        // Throws if children has no row for this group.
        return children[groupPosition].length;
    }
    
    public void setChild(int groupPos, int childPos, Object content)
    {
        try
        {
            // Bad indices or a non-String value are ignored, leaving the array unchanged.
            children[groupPos][childPos] = (String) content;
        }
        catch (Exception e)
        {
        }
        
    }
    
    private TextView getNewTextView()
    {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Padding is in pixels, not dp.
        tv.setPadding(72, 0, 0, 0);
        tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
        return tv;
    }
    
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent)
    {
        TextView tv = (TextView) v;
        if (tv == null)
            tv = getNewTextView();
        tv.setText(getChild(groupPosition, childPosition).toString());
        // Packs both indices into one tag with the group in the high bits: group 2, child 5 gives
        // 2*65536+5 = 131077, which splits back as tag >> 16 and tag & 0xFFFF.
        tv.setTag(Long.valueOf((groupPosition << 16) + childPosition));
        return tv;
    }
    
    public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent)
    {
        TextView tv = (TextView) v;
        if (tv == null)
            tv = getNewTextView();
        try
        {
            // Any failure in the lookup, such as an index past the array or a null label, shows
            // "???" instead.
            tv.setText(getGroup(groupPosition).toString());
        }
        catch (Exception e)
        {
            tv.setText("???");
        }
        return tv;
    }
    
    public Object getGroup(int groupPosition)
    {
        return groups[groupPosition];
    }
    
    public int getGroupCount()
    {
        return groups.length;
    }
    
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }
    
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
    
    public boolean hasStableIds()
    {
        // Ids equal positions and the arrays never change length, so the ids stay stable.
        return true;
    }
    
}
