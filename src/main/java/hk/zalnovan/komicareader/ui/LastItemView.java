/*
 * Inflates a footer with three buttons and forwards each tap to a ButtonListener as the button's
 * view id. The two public constructors differ only in the labels they set: next page on the right,
 * or back on the left and bookmark on the right.
 */
package hk.zalnovan.komicareader.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import hk.zalnovan.komicareader.R;

public final class LastItemView implements View.OnClickListener {
	private ButtonListener listener;
	private View view;
	private Button leftButton, middleButton, rightButton;
	/**
	 * Shared setup: inflates the layout and routes all three buttons to onClick; the public
	 * constructors then set the listener and labels.
	 */
	private LastItemView(Context context) {
		view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.lastitem, null);
		leftButton = (Button) view.findViewById(R.id.btn_left);
		leftButton.setOnClickListener(this);
		middleButton = (Button) view.findViewById(R.id.btn_middle);
		middleButton.setOnClickListener(this);
		rightButton = (Button) view.findViewById(R.id.btn_right);
		rightButton.setOnClickListener(this);

	}
	public LastItemView(Context context, ButtonListener listener) {
		this(context);
		this.listener = listener;
		rightButton.setText(R.string.btn_nextpage);
	}
	/**
	 * The byte argument is not read; it only selects this overload and its back/bookmark labels.
	 */
	public LastItemView(Context context, ButtonListener listener, byte b) {
		this(context);
		this.listener = listener;
		leftButton.setText(R.string.itf_back);
		rightButton.setText(R.string.inf_bookmark);
	}
	public final View getView() {
		return view;
	}
	public final void setVisible(boolean b) {
		if (b)
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.GONE);
	}
	@Override
	public final void onClick(View v) {
		// The listener tells the buttons apart by view id (btn_left, btn_middle, btn_right).
		listener.onButton(v.getId());
	}
}
