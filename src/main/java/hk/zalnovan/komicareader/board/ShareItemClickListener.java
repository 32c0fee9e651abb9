/*
 * Runs the share menu of a ViewMoreFragment: position 1 shares the image file, position 0 shares
 * the image URL as text, and any other position shares the push post with its HTML markup removed.
 * Each choice opens a chooser. Any exception along the way, such as a missing push post, ends in a
 * toast and a printed stack trace.
 */
package hk.zalnovan.komicareader.board;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import hk.zalnovan.komicareader.Downloaders.CacheManager;
import hk.zalnovan.komicareader.update.DataDirs;

import java.io.File;

final class ShareItemClickListener implements
		AdapterView.OnItemClickListener {

	private ViewMoreFragment owner;
	
	ShareItemClickListener(ViewMoreFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapter,
			View view, int position, long id) {
		try {
			Intent shareintent = new Intent(Intent.ACTION_SEND);
			if (position == 1) {
				shareintent.setType("image/*");
				// The first image share moves the cached file into DataDirs.cacheDir as "file"
				// plus the URL's extension, so ".../a.jpg" gives "file.jpg". owner.targetFile
				// keeps the original cache path. Later shares reuse owner.tempFile without moving
				// anything.
				if (owner.tempFile == null) {
					String imgUrl = owner.viewMoreActions.getImageUrl();
					File imgFile = new File(CacheManager.getCachedPath(imgUrl));
					owner.tempFile = new File(DataDirs.cacheDir, "file"
							+ imgUrl.substring(imgUrl.lastIndexOf('.')));
					owner.targetFile = new File(imgFile.getAbsolutePath());
					imgFile.renameTo(owner.tempFile);
				}
				shareintent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(owner.tempFile));
			} else {
				shareintent.setType("text/plain");
				if (position == 0) {
					shareintent.putExtra(Intent.EXTRA_TEXT,
							owner.viewMoreActions.getImageUrl());
				} else {
					// Fails when there is no push post text, which ends in the toast below
					owner.pushPost.length();
					shareintent
							.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
									owner.pushPost).toString());
				}
			}
			owner.startActivity(Intent.createChooser(shareintent, "選擇分享工具"));
		} catch (Exception e) {
			// Uses owner.context rather than getActivity() for the toast.
			Toast.makeText(owner.context, "沒相應的東西可供分享!", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
	}
}
