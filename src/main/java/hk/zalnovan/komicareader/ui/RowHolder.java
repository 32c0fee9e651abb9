/*
 * Holder for the views of one list row, so an adapter can reuse them without calling findViewById
 * again.
 */
package hk.zalnovan.komicareader.ui;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of one contentlistview row, looked up once and kept in the row's tag.
 */
final class RowHolder {
	TextView title, content, date, quickPushPost, email;
	ImageView image, overflow;
	RelativeLayout contentLayout;
	Button showHideButton;
}
