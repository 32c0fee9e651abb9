/*
 * Opens an image search for the owner's image: the clicked position picks a URL prefix from
 * R.array.item_searchImgUrl, owner.imageUrl is appended, and the result is opened with an
 * ACTION_VIEW intent. The position must be inside that array.
 */
package hk.zalnovan.komicareader.board;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import hk.zalnovan.komicareader.R;

final class ImageSearchItemClickListener implements
		AdapterView.OnItemClickListener {

	private ViewMoreFragment owner;
	
	ImageSearchItemClickListener(ViewMoreFragment owner){
		this.owner = owner;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapter, View v,
			int position, long id) {
		String[] sUrls = owner.getResources().getStringArray(R.array.item_searchImgUrl);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrls[position]
				+ owner.imageUrl));
		owner.getActivity().startActivity(i);
	}
}
