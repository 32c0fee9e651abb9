package hk.zalnovan.komicareader.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a tapped link in whatever activity handles ACTION_VIEW for it.
 */
final class LinkOpener implements LinkListener {
	private Context context;
	private ContentAdapter adapter;
	
	LinkOpener(ContentAdapter adapter, Context context) {
		this.adapter = adapter;
		this.context = context;
	}
	
	@Override
	public final void onLink(String uri) {
		try {
			// The flag is set before launching, so the row click from the same tap is skipped even
			// if no app can open the link.
			adapter.ignoreClick = true;
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
		}
	}
}
