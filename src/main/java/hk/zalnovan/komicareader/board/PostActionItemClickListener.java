/*
 * Runs the actions of the post menu that TopicFragment shows, reading the chosen post from the
 * owner's selectedIndex and its loaded data.
 */
package hk.zalnovan.komicareader.board;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

final class PostActionItemClickListener implements AdapterView.OnItemClickListener {

	private TopicFragment owner;
	
	PostActionItemClickListener(TopicFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Positions 0 and 1 share the thread URL or the post text, position 2 quotes the post
		// number, position 3 quotes the text and position 4 shows it for copying. All act on
		// selectedIndex.
		if (position == 2) {
			// Starts a reply that quotes the chosen post's number from replyNos.
			owner.showReplyFragment(">No." + owner.replyNos[owner.selectedIndex]);
		} else if (position == 3 || position == 4) {
			String postText = owner.dataContainer.loader.getSpannable(owner.selectedIndex)
					.toString();
			if (position == 4) {
				EditText copier = new EditText(owner.getActivity());
				copier.setText(postText);
				new AlertDialog.Builder(owner.getActivity()).setView(copier)
						.show();
			} else {
				// Every line after the first gets a '>' prefix, and the first line gets none; for
				// example, "a\nb" becomes "a\n>b".
				owner.showReplyFragment(postText.replace("\n", "\n>"));
			}
		}
		if (position < 2) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// Position 0 shares owner.threadUrl, and position 1 shares the post's plain text; both
			// use the topic title as the subject.
			String shareText = position == 0 ? owner.threadUrl :  owner.dataContainer
					.loader.getSpannable(owner.selectedIndex).toString();
			i.putExtra(Intent.EXTRA_SUBJECT, owner.topicTitle);
			i.putExtra(Intent.EXTRA_TEXT, shareText);

			owner.startActivity(Intent.createChooser(i, "選擇分享工具"));
		}
	}
}
