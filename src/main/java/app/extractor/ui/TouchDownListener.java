/*
 * Turns finger movement on the thumbnails strip into seeks: a press also sets the seek request,
 * each press or move seeks to the finger's x position, and a lift or cancel clears the touched
 * flag.
 */
package app.extractor.ui;

import android.view.MotionEvent;
import android.view.View;

public class TouchDownListener implements View.OnTouchListener {
    public final VideoFramesFragment owner;

    public TouchDownListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                VideoFramesFragment.setSeekRequested(owner, true);
                // The x coordinate is cast to int, dropping the fraction; for example 120.7
                // becomes 120.
                VideoFramesFragment.seekFromThumbnails(owner, (int) event.getX());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                VideoFramesFragment.seekFromThumbnails(owner, (int) event.getX());
                break;
            }
            // A cancel, as when a parent takes the gesture, ends it as a lift does.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                VideoFramesFragment.setThumbnailsTouched(owner, false);
                break;
            }
            default:
                break;
        }
        // Returning false leaves the event for other handlers.
        return false;
    }
}
