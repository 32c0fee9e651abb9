/*
 * Handles the reply from a push-post send: result codes 2 and 962 show the sent message and empty
 * both inputs, codes 4 and 966 show the failure message, and any code hides the sending dialog.
 */
package hk.zalnovan.komicareader.board;

import android.widget.Toast;

import hk.zalnovan.komicareader.R;

final class PushPostCallback implements ResultCallback {
    private PushPostFragment fragment;

    PushPostCallback(PushPostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(int what, Object res) {
        switch (what) {
        case 2:
        case 962: {
            Toast.makeText(fragment.getActivity(),
                    R.string.inf_postsent, Toast.LENGTH_LONG).show();
            fragment.contentInput.setText(R.string.txt_empty);
            fragment.nameInput.setText(R.string.txt_empty);
            break;
        }
        case 4:
        case 966: {
            Toast.makeText(fragment.getActivity(),
                    R.string.inf_sendpostfail, Toast.LENGTH_LONG)
                    .show();
            break;
        }
        }

        // Reached for every code, including ones not listed above.
        fragment.sendingDialog.dismiss();
    }
}
