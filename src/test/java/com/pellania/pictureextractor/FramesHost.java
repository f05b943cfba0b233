package com.pellania.pictureextractor;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import app.extractor.ui.VideoFramesFragment;

import com.pellania.audio.JNI;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/** The frames screen's part of the host: the sample opened on it, and its frames as references. */
final class FramesHost {

    static final int W = 160, H = 120, FRAMES = 30;

    private FramesHost() {}

    /** The home list with the sample video in it; the row is not tapped yet. */
    static MainActivity startWithSample() throws Exception {
        AppHost.setUpHost();
        AppHost.addVideo(sample(), "Sample", "Camera", AppHost.SAMPLE_DURATION_MS, 1700000000L, true);
        MainActivity activity = AppHost.startApp();
        RecyclerView list = activity.findViewById(R.id.my_list_view);
        AppHost.waitFor("the list", () -> list.getChildCount() > 0);
        return activity;
    }

    static void tapSample(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.my_list_view);
        list.getChildAt(0).findViewById(R.id.row_play_video).performClick();
        AppHost.idle();
    }

    /** Taps the sample, waits for its thumbnails and prepares the VideoView as a phone would. */
    static MainActivity openSample() throws Exception {
        MainActivity activity = startWithSample();
        tapSample(activity);
        AppHost.idleFor(600);
        AppHost.waitFor("the thumbnails", () -> activity.loader != null
                && activity.findViewById(R.id.progress_circle_cont).getVisibility() != View.VISIBLE);
        AppHost.idleFor(500);
        VideoView videoView = activity.findViewById(R.id.video_view);
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        return activity;
    }

    /** Holds the app's AsyncTasks from now on, so a screen can be seen while its work waits. */
    static final class HeldTasks implements Executor {
        final List<Runnable> tasks = new ArrayList<>();

        HeldTasks() {
            ShadowPausedAsyncTask.overrideExecutor(this);
        }

        @Override
        public void execute(Runnable task) {
            tasks.add(task);
        }

        /** Runs the held tasks one after another on a worker thread, and lets the next ones run. */
        void release() throws InterruptedException {
            ShadowPausedAsyncTask.overrideExecutor(null);
            for (Runnable task : tasks) {
                Thread thread = new Thread(task);
                thread.start();
                thread.join();
            }
            tasks.clear();
        }
    }

    static VideoFramesFragment screen(MainActivity activity) {
        return (VideoFramesFragment) activity.currentFragment;
    }

    /** Every frame of the sample at 160x120, decoded by the native library from the start. */
    static int[][] referenceFrames() throws Exception {
        ByteBuffer pixels = ByteBuffer.allocateDirect(FRAMES * W * H * 4);
        ByteBuffer timestamps = ByteBuffer.allocateDirect(FRAMES * 8);
        JNI.setAudioVideoSources(new String[] {sample().getPath()}, new int[] {1});
        // No listener: the JNI's activity is only needed for progress and saved frames.
        new JNI(null).getVideoFramesJni(pixels, timestamps, 0, FRAMES, W, 0);
        JNI.releaseAudioVideoResources(0, true);
        int[][] frames = new int[FRAMES][W * H];
        IntBuffer ints = pixels.asIntBuffer();
        for (int[] frame : frames) ints.get(frame);
        return frames;
    }

    /** The sample video in the phone's Movies folder. */
    static File sample() throws Exception {
        return AppHost.copySample("sample.mp4");
    }

    /** Mean difference of brightness, 0 to 255 (JPEG keeps brightness better than colour). */
    static double difference(int[] a, int[] b) {
        long sum = 0;
        for (int i = 0; i < a.length; i++) sum += Math.abs(luma(a[i]) - luma(b[i]));
        return sum / 1000.0 / a.length;
    }

    static int luma(int c) {
        return 299 * (c >> 16 & 0xFF) + 587 * (c >> 8 & 0xFF) + 114 * (c & 0xFF);
    }

    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** The sample frame the bitmap shows: the nearest reference, -1 when none is near. */
    static int frameShown(int[][] reference, Bitmap bitmap) {
        int[] shown = pixels(bitmap);
        int best = -1;
        double bestDiff = 6;
        for (int i = 0; i < reference.length; i++) {
            double diff = difference(reference[i], shown);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }
}
