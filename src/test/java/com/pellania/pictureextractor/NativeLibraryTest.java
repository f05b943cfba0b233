package com.pellania.pictureextractor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pellania.audio.JNI;
import com.pellania.video.RawVideoInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The native library on the sample video (160x120, 5 fps, 6 s, time base 1/10240), through JNI. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    JNI jni;
    String path;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpHost();
        jni = new JNI(AppHost.startApp());
        path = FramesHost.sample().getPath();
    }

    @After
    public void tearDown() {
        JNI.stopRequested = false;
        JNI.releaseAudioVideoResources(0, true);
        AppHost.closeApp();
    }

    static void assertSample(RawVideoInfo info) {
        assertEquals(160, info.width);
        assertEquals(120, info.height);
        assertEquals(1, info.frameSize.numerator);
        assertEquals(10240, info.frameSize.denominator);
        assertEquals(5f, info.frameRate, 0);
        assertEquals(6f, info.duration, 0);
    }

    @Test
    public void readsTheVideoInfo() {
        RawVideoInfo fromPath = new RawVideoInfo();
        jni.getRawVideoInfoComplex(fromPath, path, null, 0, 0, 0, 0);
        assertSample(fromPath);
        assertEquals(0, JNI.setAudioVideoSources(new String[] {path}, new int[] {1}));
        RawVideoInfo fromSource = new RawVideoInfo();
        jni.getRawVideoInfoSimple(fromSource, 0);
        assertSample(fromSource);
    }

    /** Frames at the asked width, each with its timestamp; the range ends at the next frame's. */
    @Test
    public void decodesFramesWithTheirTimestamps() {
        JNI.setAudioVideoSources(new String[] {path}, new int[] {1});
        // 16 frames of 80x60 ARGB, and one int after them that must stay untouched.
        ByteBuffer pixels = ByteBuffer.allocateDirect(16 * 80 * 60 * 4 + 4);
        pixels.putInt(16 * 80 * 60 * 4, 0x12345678);
        ByteBuffer timestamps = ByteBuffer.allocateDirect(16 * 8);
        assertEquals(16 * 2048, jni.getVideoFramesJni(pixels, timestamps, 0, 16, 80, 0));
        assertEquals(0x12345678, pixels.getInt(16 * 80 * 60 * 4));
        int[][] frames = new int[16][80 * 60];
        IntBuffer ints = pixels.asIntBuffer();
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            assertEquals(i * 2048, timestamps.getLong(i * 8));
            ints.get(frames[i]);
            for (int pixel : frames[i]) {
                assertEquals(0xFF, pixel >>> 24);
                colours.add(pixel);
            }
        }
        // The test pattern: colour bars, and a gradient moving from frame to frame.
        assertTrue(colours.size() > 100);
        for (int i = 1; i < 16; i++) assertTrue(FramesHost.difference(frames[i - 1], frames[i]) > 1);
        // The next block starts at this one's last frame, as FrameDecoder's prefetch asks: that
        // frame comes again in slot 0, then the 14 left, then the end.
        assertEquals(Long.MAX_VALUE, jni.getVideoFramesJni(pixels, timestamps, 0, 16, 80, 15 * 2048));
        assertEquals(15 * 2048, timestamps.getLong(0));
        assertEquals(29 * 2048, timestamps.getLong(14 * 8));
        assertEquals(Long.MAX_VALUE, timestamps.getLong(15 * 8));
        // After a seek, slot 0 holds the frame shown at the time: the last one not after it.
        JNI.seekVideoFrame(20480 + 1000, 0);
        assertEquals(22528, jni.getVideoFramesJni(pixels, timestamps, 0, 1, 80, 20480 + 1000));
        assertEquals(20480, timestamps.getLong(0));
        assertEquals(20480, JNI.getKeyFramePts(0, 0, 2.1f));
    }

    /** A thumbnail per 4 s slot, at the asked size, and the interval as text; a stop ends it early. */
    @Test
    public void extractsThumbnailsAndStops() {
        File dir = new File(AppHost.app().getCacheDir(), "thumbs");
        dir.mkdirs();
        jni.outputDir = dir.getPath() + "/";
        jni.pixelBuffer = ByteBuffer.allocateDirect(50 * 37 * 4);
        assertEquals("4.0", jni.extractThumbnailsJni(jni.pixelBuffer, path, 50, 37));
        Bitmap thumb = BitmapFactory.decodeFile(jni.outputDir + "thumb_1.jpg");
        assertEquals(50, thumb.getWidth());
        assertEquals(37, thumb.getHeight());
        assertFalse(new File(dir, "thumb_2.jpg").exists());

        new File(dir, "thumb_1.jpg").delete();
        JNI.stopRequested = true;
        assertEquals("4.0", jni.extractThumbnailsJni(jni.pixelBuffer, path, 50, 37));
        assertTrue(new File(dir, "thumb_0.jpg").exists());
        assertFalse(new File(dir, "thumb_1.jpg").exists());
        // A stopped frame decode gives back the time it was asked for, nothing decoded.
        JNI.setAudioVideoSources(new String[] {path}, new int[] {1});
        ByteBuffer timestamps = ByteBuffer.allocateDirect(16 * 8);
        assertEquals(0, jni.getVideoFramesJni(ByteBuffer.allocateDirect(16 * 80 * 60 * 4), timestamps, 0, 16, 80, 0));
    }

    /** handleResult: a stop gives onError and clears the flag; the frame task gives the saved path. */
    @Test
    public void resultsReachTheListener() {
        String[] got = new String[2];
        jni.listener = new JNI.ProgressListener() {
            public void onProgress(int percent) {}
            public void onResult(String result) { got[0] = result; }
            public void onError(String error) { got[1] = error; }
        };
        jni.taskType = 6;
        JNI.stopRequested = true;
        jni.handleResult("4.0");
        assertNull(got[0]);
        assertEquals("4.0", got[1]);
        assertFalse(JNI.stopRequested);
        jni.handleResult("4.0");
        assertEquals("4.0", got[0]);
        jni.taskType = 5;
        jni.framePath = "/pictures/IMG_1.jpg";
        jni.handleResult("");
        assertEquals("/pictures/IMG_1.jpg", got[0]);
    }
}
