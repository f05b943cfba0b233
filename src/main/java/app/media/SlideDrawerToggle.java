/*
 * Drawer toggle that, on every slide step, stops the activity's video fragment. It then raises the
 * sliding view above its siblings and requests layout and a redraw so the new drawing order shows.
 */
package app.media;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;

import com.pellania.pictureextractor.MainActivity;

public class SlideDrawerToggle extends ActionBarDrawerToggle {

    public final MainActivity activity;

    public SlideDrawerToggle(MainActivity activity, Activity a, DrawerLayout d, Toolbar t, int open, int close) {
        super(a, d, t, open, close);
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(View contentView, float slideOffset) {
        // The toggle's own handling moves the drawer indicator with the slide.
        super.onDrawerSlide(contentView, slideOffset);

        // This runs on each slide callback, so stopVideoFragment may be called many times during
        // one drag.
        activity.stopVideoFragment();

        contentView.bringToFront();
        contentView.requestLayout();
        contentView.invalidate();
    }
}
