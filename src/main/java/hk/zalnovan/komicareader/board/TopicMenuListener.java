package hk.zalnovan.komicareader.board;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class TopicMenuListener implements AdapterView.OnItemClickListener {
	private TopicListFragment owner;

	TopicMenuListener(TopicListFragment owner) {
		this.owner = owner;
	}

	@Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
		int oldBoardtype;
		switch (position) {
			case 0:
				owner.onPostClick(owner.selectedIndex);
				break;
			// Opens the thread paged by setting boardtype to 2 just for onPostClick, then restores
			// it. Type 1 boards cannot page and open whole.
			case 1:
				oldBoardtype = owner.threadData.boardtype;
				if(oldBoardtype != 1) {
					owner.threadData.boardtype = 2;
				} else {
					Toast.makeText(owner.getActivity(), "此討論版不支援分頁；將以全串模式打開", Toast.LENGTH_SHORT).show();
				}
				owner.onPostClick(owner.selectedIndex);
				owner.threadData.boardtype = oldBoardtype;
				break;
		}
	}
}
