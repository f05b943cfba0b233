/*
 * Surface view that paints the current bitmap of a FrameView scaled into a destination rectangle
 * and, while that source reports a missing frame, overlays a circular progress ring with a
 * percentage. setSource must run before frames are drawn, since it creates the Paint that onDraw
 * uses for both the bitmap and the overlay.
 */
package com.pellania.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

import app.util.BitmapSaver;

import app.videoframes.FrameView;

import com.pellania.pictureextractor.MainActivity;

import java.util.Locale;

public class VideoFramesPlayerView extends SurfaceView {

    public MainActivity activity;

    public FrameView frameProvider;
    public android.graphics.Rect destRect = null;
    public Paint paint = null;

    public RectF progressBounds = new RectF();
    /**
     * Default until setSource replaces it with 4 dp.
     */
    public float strokeWidth = 16;
    public int trackColor = 0xFF444444;
    public int progressColor = 0xFF00CCFF;
    public int textColor = 0xFF00CCFF;

    public VideoFramesPlayerView(Context context) {
        super(context);
        init(context, null);
    }

    public VideoFramesPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoFramesPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(21)
    public VideoFramesPlayerView(Context context, AttributeSet attrs, int defStyle,
                                  int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) return;

        activity = (MainActivity) context;

        destRect = new Rect();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(frameProvider != null) {
            // The bitmap is read under FrameView's shared lock, so code holding that lock cannot
            // swap it while it is drawn.
            synchronized (FrameView.lock) {
                if(frameProvider.bitmap != null) canvas.drawBitmap(frameProvider.bitmap, null, destRect, paint);
            }

            if(frameProvider.frameMissing){
                int percent = frameProvider.progress;

                int xpos = getWidth() / 2;
                int ypos = getHeight() / 2;
                float radius = (int)BitmapSaver.dpToPx(activity,30);
                // Caps the ring so it fits across the view; e.g. width 100 gives xpos 50, and with
                // an 8 px stroke a 60 px radius shrinks to 42.
                if(!(radius < xpos - strokeWidth))
                    radius = xpos - strokeWidth;
                float textSize = radius * 0.5f;

                progressBounds.set(xpos - radius, ypos - radius, xpos + radius, ypos + radius);

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(textSize);

                paint.setColor(trackColor);
                canvas.drawOval(progressBounds, paint);

                paint.setColor(progressColor);
                // The sweep starts at the 3 o'clock position and grows clockwise; 25 percent gives
                // a 90 degree arc.
                canvas.drawArc(progressBounds, 0, percent / 100f * 360f, false, paint);

                paint.setColor(textColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(BitmapSaver.dpToPx(activity,1));
                // Locale.US keeps ASCII digits; the baseline sits 0.4 of the text size below
                // center so the digits look vertically centered.
                canvas.drawText(String.format(Locale.US, "%d%%", percent), xpos, ypos + textSize*0.4f, paint);
            }
        }
    }

    /**
     * Replaces the rectangle created in init with the caller's, which onDraw uses as is.
     */
    public void setSource(FrameView source, android.graphics.Rect destination) {
        this.frameProvider = source;
        this.destRect = destination;
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        strokeWidth = BitmapSaver.dpToPx(activity,4);
    }

}
