/*
 * Linear layout manager whose vertical scrolling can be switched off through a public flag, and
 * whose layout pass prints and swallows any exception instead of letting it reach the
 * RecyclerView.
 */
package com.pellania.pictureextractor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Clearing this blocks vertical scrolling only; horizontal scrolling keeps the base class
     * behavior.
     */
    public boolean scrollingEnabled = true;

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        // True only when scrollingEnabled is set and getOrientation() equals VERTICAL.
        return scrollingEnabled && getOrientation() == VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An exception from the base pass ends here after its stack trace is printed, so the
        // caller returns normally.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
