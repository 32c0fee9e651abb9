/*
 * Shows one image, passed by URL through the fragment arguments, inside a PageView added to the
 * layout at view creation, with a save button wired to SaveImageClickListener. release() marks the
 * fragment destroyed and frees the PageView, after which getImageView returns null, as it also
 * does when no URL was given.
 */
package hk.zalnovan.komicareader.board;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import hk.zalnovan.komicareader.R;
import hk.zalnovan.komicareader.ui.PageView;

/**
 * Fragment for displaying a single image in the swipe board
 */
public final class SwipeImageFragment extends Fragment {
    /**
     * Used to show information that the fragment is destroyed
     */
    private boolean isDestroyed = false;

    public static Fragment newInstance(String url) {
        Fragment f = new SwipeImageFragment();

        Bundle args = new Bundle();
        args.putString("imgUrl", url);
        f.setArguments(args);
        return f;
    }

    // Wipe the image
    public final void release() {
        isDestroyed = true;

        // Also release the image view
        if (pageView != null) {
            pageView.release();
            pageView = null;
        }
    }

    private PageView pageView;

    public final PageView getImageView() {
        return pageView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's parameters are not applied against the
        // container.
        return inflater.inflate(R.layout.swipe_image, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String url = getArguments().getString("imgUrl");

        // Without a URL neither the PageView nor the save button's listener is set up.
        if (url != null) {
            LinearLayout lay = (LinearLayout) view
                    .findViewById(R.id.imagearea);
            pageView = new PageView(getActivity(), url);

            ImageButton savebtn = (ImageButton) view
                    .findViewById(R.id.savebtn);
            savebtn.setOnClickListener(new SaveImageClickListener(
                    this));

            lay.addView(pageView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the destroyed flag
        outState.putBoolean("isDestroyed", isDestroyed);
    }
}
