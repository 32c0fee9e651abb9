/*
 * Shows or hides the date line of one row on each tap of its detail icon; ContentAdapter attaches
 * it only when details start hidden.
 */
package hk.zalnovan.komicareader.ui;

import android.view.View;
import android.widget.TextView;

final class DetailToggle implements View.OnClickListener {
	private RowHolder holder;
	private TextView dateView;
	DetailToggle(ContentAdapter adapter, RowHolder holder) {
		this.holder = holder;
		dateView = holder.date;
	}

	@Override
	public final void onClick(View v) {
		dateView.setVisibility(dateView.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);
	}
}
