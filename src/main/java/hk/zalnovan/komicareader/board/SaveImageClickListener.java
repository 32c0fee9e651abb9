/*
 * On a tap of the save button, either warns that storage is not ready or announces the save and
 * starts a SaveImageTask for the fragment's current image.
 */
package hk.zalnovan.komicareader.board;

import android.view.View;
import android.widget.Toast;

import hk.zalnovan.komicareader.Settings;

final class SaveImageClickListener implements View.OnClickListener {

    private SwipeImageFragment fragment;

    SaveImageClickListener(SwipeImageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Settings.ready gates every save; when false no task is started.
        if (!Settings.ready) {
            Toast.makeText(
                    fragment.getActivity(),
                    "你的手機上必須裝有記憶卡才能轉存圖片!",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(fragment.getActivity(),
                    "轉存圖片中，請稍候...",
                    Toast.LENGTH_SHORT).show();
            new SaveImageTask(fragment)
                    .execute();
        }
    }
}
