/*
 * Plays the activity's press animation on touch down and its unpress animation on lift.
 */
package app.extractor.ui;

import android.view.MotionEvent;
import android.view.View;

public class PressTouchListenerB implements View.OnTouchListener {
    public final VideoListFragment fragment;

    public PressTouchListenerB(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int actionMask = motionEvent.getActionMasked();
        if(actionMask == MotionEvent.ACTION_DOWN) {
            VideoListFragment.activityOf(fragment).animatePress(view);
        } else if(actionMask == MotionEvent.ACTION_UP) {
            VideoListFragment.activityOf(fragment).animateUnpress(view);
        }
        // Returning false leaves the event unconsumed, so the view's own handling still runs; a
        // cancel triggers no unpress.
        return false;
    }
}
