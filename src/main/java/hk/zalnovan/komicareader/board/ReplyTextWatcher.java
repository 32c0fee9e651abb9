/*
 * Keeps a counter label showing how many of 50 characters remain, updated after every edit of the
 * watched text; the other two callbacks do nothing.
 */
package hk.zalnovan.komicareader.board;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

final class ReplyTextWatcher implements TextWatcher {

    private TextView counterView;

    ReplyTextWatcher(PushPostFragment fragment, TextView counterView) {
        this.counterView = counterView;
    }

    @Override
    public void afterTextChanged(Editable text) {
        // No lower bound: 53 characters shows -3.
        counterView.setText("還可輸入" + (50 - text.length()) + "字");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
