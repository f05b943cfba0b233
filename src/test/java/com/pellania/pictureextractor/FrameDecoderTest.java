package com.pellania.pictureextractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.videoframes.FrameDecoder;
import app.videoframes.FrameView;
import app.videoframes.ViewFrameListener;

import com.pellania.audio.JNI;
import com.pellania.video.VideoFramesPlayerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** FrameDecoder's two buffers and ranges with FrameCallback, on the sample (a frame every 2048 units). */
@RunWith(RobolectricTestRunner.class)
public class FrameDecoderTest {

    @After
    public void closeApp() {
        AppHost.closeApp();
    }

    int[][] frames;
    FrameView view;
    FrameDecoder decoder;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpHost();
        frames = FramesHost.referenceFrames();
        MainActivity activity = AppHost.startApp();
        JNI.setAudioVideoSources(new String[] {FramesHost.sample().getPath()}, new int[] {1});
        view = new FrameView(activity);
        view.playerView = new VideoFramesPlayerView(activity);
        view.decoder = decoder = new FrameDecoder(activity, 0, 320);
        decoder.listener = new ViewFrameListener(view);
    }

    int shown() {
        return FramesHost.frameShown(frames, decoder.frameBitmap);
    }

    /** Inside the shown range a seek is at once; outside, it waits for a decode into the back buffer. */
    @Test
    public void seeksShowFramesFromTwoBuffers() throws Exception {
        assertEquals(160, decoder.frameWidth);
        assertEquals(120, decoder.frameHeight);
        assertFalse(view.loadFrameAt(1.0f));
        assertTrue(decoder.decoding && decoder.pendingSeek && view.frameMissing);
        // The callback takes the 16 decoded frames as the range, swaps them in and shows the frame.
        AppHost.waitFor("the frame at 1 s", () -> !view.frameMissing);
        assertEquals(5, shown());
        assertSame(decoder.secondaryBuffer, decoder.currentBuffer);
        assertEquals(5 * 2048, decoder.rangeStart);
        assertEquals(21 * 2048, decoder.rangeEnd);
        assertTrue(decoder.seek(1.4f));
        assertEquals(7, shown());

        // The next frames were decoded meanwhile into the back buffer: a seek there swaps at once.
        AppHost.waitFor("the next frames", () -> !decoder.decoding);
        assertTrue(decoder.seek(5.0f));
        assertEquals(25, shown());
        assertSame(decoder.primaryBuffer, decoder.currentBuffer);

        // Outside both: the seek waits; one made while it waits is dropped, but its time is kept.
        AppHost.waitFor("the decoder", () -> !decoder.decoding);
        assertFalse(decoder.seek(0.4f));
        assertFalse(decoder.seek(2.0f));
        AppHost.waitFor("the latest frame", () -> shown() == 10);
        assertEquals(2 * 2048, decoder.rangeStart);
    }

    /** One frame a decode in single-frame mode; a mode change asked for during a decode comes after it. */
    @Test
    public void singleFrameModeDecodesOneFrameASeek() throws Exception {
        assertFalse(view.loadFrameAt(3.0f));
        decoder.setSingleFrameMode(true);
        assertEquals(16, decoder.bufferCount);
        AppHost.waitFor("the frame at 3 s", () -> !decoder.decoding && !view.frameMissing);
        assertTrue(decoder.singleFrameMode);
        assertEquals(15, shown());
        assertEquals(15 * 2048, decoder.rangeStart);
        assertEquals(16 * 2048, decoder.rangeEnd);
        assertTrue(view.loadFrameAt(3.1f));
        assertFalse(view.loadFrameAt(3.3f));
        AppHost.waitFor("the frame at 3.3 s", () -> !view.frameMissing);
        assertEquals(16, shown());
    }
}
