/*
 * Builds one cached spannable on a background thread and, back on the UI thread, shows it in the
 * TextView it was started for.
 */
package hk.zalnovan.komicareader.ui;

import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

final class SpanLoadTask extends AsyncTask {
	private HtmlSpanCache owner;
	private int index;
	private TextView target;
	SpanLoadTask(HtmlSpanCache owner, int index, TextView tv) {
		this.owner = owner;
		this.index = index;
		this.target = tv;
	}
	@Override
	protected final Object doInBackground(Object[] params) {
		 // Filling the slot here lets later getSpannable or showText calls for this position reuse
		 // the result.
		 owner.spanCache[index] = owner.buildSpannable(owner.texts[index]);
		 return owner.spanCache[index];
	}

	@Override
	protected final void onPostExecute(Object result) {
		SpannableStringBuilder ssb = (SpannableStringBuilder) result;
		// The view may have been reused for another position meanwhile
		if (Integer.valueOf(index).equals(target.getTag())) {
			target.setText(ssb);
		}
	}
}
