/*
 * Converts an array of HTML strings into spannable text on demand and caches each result by index.
 * Text can be fetched synchronously or set into a TextView from a background task. Links become
 * clickable spans that call the refer handler for addresses without http and the link handler
 * otherwise, so both handlers must be set before a link is clicked.
 */
package hk.zalnovan.komicareader.Widgets;

import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import hk.zalnovan.komicareader.Setting;

public class SpannableHandler {
	private String[] cachedContent;
	private boolean isTopicList;
	private LinkHandler link;
	private LinkHandler refer;
	private SpannableStringBuilder[] processed;
	public SpannableStringBuilder[] builder;

	public SpannableHandler(String[] content, boolean isTopicList) {
		processed = new SpannableStringBuilder[content.length];
		hk.zalnovan.komicareader.System.out.println("Finish allocate");
		this.isTopicList = isTopicList;
		this.cachedContent = content;
	}

	/**
	 * Converts on the first request and returns the cached result afterwards; the index must lie
	 * within the content array.
	 */
	public SpannableStringBuilder getContent(int index) {
		if (processed[index] == null)
			processed[index] = convertText(cachedContent[index]);
		return processed[index];
	}

	/**
	 * Text that is already converted is set at once. Otherwise conversion runs on an AsyncTask,
	 * and the result is set only if the TextView's tag still equals index, so a reused row never
	 * shows another row's text.
	 */
	public void getContent(final int index, final TextView textview) {
		if (processed[index] == null)
			new AsyncTask<Void, Void, SpannableStringBuilder>() {

				@Override
				protected SpannableStringBuilder doInBackground(Void... params) {
					return processed[index] = convertText(cachedContent[index]);
				}

				protected void onPostExecute(SpannableStringBuilder result) {
					if (Integer.valueOf(index).equals(textview.getTag()))
						textview.setText(result);
				}
			}.execute();
		else
			textview.setText(processed[index]);
	}

	private SpannableStringBuilder convertText(String str) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(str));
		// Topic lists are cut to Setting.postcut characters unless it is 50, e.g. a postcut of 30
		// trims an 80 character post to its first 30.
		if (isTopicList && Setting.postcut != 50 && ssb.length() > Setting.postcut) {
			ssb = (SpannableStringBuilder) ssb.subSequence(0, Setting.postcut);
		}

		// Each URLSpan is swapped for a ClickableSpan over the same range, so clicks go through
		// clickReaction instead of opening the address directly.
		URLSpan[] us = ssb.getSpans(0, str.length(), URLSpan.class);
		for (URLSpan url : us) {
			final String linkUrl = url.getURL();
			ClickableSpan handleclick = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					clickReaction(linkUrl);
				}
			};

			int start = ssb.getSpanStart(url);
			int end = ssb.getSpanEnd(url);
			ssb.removeSpan(url);
			ssb.setSpan(handleclick, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}

	private void clickReaction(String url) {
		if (!url.contains("http")) {
			refer.handleClick(url);
		} else {
			link.handleClick(url);
		}
	}

	public void setReferHandler(LinkHandler refer) {
		this.refer = refer;
	}

	public void setLinkHandler(LinkHandler link) {
		this.link = link;
	}

	public interface LinkHandler {
		public void handleClick(String linkUrl);
	}
}
