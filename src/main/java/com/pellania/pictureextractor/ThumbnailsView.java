/*
 * Horizontal thumbnail strip that turns the position of its first visible child into a timeline
 * offset, using the thumbnail list of the MainActivity it lives in. Each scroll change runs
 * updateOffset, which recomputes scrollOffset, direction, velocity in dp per second and, while
 * followScroll is set, targetOffset. onDraw forwards velocity and direction to the owning
 * fragment, going idle commits targetOffset to it, and scrollToOffset maps an offset back to an
 * adapter position and pixel inset.
 */
package com.pellania.pictureextractor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.extractor.ui.ThumbnailsListener;
import app.extractor.ui.ThumbnailsCallbackB;
import app.extractor.ui.VideoFramesFragment;
import app.media.ThumbnailItem;
import app.media.ThumbnailScrollTask;

public class ThumbnailsView extends RecyclerView {

    public MainActivity activity = null;
    public ThumbnailsView.ThumbnailsViewScrollListener scrollListener;
    public ThumbnailsView.ThumbnailsViewListener thumbnailsListener;

    public boolean followScroll = false;
    public float targetOffset = 0;

    public float scrollOffset;

    public static float speedFactor = 5;
    /**
     * scaleOffset and the followScroll branch of updateOffset both use these factors, so with the
     * defaults one offset unit equals 50 / 5 = 10 pixels.
     */
    public static float pixelsPerUnit = 50;

    public int firstVisiblePosition = 0;

    public boolean scrollingForward = true, lastScrollingForward = true;
    public float lastOffset = 0, referenceOffset = 0;
    public float velocity;
    public long lastTimestamp = 0;

    public Runnable settleRunnable = new ThumbnailScrollTask(this);
    public boolean settled = false;

    public int settledOffset = 0;

    public ThumbnailsView(Context context) {
        super(context);
        init(context, null);
    }

    public ThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ThumbnailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public static boolean isSettled(ThumbnailsView view) {
        return view.settled;
    }

    public static int getSettledOffset(ThumbnailsView view) {
        return view.settledOffset;
    }

    public static boolean setSettled(ThumbnailsView view, boolean settled) {
        view.settled = settled;
        return settled;
    }

    public static int setSettledOffset(ThumbnailsView view, int settledOffset) {
        view.settledOffset = settledOffset;
        return settledOffset;
    }

    public void resetScrollTracking() {
        lastTimestamp = System.currentTimeMillis();
        lastOffset = scrollOffset;
        referenceOffset = scrollOffset;
        velocity = 0;
    }

    /**
     * Requires a LinearLayoutManager and a non-empty thumbnail list; returns without changes when
     * there is no child or no visible position (-1).
     */
    public void updateOffset() {
        View v = getChildAt(0);
        if(v == null)
            return;

        int offset = v.getLeft();
        firstVisiblePosition = ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();

        if(firstVisiblePosition == -1)
            return;

        // Pixel offset of the strip's start: child left edge minus the scaled item position, e.g.
        // left -30 on an item at position 4 gives -30 - 40 = -70 with the default factors.
        scrollOffset = offset - scaleOffset(activity.thumbnails.get(firstVisiblePosition).position);

        // Only movements larger than about 2px count as a direction change
        boolean scrolling = false;
        // Integer truncation makes this 1 at density 2 and 0 at density 3 or more, where any
        // nonzero change sets a direction.
        int scrollBound = (int)(2 / activity.getResources().getDisplayMetrics().density);
        float diff = scrollOffset - lastOffset;
        if(diff < -scrollBound) {
            scrollingForward = true;
            scrolling = true;
            lastOffset = scrollOffset;
        }
        else if(diff > scrollBound) {
            scrollingForward = false;
            scrolling = true;
            lastOffset = scrollOffset;
        }

        if(scrolling){
            // Velocity in dp per second since the last reference point
            diff = (referenceOffset - scrollOffset) / activity.getResources().getDisplayMetrics().density;
            long now = System.currentTimeMillis();
            long dt = now - lastTimestamp;
            float fdt = dt / 1000f;
            if(fdt == 0f) fdt = 0.00001f;
            velocity = diff / fdt;

            lastTimestamp = now;
            referenceOffset = scrollOffset;
        }

        if(followScroll) {
            // Inverse of scaleOffset on the negated offset: scrollOffset -70 becomes 70 / 50 * 5 =
            // 7.
            targetOffset = -scrollOffset / pixelsPerUnit * speedFactor;
        }

    }

