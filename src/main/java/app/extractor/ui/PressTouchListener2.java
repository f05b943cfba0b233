/*
 * Gives grid cells press feedback through MainActivity. A finger down animates the cell's image as
 * pressed, and lifting it animates the image back. Other touch actions are ignored. Returning
 * false leaves the event unconsumed, so the cell's click and long-click listeners still run.
 */
package app.extractor.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class PressTouchListener2 implements View.OnTouchListener {

    public final PicturesFragment.PictureAdapter adapter;

    public PressTouchListener2(PicturesFragment.PictureAdapter adapter) {
        this.adapter = adapter;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                PicturesFragment.ViewHolder viewHolder = (PicturesFragment.ViewHolder) view.getTag();
                adapter.activity.animatePress(viewHolder.image);
                break;
            case MotionEvent.ACTION_UP:
                viewHolder = (PicturesFragment.ViewHolder) view.getTag();
                adapter.activity.animateUnpress(viewHolder.image);
                break;
        }
        return false;
    }
}
