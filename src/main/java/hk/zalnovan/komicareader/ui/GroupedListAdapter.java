/*
 * Backs an expandable list with fixed string arrays: groups[i] is a group's title and children[i]
 * holds its rows. Group and child rows are plain large-text TextViews built by createTextView and
 * reused through convertView. Ids are simply the positions, and hasStableIds reports true.
 */
package hk.zalnovan.komicareader.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public final class GroupedListAdapter extends BaseExpandableListAdapter {
	public GroupedListAdapter(Context context, String[] group, String[][] child) {
		this.context = context;
		groups = group;
		children = child;
	}

	private Context context;
	private String[] groups;
	private String[][] children;

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		// Returns null instead of throwing when either index is out of range or the arrays are
		// missing, because the exception is swallowed.
		Object c = null;
		try {
			c = children[groupPosition][childPosition];
		} catch (Exception e) {
		}
		return c;
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	private TextView createTextView() {
		TextView tv = new TextView(context);
		tv.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// A left padding of 72 pixels, the same for group and child rows.
		tv.setPadding(72, 0, 0, 0);
		tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
		return tv;
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null)
			tv = createTextView();
		tv.setText(getChild(groupPosition, childPosition).toString());
		// Packs both positions into one tag, with the group above bit 16 and the child below it:
		// group 2, child 5 gives 131072 + 5 = 131077. The sum is computed as an int and then
		// widened to long.
		tv.setTag((long) ((groupPosition << 16) + childPosition));
		return tv;
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public final int getGroupCount() {
		return groups.length;
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null)
			tv = createTextView();
		try {
			// If reading the group title fails, the row shows "???" instead.
			tv.setText(getGroup(groupPosition).toString());
		} catch (Exception e) {
			tv.setText("???");
		}
		return tv;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
