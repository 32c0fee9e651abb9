/*
 * Applies each pinch step's factor to the owner PageView's scale, keeps it within 0.1 to 5.0, and
 * recomputes the pan limits.
 */
package hk.zalnovan.komicareader.ui;

import android.view.ScaleGestureDetector;

final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private PageView view;
	ScaleListener(PageView view) {
		this.view = view;
	}
	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
			view.scale *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			view.scale = Math.max(0.1f, Math.min(view.scale, 5.0f));
			view.clampOffsets();
		return true;
	}
}
