/*
 * Toggles the reply form's image attachment from its button: with nothing attached it asks the
 * system for an image, otherwise it closes and drops the current one.
 */
package hk.zalnovan.komicareader.board;

import android.content.Intent;
import android.view.View;

import hk.zalnovan.komicareader.R;

import java.io.IOException;

final class AttachClickListener implements View.OnClickListener {

	private ReplyFragment owner;
	
	AttachClickListener(ReplyFragment rf) {
		owner=rf;
	}
	
	@Override
	public void onClick(View src) {
		try {
			if (owner.attachment==null) {
				Intent fetchImg=new Intent(Intent.ACTION_GET_CONTENT);
				fetchImg.setType("image/*");
				// Request code 1004 is the one ReplyFragment.onActivityResult matches before it
				// accepts the picked image.
				owner.startActivityForResult(fetchImg, 1004);
			}
			else {
				// The stream is closed before the field is cleared. The label and icon then go
				// back to the no-image state that onActivityResult had changed.
				owner.attachment.close();
				owner.attachment=null;
				owner.attachLabel.setText(R.string.inf_noimg);
				owner.attachButton.setImageResource(android.R.drawable.ic_menu_upload);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
