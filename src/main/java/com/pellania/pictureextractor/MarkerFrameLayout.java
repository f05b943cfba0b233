/*
 * Draws a yellow vertical marker line at the horizontal center of a frame layout while showMarker
 * is true, on top of what the base class draws. The paint is built once in init, which the
 * constructors taking attributes call; in edit mode init returns before any setup.
 */
package com.pellania.pictureextractor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MarkerFrameLayout extends FrameLayout {

    public Paint paint;

    /**
     * Read only during drawing, so after changing it the view must be invalidated for the marker
     * to appear or vanish.
     */
    public boolean showMarker = false;

    public void init(Context context, AttributeSet attrs, int defStyle) {
        if (isInEditMode()) return;

        MainActivity activity = (MainActivity) context;

        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.marker_width));
        // A FrameLayout skips onDraw unless told otherwise, or unless it has a background.
        setWillNotDraw(false);
    }

    public MarkerFrameLayout(Context context) {
        super(context);
    }

    public MarkerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, 0);
    }

    public MarkerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @TargetApi(21)
    public MarkerFrameLayout(Context context, AttributeSet attrs, int defStyle,
                       int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(showMarker) {
            int w = getWidth();
            // The line runs from the top edge down to y = 1000 pixels, whatever the view's height.
            int h = 1000;
            canvas.drawLine(w/2, 0, w/2, h, paint);
        }
    }

}
