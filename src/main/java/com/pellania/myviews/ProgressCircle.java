/*
 * Draws a circular progress indicator: a full track ring, an arc over it for the percentage, and
 * the rounded percent text in the middle. Colors and stroke width come from XML attributes when
 * the view is inflated. setProgress stores the value and requests a redraw, and onDraw recomputes
 * all geometry from the current width each time.
 */
package com.pellania.myviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.pellania.pictureextractor.R;

import java.util.Locale;

public class ProgressCircle extends View {

    public float progress = 0;
    public float strokeWidth = 16;
    public int trackColor = 0xff444444;
    public int progressColor = 0xff00ccff;
    public int textColor = 0xff00ccff;
    public RectF arcRect = new RectF();
    public Paint paint = new Paint();

    public ProgressCircle(Context context) {
        super(context);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }


    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }

    public final void applyAttributes(Context ctx, AttributeSet attrs) {
        // Only the given attribute set and the theme are read, with no default style, and the
        // TypedArray is recycled in finally even if a read throws.
        TypedArray a = ctx.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ProgressCircle,
                0, 0
        );
        try {
            // The stroke default here is 8 px, while views built without attributes keep 16.
            progressColor = a.getInteger(R.styleable.ProgressCircle_circleProgressColor, 0xff00ccff);
            trackColor = a.getInteger(R.styleable.ProgressCircle_circleTrackColor, 0xff444444);
            textColor = a.getInteger(R.styleable.ProgressCircle_circleTextColor, 0xff00ccff);
            strokeWidth = a.getDimensionPixelSize(R.styleable.ProgressCircle_circleStrokeWidth, 8);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int xCenter = getWidth() / 2;
        int yCenter = getHeight() / 2;
        // The ring is sized from the width alone and inset by the stroke: 200 px wide with stroke
        // 16 gives center 100, radius 84, a box from 16 to 184 and text size 50.
        float radius = xCenter - strokeWidth;
        float textSize = xCenter * 0.5f;
        arcRect.set(xCenter - radius, yCenter - radius, xCenter + radius, yCenter + radius);

        // The shared Paint is reset on every draw because the text step below leaves it in FILL
        // style with a thin stroke.
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);

        //draw the circle
        paint.setColor(trackColor);
        canvas.drawOval(arcRect, paint);

        //draw the arc
        float angle = 360 * (progress / 100);
        paint.setColor(progressColor);
        // Percent maps to degrees, so 25 gives 90; the sweep starts at 0 degrees, the right-hand
        // point, and runs clockwise over the track.
        canvas.drawArc(arcRect, 0, angle, false, paint);

        //draw the number
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.5f);
        // Rounded to a whole percent, so 42.6 shows "43%"; Locale.US keeps the same digits in
        // every locale.
        String progressString = String.format(Locale.US, "%.0f%%", progress);
        // Moving the baseline down by 0.4 of the text size roughly centers the digits vertically.
        canvas.drawText(progressString, xCenter, yCenter + textSize * 0.4f, paint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // invalidate only schedules onDraw, so several calls before the next frame lead to a
        // single redraw.
        this.invalidate();
    }
}
