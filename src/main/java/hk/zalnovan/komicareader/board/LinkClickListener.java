/*
 * Reveals the hidden push-post form when its link is tapped: the form layout becomes visible, the
 * link is removed from the layout, and the form grows vertically from its centre over one second.
 */
package hk.zalnovan.komicareader.board;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class LinkClickListener implements View.OnClickListener {

    private RelativeLayout layout;
    private TextView addLink;

    LinkClickListener(PushPostFragment fragment, RelativeLayout layout,
            TextView addLink) {
        this.layout = layout;
        this.addLink = addLink;
    }

    @Override
    public void onClick(View v) {
        // Controls the animation
        AnimationSet set = new AnimationSet(true);
        layout.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the link no longer takes up space once the form is shown.
        addLink.setVisibility(View.GONE);

        // Scale in vertically from the center
        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        anim.setDuration(1000);
        set.addAnimation(anim);
        layout.startAnimation(set);
    }
}
