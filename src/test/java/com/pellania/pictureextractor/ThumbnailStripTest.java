/*
 * Checks the thumbnail strip's conversion between scroll position and video time. With the sample
 * open, the strip holds a blank, two thumbnails and a blank. For each chosen time, the test
 * scrolls the strip to that time, checks that the matching point of the right thumbnail sits under
 * the centre, then reads the time back through updateOffset.
 */
package com.pellania.pictureextractor;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.ThumbnailItem;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The strip's offset math: the time under the centre marker. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailStripTest {

    @After
    public void closeApp() {
        AppHost.closeApp();
    }

    /** loadThumbnails lays the thumbnails out 10 px a second between two half-strip blanks; scrollToOffset and updateOffset agree on the time at the marker. */
    @Test
    public void theTimeUnderTheMarkerFollowsTheStrip() throws Exception {
        MainActivity activity = FramesHost.openSample();
        ThumbnailsView strip = FramesHost.screen(activity).thumbnailsView;
        List<ThumbnailItem> items = activity.thumbnails;
        int half = strip.getWidth() / 2;
        assertEquals(half, items.get(0).width);
        assertEquals(40, items.get(1).width);
        assertEquals(20, items.get(2).width);
        assertEquals(half, items.get(3).width);
        // Positions are in seconds: the second thumbnail starts 4 s after the first, which matches
        // the first thumbnail's 40 px at 10 px a second.
        assertEquals(items.get(1).position + 4, items.get(2).position, 0);

        for (float time : new float[] {0f, 1.3f, 4f, 5.9f, 6f}) {
            strip.scrollToOffset(time);
            AppHost.idleFor(50);
            // Times before 4 s fall on item 1 and later ones on item 2. For 5.9 s that means item
            // 2, at 1.9 s into it; 6 s is the end of item 2.
            int item = time < 4 ? 1 : 2;
            View thumb = strip.getLayoutManager().findViewByPosition(item);
            // The thumbnail's left edge plus the scaled time into it must land on the strip's
            // centre, within 1 px.
            assertEquals(half, thumb.getLeft() + ThumbnailsView.scaleOffset(time - (item - 1) * 4), 1);
            strip.followScroll = true;
            // Clearing targetOffset to -1 makes sure the value checked next was written by
            // updateOffset rather than left over from scrollToOffset.
            strip.targetOffset = -1;
            strip.updateOffset();
            assertEquals(time, strip.targetOffset, 0.1f);
        }
    }
}
