/*
 * Plays the model's press animation on touch down and its unpress animation on lift.
 */
package app.extractor.ui;

import android.view.MotionEvent;
import android.view.View;

public class PressTouchListener implements View.OnTouchListener {
    public final VideoFramesFragment owner;

    public PressTouchListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int actionMask = motionEvent.getActionMasked();
        if(actionMask == MotionEvent.ACTION_DOWN) {
            VideoFramesFragment.getModel(owner).animatePress(view);
        } else if(actionMask == MotionEvent.ACTION_UP) {
            VideoFramesFragment.getModel(owner).animateUnpress(view);
        }
        // Returning false leaves the event unconsumed, so the view's own handling still runs; a
        // cancel triggers no unpress.
        return false;
    }
}
