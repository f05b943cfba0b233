/*
 * Drives MainActivity's frames screen on the sample video. The tests cover thumbnail extraction
 * and its cancel, browsing by slider, strip and advance button, VideoView play and pause, a
 * playback error, and the snapshot with its preview. Each test reaches the screen through
 * FramesHost (startWithSample, tapSample or openSample). Where the state before a background task
 * runs must be seen, the test holds AsyncTasks with HeldTasks and later releases them. What the
 * player view draws is matched against reference frames decoded by the native library. The sample
 * has a frame every 1/5 s, so frame n sits at n*200 ms.
 */
package com.pellania.pictureextractor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import app.dialog.CapturePreviewFragment;
import app.extractor.ui.MyAlertDialog;
import app.extractor.ui.VideoFramesFragment;
import app.extractor.ui.VideoListFragment;
import app.util.BitmapSaver;

import com.pellania.audio.JNI;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 9 on the frames screen, driven through MainActivity on the sample video. */
@RunWith(RobolectricTestRunner.class)
public class FramesScreenTest {

    /**
     * Destroys the activity after each test, so that a result posted late lays out nothing while
     * the next test sets up its host.
     */
    @After
    public void closeApp() {
        AppHost.closeApp();
    }

    /** Job 6: thumbnails are extracted under the progress circle, then the strip and the player show. */
    @Test
    public void loadingAVideoShowsItsStripAndPlayer() throws Exception {
        MainActivity activity = FramesHost.startWithSample();
        // Made after the list has loaded but before the tap, so only the work the tap starts is
        // held.
        FramesHost.HeldTasks extraction = new FramesHost.HeldTasks();
        FramesHost.tapSample(activity);
        // No TextureView surface comes here, so after 500 ms the native path extracts.
        AppHost.idleFor(600);
        assertTrue(activity.currentFragment instanceof VideoFramesFragment);
        assertEquals("Sample", activity.getTitle().toString());
        // While the extraction is held, the progress circle and its cancel button show, and
        // neither player does.
        assertTrue(shown(activity, R.id.progress_circle_cont) && shown(activity, R.id.cancel_loading));
        assertFalse(shown(activity, R.id.video_view) || shown(activity, R.id.frames_player));
        assertFalse(activity.findViewById(R.id.player_play).isEnabled());
        // Exactly one task, the thumbnail extraction, is waiting.
        assertEquals(1, extraction.tasks.size());

        // release runs the held task on a worker thread and joins it, and from then on AsyncTasks
        // run normally again.
        extraction.release();
        AppHost.waitFor("the strip", () -> !shown(activity, R.id.progress_circle_cont));
        // The total time is minutes:seconds with unpadded seconds, so 6 s reads "0:6". The slider
        // counts milliseconds, so its maximum is the duration, 6000.
        assertEquals("0:6", text(activity, R.id.player_total_time));
        assertEquals(6000, ((SeekBar) activity.findViewById(R.id.player_slider)).getMax());
        assertTrue(activity.findViewById(R.id.player_play).isEnabled());
        assertTrue(shown(activity, R.id.video_view));
        View player = activity.findViewById(R.id.frames_player);
        // The player keeps a 4:3 frame within 3 px. For example, a width of 160 and a height of
        // 120 give 4*120 = 3*160 = 480.
        assertEquals(4 * player.getLayoutParams().height, 3 * player.getLayoutParams().width, 3);
        // A blank, the 4 s and 2 s thumbnails, a blank; time 0 under the centre marker.
        ThumbnailsView strip = activity.findViewById(R.id.thumbnails);
        assertEquals(4, strip.getAdapter().getItemCount());
        // Only the bounds are decoded: each of the two thumbnail files must be 50 px wide.
        for (int i = 0; i < 2; i++) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(activity.getThumbnailsDir() + "thumb_" + i + ".jpg", bounds);
            assertEquals(50, bounds.outWidth);
        }
        // Position 1 is the first real thumbnail. Its left edge at the strip's centre puts time 0
        // under the marker.
        View first = strip.getLayoutManager().findViewByPosition(1);
        assertEquals(strip.getWidth() / 2, first.getLeft());
        ImageView image = first.findViewById(R.id.thumb_image);
        // The thumbnail image is set after loading, so the test waits for a bitmap rather than
        // checking once.
        AppHost.waitFor("the thumbnail", () -> image.getDrawable() instanceof BitmapDrawable);
    }

    /** Job 6: cancel stops the extraction and goes back to the list. */
    @Test
    public void cancelStopsLoadingAndGoesBack() throws Exception {
        MainActivity activity = FramesHost.startWithSample();
        FramesHost.HeldTasks extraction = new FramesHost.HeldTasks();
        FramesHost.tapSample(activity);
        AppHost.idleFor(600);
        // Cancel is tapped while the extraction task is still held, so the task only runs after
        // the cancel.
        activity.findViewById(R.id.cancel_loading).performClick();
        extraction.release();
        AppHost.waitFor("the list", () -> activity.currentFragment instanceof VideoListFragment);
        assertNull(activity.loader);
        assertNull(activity.videoInfo);
        // The extraction wrote the first thumbnail and stopped before the second.
        assertTrue(new File(activity.getThumbnailsDir(), "thumb_0.jpg").exists());
        assertFalse(new File(activity.getThumbnailsDir(), "thumb_1.jpg").exists());
    }

    /** Job 7: the slider, the strip and the advance button show the frame at their time. */
    @Test
    public void browsingShowsTheFrameAtTheTime() throws Exception {
        // Every frame is decoded natively first. Later checks pick the nearest of these 30 frames,
        // or -1 when none is close.
        int[][] frames = FramesHost.referenceFrames();
        MainActivity activity = FramesHost.openSample();
        VideoFramesFragment screen = FramesHost.screen(activity);
        ThumbnailsView strip = screen.thumbnailsView;
        SeekBar slider = screen.progressSlider;
        // Robolectric's MediaMetadataRetriever gives no frame, so the first move ends the VideoView
        // player (FrameView's rule for a null frame) and frames come from the native FrameDecoder.
        drag(screen, 3500);
        // videoPlayable turns false once the VideoView player has ended.
        AppHost.waitFor("the VideoView player to end", () -> !activity.videoPlayable);
        assertTrue(shown(activity, R.id.frames_player));
        assertFalse(shown(activity, R.id.video_view));

        drag(screen, 1000);
        // 1000 ms at 200 ms a frame is frame 5.
        AppHost.waitFor("the frame at 1 s", () -> drawnFrame(frames, screen) == 5);
        assertEquals(1000, slider.getProgress());
        // At 10 px a second, 1 s moves the first thumbnail 10 px left of the centre.
        assertEquals(strip.getWidth() / 2 - 10, strip.getLayoutManager().findViewByPosition(1).getLeft());

        // Dragged left, the strip shows the frame at the time under its centre marker (10 px a second).
        long t = SystemClock.uptimeMillis();
        // The drag starts at the strip's centre and moves 5 px left every 20 ms for 10 steps, 50
        // px in all. Drawing after each move lets the strip hand the move on.
        float x = strip.getWidth() / 2f, y = strip.getHeight() / 2f;
        touch(strip, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(strip, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 5, y);
            drawStrip(strip);
        }
        // Held still before lifting, so the strip does not fling on.
        touch(strip, t + 600, MotionEvent.ACTION_MOVE, x - 50, y);
        // Lifted at the same spot it was held at, 100 ms after the last move.
        touch(strip, t + 700, MotionEvent.ACTION_UP, x - 50, y);
        drawStrip(strip);
        // targetOffset is the time in seconds under the centre marker.
        float time = strip.targetOffset;
        assertTrue(time > 3);
        // The time is read back from the first thumbnail's left edge: its distance to the centre,
        // at 10 px a second.
        assertEquals((x - strip.getLayoutManager().findViewByPosition(1).getLeft()) / 10, time, 0.1f);
        AppHost.waitFor("the frame under the marker", () -> drawnFrame(frames, screen) == frameAt(time));
        // The current-time label rounds to whole seconds, while the slider truncates time*1000 to
        // whole milliseconds.
        assertEquals("0:" + Math.round(time), text(activity, R.id.player_curr_time));
        assertEquals((int) (time * 1000), slider.getProgress());

        // Advance moves one frame, 1/5 s.
        activity.findViewById(R.id.advance_frame).performClick();
        // One tap moves on exactly one frame.
        AppHost.waitFor("the next frame", () -> drawnFrame(frames, screen) == frameAt(time) + 1);
        // That is 0.2 s added to the strip's time.
        assertEquals(time + 0.2f, strip.targetOffset, 1e-4);
        assertEquals("0:" + Math.round(time + 0.2f), text(activity, R.id.player_curr_time));
        assertEquals((int) (strip.targetOffset * 1000), slider.getProgress());
    }

    /** Job 8: play starts the VideoView at the current time; a slider drag or the next tap pauses it. */
    @Test
    public void playStartsAtTheCurrentTimeAndPauses() throws Exception {
        int[][] frames = FramesHost.referenceFrames();
        String path = FramesHost.sample().getPath();
        MainActivity activity = FramesHost.openSample();
        VideoFramesFragment screen = FramesHost.screen(activity);
        // Robolectric's MediaMetadataRetriever is given the frame a phone's would decode at 2.4 s, so
        // the slider move keeps the VideoView player.
        ShadowMediaMetadataRetriever.addFrame(path, 2400000L,
                Bitmap.createBitmap(FramesHost.W, FramesHost.H, Bitmap.Config.ARGB_8888));
        // A frame is given at 2.4 s (2400000 µs), so this move does not end the VideoView player.
        // The test then waits for the loader to finish.
        drag(screen, 2400);
        AppHost.waitFor("the frame", () -> !activity.loader.loading);

        // Play starts the VideoView on the sample's path at the slider's 2400 ms.
        activity.findViewById(R.id.player_play).performClick();
        ShadowVideoView video = shadowOf(screen.videoView);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(path, video.getVideoPath());
        assertEquals(2400, screen.videoView.getCurrentPosition());
        assertTrue(shown(activity, R.id.video_view));
        assertFalse(shown(activity, R.id.frames_player));
        // After 400 ms of playing, the advance and snapshot buttons are hidden.
        AppHost.idleFor(400);
        assertFalse(shown(activity, R.id.advance_frame) || shown(activity, R.id.fab_take_snapshot));

        // Dragged while playing, the slider pauses the VideoView and the frames player shows its time.
        ShadowMediaMetadataRetriever.addFrame(path, 2000000L,
                Bitmap.createBitmap(frames[10], FramesHost.W, FramesHost.H, Bitmap.Config.ARGB_8888));
        // The retriever now has frame 10 at 2.0 s, so the drawn player can be recognised once
        // paused there.
        drag(screen, 2000);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertTrue(shown(activity, R.id.frames_player));
        assertFalse(shown(activity, R.id.video_view));
        AppHost.waitFor("the frame at 2 s", () -> drawnFrame(frames, screen) == 10);
        // The VideoView player is still usable, because the retriever gave a frame.
        assertTrue(activity.videoPlayable);
        // Play resumes from the paused time, 2000 ms.
        activity.findViewById(R.id.player_play).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(2000, screen.videoView.getCurrentPosition());
        assertTrue(shown(activity, R.id.video_view));

        // A second tap pauses, and 400 ms later the advance and snapshot buttons show again.
        activity.findViewById(R.id.player_play).performClick();
        AppHost.idleFor(400);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertTrue(shown(activity, R.id.advance_frame) && shown(activity, R.id.fab_take_snapshot));
    }

    /** Job 7 on the VideoView player: a slider move made while a frame loads is shown after that load. */
    @Test
    public void aMoveDuringAFrameLoadIsShownOnceItEnds() throws Exception {
        int[][] frames = FramesHost.referenceFrames();
        String path = FramesHost.sample().getPath();
        MainActivity activity = FramesHost.openSample();
        VideoFramesFragment screen = FramesHost.screen(activity);
        // Frames 10 and 12 are given at their times in microseconds: 10*200000 = 2.0 s and
        // 12*200000 = 2.4 s.
        for (int frame : new int[] {10, 12})
            ShadowMediaMetadataRetriever.addFrame(path, frame * 200000L,
                    Bitmap.createBitmap(frames[frame], FramesHost.W, FramesHost.H, Bitmap.Config.ARGB_8888));
        // Holds the frame load the next move starts, so a second move lands while it is still
        // loading.
        FramesHost.HeldTasks load = new FramesHost.HeldTasks();
        drag(screen, 2400);
        assertTrue(activity.loader.loading);
        drag(screen, 2000);
        // The held 2.4 s load runs only now. The later 2.0 s move must win, giving frame 10 and
        // not frame 12.
        load.release();
        AppHost.waitFor("the frame at 2 s", () -> !activity.loader.loading && drawnFrame(frames, screen) == 10);
    }

    /** Job 8: an error while playing ends the VideoView player with the "sorry" alert. */
    @Test
    public void playbackErrorEndsThePlayerWithTheSorryAlert() throws Exception {
        MainActivity activity = FramesHost.openSample();
        VideoFramesFragment screen = FramesHost.screen(activity);
        activity.findViewById(R.id.player_play).performClick();
        // The error listener is called directly, as the player would call it, with an unknown
        // media error.
        shadowOf(screen.videoView).getOnErrorListener().onError(screen.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AppHost.idle();
        assertSorry(activity);
        // The VideoView is suspended, and the frames player takes its place.
        assertEquals(ShadowVideoView.SUSPEND, shadowOf(screen.videoView).getCurrentVideoState());
        assertTrue(shown(activity, R.id.frames_player));
        assertFalse(shown(activity, R.id.video_view));

        // OK closes the alert and removes its fragment.
        activity.alertDialog.dialogView.findViewById(R.id.alert_ok).performClick();
        AppHost.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("alert"));
        // Play now answers with the same alert.
        activity.findViewById(R.id.player_play).performClick();
        AppHost.idle();
        assertSorry(activity);
    }

    /** Job 9: the snapshot saves the frame at the current time at full size; the preview opens, shares and deletes it. */
    @Test
    public void snapshotSavesTheFrameAsAPicture() throws Exception {
        int[][] frames = FramesHost.referenceFrames();
        MainActivity activity = FramesHost.openSample();
        VideoFramesFragment screen = FramesHost.screen(activity);
        drag(screen, 3500); // ends the VideoView player, as in browsingShowsTheFrameAtTheTime
        AppHost.waitFor("the VideoView player to end", () -> !activity.videoPlayable);
        // With the VideoView player ended, frames come from the native decoder. 2400 ms is frame
        // 12.
        drag(screen, 2400);
        AppHost.waitFor("the frame at 2.4 s", () -> drawnFrame(frames, screen) == 12);

        activity.findViewById(R.id.fab_take_snapshot).performClick();
        AppHost.waitFor("the preview", () -> activity.getSupportFragmentManager().findFragmentByTag("ExtractedImage") != null);
        AppHost.idle();
        CapturePreviewFragment preview = (CapturePreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("ExtractedImage");
        File picture = new File(preview.path);
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        // The snapshot keeps the frame's full 160x120 size, not the player's drawn size.
        assertEquals(FramesHost.W, saved.getWidth());
        assertEquals(FramesHost.H, saved.getHeight());
        assertEquals(12, FramesHost.frameShown(frames, saved));
        // The saved picture gets a row carrying the PictureExtractor description.
        Uri uri = BitmapSaver.getMediaUri(activity, picture.getPath(), true);
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("PictureExtractor", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION)));
        }

        View dialog = preview.getView();
        dialog.findViewById(R.id.but_open_image).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
        assertEquals("image/*", open.getType());
        // Share wraps an ACTION_SEND_MULTIPLE in a chooser, and the saved picture's Uri is its
        // first stream.
        dialog.findViewById(R.id.but_share_image).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(uri, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        // Delete removes both the file and its row, and the dialog swaps the image for the deleted
        // notice.
        dialog.findViewById(R.id.but_delete_image).performClick();
        assertFalse(picture.exists());
        assertNull(BitmapSaver.getMediaUri(activity, picture.getPath(), true));
        assertTrue(dialog.findViewById(R.id.text_image_deleted).isShown());
        assertFalse(dialog.findViewById(R.id.image_preview).isShown());
        // OK closes the preview and removes its fragment.
        dialog.findViewById(R.id.but_ok).performClick();
        AppHost.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ExtractedImage"));
    }

    /** Job 9: a capture that ends in a stop shows no preview and leaves no "extracting" notice. */
    @Test
    public void aStoppedSnapshotClearsTheExtractingNotice() throws Exception {
        MainActivity activity = FramesHost.openSample();
        drag(FramesHost.screen(activity), 3500);
        // The test waits until the frames player is in use and the decoder is idle, so the
        // snapshot's task is the only one held.
        AppHost.waitFor("the frames player", () -> !activity.videoPlayable && !activity.loader.decoder.decoding);
        FramesHost.HeldTasks capture = new FramesHost.HeldTasks();
        activity.findViewById(R.id.fab_take_snapshot).performClick();
        assertEquals(1, capture.tasks.size());
        // The stop flag is set before the held capture runs, so the capture meets a stop.
        JNI.stopRequested = true;
        capture.release();
        // Gives what the stopped capture posts 1000 ms of looper time to run before the notice is
        // checked.
        AppHost.idleFor(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_extracting).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ExtractedImage"));
    }

    /**
     * Finds the alert fragment by its tag "alert" and checks its title and body text.
     */
    static void assertSorry(MainActivity activity) {
        View alert = ((MyAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("alert")).dialogView;
        assertTrue(alert.isShown());
        assertEquals("Sorry", ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
        assertEquals("The video can't be played.", ((TextView) alert.findViewById(R.id.alert_body)).getText().toString());
    }

    /**
     * The sample has 10240 time units a second (5 frames of 2048 units each). The time is
     * truncated to whole units, then divided. For example, 2.4 s gives 24576 units, which is frame
     * 12.
     */
    static int frameAt(float seconds) {
        return (int) ((long) (10240 * seconds) / 2048);
    }

    /** The sample frame the player view draws. */
    static int drawnFrame(int[][] frames, VideoFramesFragment screen) {
        // Draws the player view at its own size and scales it down with filtering to the reference
        // size before matching. The result is -1 when no reference has a mean brightness
        // difference under 6.
        View player = screen.framesPlayer;
        Bitmap drawn = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
        player.draw(new Canvas(drawn));
        return FramesHost.frameShown(frames, Bitmap.createScaledBitmap(drawn, FramesHost.W, FramesHost.H, true));
    }

    /**
     * A drag is imitated by calling the screen's listener around setProgress, as a user's drag
     * would. Idling then runs what the listener posts.
     */
    static void drag(VideoFramesFragment screen, int millis) {
        SeekBar slider = screen.progressSlider;
        screen.seekBarListener.onStartTrackingTouch(slider);
        slider.setProgress(millis);
        screen.seekBarListener.onStopTrackingTouch(slider);
        AppHost.idle();
    }

    static void touch(View view, long time, int action, float x, float y) {
        // The event's down time equals its own time, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** Robolectric never draws by itself; the strip hands its moves on when drawn. */
    static void drawStrip(ThumbnailsView strip) {
        // Drawn into a throwaway bitmap. The 20 ms of looper time then runs what the draw posted.
        strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));
        AppHost.idleFor(20);
    }

    static boolean shown(MainActivity activity, int id) {
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window.
        return activity.findViewById(id).isShown();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