    @Override
    public void onScrollStateChanged(int state) {
        // Dragging clears settled and posts settleRunnable after 100 ms; settling and idle
        // set it again.
        switch (state) {
            case SCROLL_STATE_DRAGGING:
                settled = false;
                settledOffset = (int) scrollOffset;
                postDelayed(settleRunnable, 100);
                break;
            case SCROLL_STATE_SETTLING:
                settled = true;
                break;
            case SCROLL_STATE_IDLE:
                settled = true;

                if (scrollListener != null) {
                    // The scroll listener must be a ThumbnailsCallbackB or this cast throws.
                    ThumbnailsCallbackB l = (ThumbnailsCallbackB) scrollListener;
                    // Runs only once video information is loaded: stops follow mode, pauses unless
                    // the fragment keeps playing, clears the scroll bookkeeping, commits
                    // targetOffset as thumbnail position and advance start, then restarts velocity
                    // tracking from the resting offset.
                    if(VideoFramesFragment.getModel(l.owner).videoInfo != null) {
                        VideoFramesFragment.setPlaying(l.owner, false);
                        VideoFramesFragment.getThumbnailsView(l.owner).followScroll = false;

                        if (!VideoFramesFragment.keepsPlayingAfterScroll(l.owner))
                            VideoFramesFragment.pausePlayback(l.owner);
                        VideoFramesFragment.setSnapshotPending(l.owner, false);
                        VideoFramesFragment.setScrolling(l.owner, false);
                        VideoFramesFragment.setScrollCount(l.owner, 0);
                        VideoFramesFragment.setThumbnailsPosition(l.owner, VideoFramesFragment.getThumbnailsView(l.owner).targetOffset);
                        VideoFramesFragment.setAdvanceStart(l.owner, VideoFramesFragment.getThumbnailsView(l.owner).targetOffset);
                        VideoFramesFragment.getThumbnailsView(l.owner).resetScrollTracking();
                    }
                }
                break;
        }
    }

    public static float scaleOffset(float offset) {
        return offset / speedFactor * pixelsPerUnit;
    }

    @Override public void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);

        if (isInEditMode()) return;

        // updateOffset indexes the thumbnail list, so it runs only when the list has entries.
        if(activity.thumbnails.size() > 0) {
            updateOffset();
        }
    }

    /**
     * Sets targetOffset, picks the last thumbnail whose position minus the first item's scale is
     * at most offset, and scrolls so the offset lands at the start edge. With positions 0, 5, 10,
     * scale 1 and offset 7, item 1 wins (7 >= 4, 7 < 9), arrowPos = scaleOffset(2) = 20, and item
     * 1 is placed 20 px before the edge. Needs a non-empty list.
     */
    public void scrollToOffset(float offset){
        targetOffset = offset;

        int num = 0;
        float scrollOffset = activity.thumbnails.get(0).scale;

        int size = activity.thumbnails.size();

        for(int i = firstVisiblePosition; i < size; i++) {
            if(offset >= activity.thumbnails.get(i).position - scrollOffset) {
                num = i;
            }
            else break;
        }
        // num stays 0 when the item at firstVisiblePosition already lies past offset, so the
        // search restarts from item 0 to find an earlier match.
        if(num == 0) {
            for(int i = 0; i < size; i++) {
                if(offset >= activity.thumbnails.get(i).position - scrollOffset) {
                    num = i;
                }
                else break;
            }
        }

        ThumbnailItem obj = activity.thumbnails.get(num);
        float arrowPos = scaleOffset(offset - obj.position);

        // The cast binds before the negation, so the fraction is truncated toward zero first.
        int pos = (int)arrowPos * -1;

        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        layoutManager.scrollToPositionWithOffset(num , pos);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // activity is null in edit mode and the listener may be unset, so nothing is forwarded
        // then; velocity goes out every frame, direction only when it differs from the last value
        // sent.
        if(activity != null && thumbnailsListener != null) {
            VideoFramesFragment.setVelocity(((ThumbnailsListener)thumbnailsListener).owner, velocity);
            if(scrollingForward != lastScrollingForward) {
                lastScrollingForward = scrollingForward;
                VideoFramesFragment.setScrollingForward(((ThumbnailsListener) thumbnailsListener).owner, scrollingForward);
            }
        }
    }

    public void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) return;

        activity = (MainActivity) context;
    }

    public void setThumbnailsViewListener(ThumbnailsView.ThumbnailsViewListener thumbnailsListener){
        this.thumbnailsListener = thumbnailsListener;
    }

    public void setThumbnailsViewScrollListener(ThumbnailsView.ThumbnailsViewScrollListener scrollListener){
        this.scrollListener = scrollListener;
    }

    public interface ThumbnailsViewListener {}
    public interface ThumbnailsViewScrollListener {}
}
