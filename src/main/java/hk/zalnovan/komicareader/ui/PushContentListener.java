/*
 * Shows a post's push messages in the adapter's shared dialog when its push summary is tapped.
 */
package hk.zalnovan.komicareader.ui;

import android.text.Spanned;
import android.view.View;

import hk.zalnovan.komicareader.R;

final class PushContentListener implements View.OnClickListener {
	private ContentAdapter adapter;
	PushContentListener(ContentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View v) {
		adapter.dialog.setTitle(R.string.itf_pushContent);
		// The tag must be the Spanned that ContentAdapter set on the push summary view.
		adapter.dialog.setMessage((Spanned) v.getTag());

		adapter.dialog.show();
	}
}
