/*
 * Turns an array of HTML strings into styled text on demand and keeps each result, so a position
 * is parsed at most once while its slot stays filled. Links in the text are rewrapped as LinkSpan
 * objects that call back into openLink. That method routes each link to one of two listeners,
 * which must be set before any link is tapped.
 */
package hk.zalnovan.komicareader.ui;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import hk.zalnovan.komicareader.Settings;

public final class HtmlSpanCache {
	SpannableStringBuilder[] spanCache;
	String[] texts;
	private boolean truncate;
	LinkListener replyHandler;
	LinkListener otherHandler;
	public HtmlSpanCache(String[] texts, boolean truncate) {
		spanCache = new SpannableStringBuilder[texts.length];
		this.truncate = truncate;
		this.texts = texts;
	}
	
	SpannableStringBuilder buildSpannable(String text) {
		SpannableStringBuilder ssx = new SpannableStringBuilder(Html.fromHtml(text));
		// With truncate on, text longer than Settings.postCut is cut; for example, with postCut 30
		// a 120-character post keeps characters 0 to 29.
		if (truncate && Settings.postCut!= 50 && ssx.length() > Settings.postCut) {
			ssx = (SpannableStringBuilder) ssx.subSequence(0, Settings.postCut);
		}
		URLSpan[] us = ssx.getSpans(0, text.length(), URLSpan.class);
		// Each URLSpan is swapped for a LinkSpan over the same range, so taps reach openLink
		// instead of the default link handling.
		for (URLSpan span : us) {
			String urlStr = span.getURL();
			LinkSpan cus = new LinkSpan(this, urlStr);
			int start = ssx.getSpanStart(span);
			int end = ssx.getSpanEnd(span);
			ssx.removeSpan(span);
			ssx.setSpan(cus, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}	
		return ssx;
	}

	// Links without "http" go to the handler set by setReplyHandler, the rest to the other one.
	void openLink(String link) {
		if (!link.contains("http")) {
			replyHandler.onLink(link);
		} else {
			otherHandler.onLink(link);
		}
	}

	public final SpannableStringBuilder getSpannable(int position) {
		if (spanCache[position] == null) {
			spanCache[position] = buildSpannable(texts[position]);
		}
		return spanCache[position];
	}
	
	public final void showText(int position, TextView tv) {
		if (spanCache[position] == null) {
			// Uncached text is built off the UI thread by SpanLoadTask, which fills the cache slot
			// and sets the view when it finishes.
			new SpanLoadTask(this, position, tv).execute(new Void[0]);
		} else {
			tv.setText(spanCache[position]);
		}
	}

	
	public final void setReplyHandler(LinkListener handler) {
		replyHandler = handler;
	}
	
	public final void setOtherHandler(LinkListener handler) {
		otherHandler = handler;
	}
}
