package app.media;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import b.a.a.c_2;

import com.pellania.pictureextractor.MainActivity;

public class SlideDrawerToggle extends c_2 {

    public final MainActivity activity;

    public SlideDrawerToggle(MainActivity activity, Activity a, DrawerLayout d, Toolbar t, int open, int close) {
        super(a, d, t, open, close);
        this.activity = activity;
    }

    @Override
    public void a(View contentView, float slideOffset) {
        // While d_3 is set, the offset is clamped to 0..1, so 1.2 becomes 1. Otherwise 0 is passed
        // whatever the slide.
        if(d_3) {
            a(Math.min(1f, Math.max(0, slideOffset)));
        } else {
            a(0f);
        }

        // This runs on every slide step, not only once when the drawer opens.
        activity.stopVideoFragment();

        contentView.bringToFront();
        contentView.requestLayout();
        contentView.invalidate();
    }
}
