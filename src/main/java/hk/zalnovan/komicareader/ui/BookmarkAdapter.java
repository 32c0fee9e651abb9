package hk.zalnovan.komicareader.ui;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows CharSequence items in a list and finds an item's row through an index keyed by hash code.
 * The index is built once, from the array given to the constructor. Item ids equal row positions,
 * and each row view gets its position as its view id.
 */
public final class BookmarkAdapter extends ArrayAdapter {
	/**
	 * Maps an item's hashCode to its position; if two items share a hash code, the later position
	 * wins.
	 */
	private SparseIntArray indexById = new SparseIntArray();
	@SuppressWarnings("unchecked")
	public BookmarkAdapter(Context context, int layoutId) {
		super(context, layoutId, new ArrayList<CharSequence>());
	}

	@SuppressWarnings("unchecked")
	public BookmarkAdapter(Context context, int layoutId, CharSequence[] objects) {
		super(context, layoutId, new ArrayList<CharSequence>());
		int i = 0;
		for (CharSequence item : objects) {
			indexById.append(item.hashCode(), i++);
			add(item);
		}
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getPosition(Object item) {
		// Items not in the index, including any added after construction, return 0, which is
		// SparseIntArray's default for a missing key.
		return indexById.get(((CharSequence) item).hashCode());
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		v.setId(position);
		return v;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

}
