/*
 * Lets the user browse one video frame by frame and save single frames as pictures. On API 16 and
 * later, a MediaExtractor and a VideoDecoder held on MainActivity render into a TextureView.
 * Background AsyncTasks move that decoder onto an OffscreenSurface, either to write a row of
 * evenly spaced thumbnails or to read back one frame, then return it to the TextureView. When that
 * route cannot start, a native JNI run writes the thumbnails instead, and once thumbnails exist
 * loadVideo builds a FrameView loader that draws into a VideoFramesPlayerView while a VideoView
 * plays the file. The strip, the seek bar and the play button all steer one position in seconds,
 * thumbnailsView.targetOffset, and the public flags and static accessors are the state through
 * which the helper listeners and runnables act on this fragment.
 */
package app.extractor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.dialog.CapturePreviewFragment;
import app.extractor.gl.OffscreenSurface;
import app.media.ThumbnailAdapter;
import app.media.VideoDecoder;
import app.media.VideoItem;
import app.videoframes.ViewFrameListener;
import app.videoframes.FrameDecoder;
import app.videoframes.FrameView;
import app.util.BitmapSaver;

import com.pellania.audio.JNI;
import com.pellania.myviews.ProgressCircle;
import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.MarkerFrameLayout;
import com.pellania.pictureextractor.R;
import com.pellania.pictureextractor.ThumbnailsView;
import com.pellania.video.RawVideoInfo;
import com.pellania.video.VideoFramesPlayerView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Locale;

public class VideoFramesFragment extends BaseFragment {
    /**
     * Set in onActivityCreated; it holds the extractor, decoder, loader, videoInfo and the
     * extracting, videoPlayable and cancelled flags that choose the route every method below
     * takes.
     */
    public MainActivity activity;
    /** root view of the fragment */
    public View rootView;
    /** circle shown while extracting thumbnails */
    public ProgressCircle progressCircle;
    /**
     * Shows frames drawn by the FrameView loader; setVisibleView(0) brings it forward.
     */
    public VideoFramesPlayerView framesPlayer;
    /** row of contiguous video thumbnails */
    public ThumbnailsView thumbnailsView;
    /** row of contiguous video thumbnails adapter */
    public ThumbnailAdapter thumbnailsAdapter;
    public TextView totalTimeText;
    public TextView currentTimeText;
    public ImageButton playButton;
    public SeekBar progressSlider;
    /**
     * Whole seconds last written to currentTimeText, so updateTimeLabel can skip values that would
     * not change the text.
     */
    public int lastDisplayedSeconds;

    /**
     * Handed to JNI.setAudioVideoSources by loadVideo: one source, the video itself, paired with
     * track index 1.
     */
    public String[] audioSources = null;
    public int[] audioTrackIndices = null;
    /**
     * Direct buffer the native thumbnail run writes into; showSingleFrame allocates it,
     * finishExtraction and releaseResources clear it.
     */
    public ByteBuffer frameBuffer = null;

    /**
     * Set when captureFrame cannot load a frame; while it is true captureFrame returns at once.
     */
    public boolean snapshotPending = false;

    /** true while a frame decode is in progress */
    public boolean frameSeekBusy = false;

    public boolean userScrubbing = false;
    public boolean thumbnailsTouched = false;
    public boolean keepPlayingAfterScroll = false;
    /**
     * Set by the snapshot and play buttons; the next advanceFrame consumes it to switch views and
     * seed advanceStartSeconds.
     */
    public boolean autoAdvance = true;
    /**
     * Holds the result of seekToFirstFrame from ThumbnailsTask: -1 on failure, 1 when the first
     * queued sample already gave output, more when further samples had to be fed. seekDecoder
     * feeds extra samples only when this is above 1.
     */
    public int scrollDirection = -1;
    /**
     * Strip offset in seconds that updateFrameDisplay last handed to a SeekToTimeTask.
     */
    public float thumbnailsPosition = 0.0F;
    /** While <code>true</code> the thumbnails scroll position won't be updated */
    public boolean thumbnailsFixed = false;
    /**
     * When false, SeekToTimeTask seeks to the sync sample before the target and stops there
     * instead of decoding forward to the exact time.
     */
    public boolean sliderActive = true;

    /**
     * Holds at most one TextureView, at index 0; stays null below API 16, where the decoder route
     * is not used.
     */
    public LinearLayout textureViewContainer = null;

    /**
     * Path that deleteTempFile removes, set through setTempFile.
     */
    public String tempFilePath = null;
    public VideoView videoView = null;
    /**
     * Released and cleared by finishPlayer, so it must be set before that runs.
     */
    public MediaPlayer mediaPlayer = null;
    /** navigate the video using thumbs */
    public boolean scrolling = false;
    /**
     * Lower bound for the next advanceFrame step, so repeated presses keep moving forward even
     * when the strip's offset lags behind.
     */
    public float advanceStartSeconds = 0.0F;
    /**
     * Tells the next SeekToTimeTask to begin with a seek to the previous sync sample; the task
     * clears it.
     */
    public boolean advancing = false;
    /** last decoded scroll time stamp, in seconds */
    public float lastScrollSeconds = 0.0F;
    /**
     * Marks that one backward move past the tolerance was shown; onScrollPosition clears it on the
     * next event.
     */
    public boolean scrollBackPending = false;
    public boolean playing = false;
    /**
     * Filesystem path of the video after URL decoding in loadVideoInfo; every extractor, VideoView
     * and JNI call uses it.
     */
    public String videoUri = null;
    /**
     * Counts strip events faster than 32; on the seventh such event a continuous loader switches
     * to single frame mode.
     */
    public int scrollCount = 0;
    /**
     * VideoView position in milliseconds, taken from the strip while scrolling and from the player
     * on pause.
     */
    public int videoSeekMillis = 0;
    /**
     * seekFromThumbnails sets this and targetSeconds to the same whole second; they are read
     * through getCurrentTime and getSeekTime.
     */
    public int currentSeconds = 0;
    public int targetSeconds = 0;

    public boolean seekRequested = false;
    public boolean snapshotRequested = false;

    public boolean controlsEnabled = true;
    /**
     * Starts true and is reset to false by loadVideoInfo before it attaches the TextureView
     * listener.
     */
    public boolean textureClaimed = true;

    /**
     * Once set, the next captureFrame on the texture route uses FrameCaptureTask rather than
     * copying the TextureView image, and clears it.
     */
    public boolean firstFrameShown = false;

    /**
     * Posted 250 ms after each seekFromThumbnails call.
     */
    public Runnable frameUpdater = new SeekSyncRunnable(this);
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener(this);

    /** finish the surface preparation and the previews collection */
    public final void prepareThenLoad() {
        firstFrameShown = true;
        resizeViews();
        // Posted, so ApplyPlaybackPositionRunnable runs on a later pass of the main thread, after
        // this call and the size changes of resizeViews.
        framesPlayer.post(new ApplyPlaybackPositionRunnable(this));
    }

    /**
     * Same steps as prepareThenLoad, for callers that hold only the fragment.
     */
    public static void prepareAndLoad(VideoFramesFragment fragment) {
        fragment.firstFrameShown = true;
        fragment.resizeViews();
        fragment.framesPlayer.post(new ApplyPlaybackPositionRunnable(fragment));
    }

    /**
     * Decodes from the start of the video until a frame at or after the first sample time is delivered.
     *
     * @return <code>1</code> or more on success, <code>-1</code> on failure
     */
    public int seekToFirstFrame() {
        try {
            final VideoDecoder extractor = activity.extractor;
            // Flushing drops buffers from any earlier run, so the first output seen here comes
            // from the rewound stream.
            extractor.flush();
            MediaExtractor mediaExtractor = activity.mediaExtractor;
            mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // Time of the sync sample the seek landed on; outputs earlier than this are dropped
            // below.
            long originTimestamp = mediaExtractor.getSampleTime();

            boolean read = false;
            // Up to 1024 tries to queue that first sample; between failed tries one pending
            // output, if any, is released without rendering to make room.
            for (int t = 0; !read && t < 1024; t++) {
                read = extractor.queueInput(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags());
                if (!read) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    extractor.peekOutput(info);
                    if (info.size > 0) {
                        extractor.releaseOutput(false);
                    }
                }
            }

            if (!read)
                return -1;

            int t1;
            // Polls for output up to 512 times. A frame before the origin is dropped, recorded in
            // startTime and restarts the count, so this phase ends only after 512 empty polls in a
            // row.
            for (t1 = 0; t1 < 512; t1++) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                extractor.peekOutput(info);
                if (info.size > 0) {
                    if (info.presentationTimeUs >= originTimestamp) {
                        extractor.releaseOutput(false);
                        activity.startTime = info.presentationTimeUs;
                        return 1;
                    }
                    extractor.releaseOutput(false);
                    activity.startTime = info.presentationTimeUs;
                    t1 = 0;
                }
            }
            // Still no usable frame: keep polling and, whenever freeInputIndices has an entry,
            // advance and queue the next sample. queuedCount starts at 1 for the first sample and
            // is what the method returns on success.
            if (t1 == 512) {
                int t2 = 0;
                int queuedCount = 1;
                for (; t2 < 512; t2++) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    extractor.peekOutput(info);
                    if (info.size > 0) {
                        if (info.presentationTimeUs >= originTimestamp) {
                            extractor.releaseOutput(false);
                            activity.startTime = info.presentationTimeUs;
                            return queuedCount;
                        }
                        extractor.releaseOutput(false);
                        activity.startTime = info.presentationTimeUs;
                        t2 = 0;
                    } else if (!extractor.freeInputIndices.isEmpty()) {
                        // no output yet, feed the next sample
                        mediaExtractor.advance();
                        // getSampleTime returns -1 once no samples remain, so any value up to 1
                        // ends the search with an end of stream buffer.
                        if (mediaExtractor.getSampleTime() <= 1L) {
                            extractor.queueInput(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags() | MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            return -1;
                        }
                        if (extractor.queueInput(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags())) {
                            queuedCount++;
                        }
                    }
                }
                if (t2 == 512) {
                    return -1;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /** steps the position forward by one frame */
    final void advanceFrame() {
        // The first press after a snapshot or play shows the view for the active route and starts
        // stepping from the strip's current offset.
        if (autoAdvance) {
            autoAdvance = false;
            if (activity.extracting) {
                setVisibleView(2);
            } else if (activity.videoPlayable) {
                setVisibleView(0);
            }
            advanceStartSeconds = thumbnailsView.targetOffset;
            advancing = true;
        }

        activity.loader.decoder.setSingleFrameMode(false);

        sliderActive = true;
        float frameSeconds = activity.videoInfo.frameRate;
        // videoInfo.frameRate outside (0, 120] is replaced by 30, and its reciprocal is the step in
        // seconds: 25 gives 0.04 s, 30 about 0.0333 s.
        if (frameSeconds > 120 || frameSeconds <= 0) {
            frameSeconds = 30;
        }
        frameSeconds = 1.0F / frameSeconds;

        float seconds = thumbnailsView.targetOffset + frameSeconds;

        // If the strip lagged behind the last step, the step is taken from advanceStartSeconds
        // instead. Example at 25 fps: last step 10.04 s and strip at 9.90 s give 10.08 s.
        if (seconds < advanceStartSeconds) seconds = advanceStartSeconds + frameSeconds;

        advanceStartSeconds = seconds;

        updateTimeLabel(seconds);
        setSliderProgress(seconds);

        thumbnailsView.scrollToOffset(seconds);

        // advancing, set above, makes a SeekToTimeTask started from here seek first and then
        // decode forward.
        updateFrameDisplay();
    }

    /**
     * Decodes the frame at timeUs at the video's full size with FrameCaptureTask;
     * ThumbnailSaveCallback receives the Bitmap. Does nothing below API 16. The params order must
     * match the casts in doInBackground.
     */
    public final void seekToFrameAsync(long timeUs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        FrameCaptureTask task = new FrameCaptureTask(this);
        Object[] params = new Object[4];
        params[0] = activity.videoInfo.width;
        params[1] = activity.videoInfo.height;
        params[2] = timeUs;

        params[3] = new ThumbnailSaveCallback(this, timeUs);

        task.execute(params);
    }

    public final void seekToFrame(long timeUs, boolean takeFragment) {
        JNI jni = new JNI(activity);
        // Four bytes per cell of a width by height grid; 1920 and 1080 give 8,294,400
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(activity.videoInfo.width * activity.videoInfo.height * 4);
        jni.startVideoFrame(buffer, timeUs, 0, takeFragment, new JniExtractListener(this, jni));
    }

    /**
     * Multiplying and dividing by max cancel out, so for a nonzero max this is progress in
     * milliseconds over 1000: 12500 gives 12.5.
     */
    public static float getSliderSeconds(VideoFramesFragment fragment) {
        int progress = fragment.progressSlider.getProgress();
        float max = fragment.progressSlider.getMax();
        return progress / (1.0F * max) * max / 1000.0F;
    }

    /**
     * Slider progress is in milliseconds, truncated: 12.3456 s gives 12345. setProgress is called
     * only when that value differs.
     */
    public final void setSliderProgress(float seconds) {
        int progress = (int) (seconds * 1000.0F);
        if (progressSlider.getProgress() != progress) {
            progressSlider.setProgress(progress);
        }
    }

    /**
     * Returns the container's TextureView, or creates one that fills the container and adds it
     * when the container is empty. Returns null below API 16.
     */
    public final TextureView getTextureView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return null;
        TextureView view = null;
        if (textureViewContainer.getChildCount() > 0)
            view = (TextureView) textureViewContainer.getChildAt(0);
        if (view != null)
            return view;
        textureViewContainer.removeAllViews();
        // adding for the first time
        TextureView textureView = new TextureView(activity);
        textureView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textureViewContainer.addView(textureView);
        return textureView;
    }

    /**
     * Creates the shared MediaExtractor on path and selects the first track for which
     * VideoDecoder.create builds a decoder on surface. Returns true at once if an extractor
     * exists, and also when no track gives a decoder, which leaves activity.extractor null. On an
     * exception the extractor is released and nulled, so a later call tries again, and false is
     * returned.
     */
    public final boolean openExtractor(String path, Surface surface) {
        if (activity.mediaExtractor != null)
            return true;

        activity.mediaExtractor = new MediaExtractor();
        Uri source = Uri.fromFile(new File(path));

        try {
            activity.mediaExtractor.setDataSource(activity, source, null);

            final int videoAudioCount = activity.mediaExtractor.getTrackCount();
            // Every track is unselected first, so only the chosen one delivers samples.
            for (int t = 0; t < videoAudioCount; t++) {
                activity.mediaExtractor.unselectTrack(t);
            }

            for (int t = 0; t < videoAudioCount; t++) {
                final MediaFormat currentFormat = activity.mediaExtractor.getTrackFormat(t);
                activity.extractor = VideoDecoder.create(currentFormat, surface);
                if (activity.extractor != null) {
                    activity.mediaExtractor.selectTrack(t);
                    activity.mediaFormat = currentFormat;
                    return true;
                }
            }
            return true;
        } catch (Exception ex) {
            if (activity.mediaExtractor != null) {
                activity.mediaExtractor.release();
                activity.mediaExtractor = null;
            }
            ex.printStackTrace();
            return false;
        }
    }

    public synchronized boolean attachSurface(Surface surface) {
        // Switching surfaces releases the current decoder and builds a new one from
        // activity.mediaFormat, unless openExtractor has just built it; the extractor position is
        // left alone. This, seekDecoder and decodeNextFrame hold the fragment's lock, so the
        // decoder is never swapped while a task decodes on it.
        VideoDecoder extractor = activity.extractor;
        if (extractor != null) {
            extractor.release();
            activity.extractor = null;
        }

        // read the source again
        try {
            if (activity.mediaExtractor == null) {
                // When openExtractor opens the file it also builds the decoder on the new surface,
                // so the next line then finds it set.
                openExtractor(videoUri, surface);
            }

            if (activity.extractor == null) activity.extractor = VideoDecoder.create(activity.mediaFormat, surface);

            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public synchronized boolean seekDecoder(Long ms, boolean useSyncFrame, boolean trackToNext) {
        // Flushes, then seeks to a sync sample (CLOSEST_SYNC when trackToNext, otherwise the one
        // before ms). With useSyncFrame false the target becomes that sync sample's time, so the
        // first decoded frame satisfies it. With true the decoder works forward to the requested
        // time. Returns true once a frame at or past the target is released; false at end of
        // stream, after 512 polls without output, or on an exception. ms is in microseconds.
        try {
            VideoDecoder extractor = activity.extractor;

            // Flushing first discards outputs from before the seek, so the loops below see only
            // frames from the new position.
            extractor.flush();
            MediaExtractor mediaExtractor = activity.mediaExtractor;

            if (trackToNext)
                mediaExtractor.seekTo(ms, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            else mediaExtractor.seekTo(ms, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // Example: with sync samples at 8 s and 10 s, a request for 9.5 s with trackToNext
            // false seeks to 8 s, and the first frame at 8 s ends the search.
            if (!useSyncFrame)
                ms = mediaExtractor.getSampleTime();

            // A stream already at its end returns false without queueing.
            int flags = mediaExtractor.getSampleFlags();
            if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                boolean read = false;
                // Same start as seekToFirstFrame, except that outputs drained here are rendered
                // and recorded in startTime.
                for (int t = 0; !read && t < 1024; t++) {
                    read = extractor.queueInput(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags());
                    if (!read) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        extractor.peekOutput(info);

                        if (info.size > 0) {
                            extractor.releaseOutput(true);

                            activity.startTime = info.presentationTimeUs;
                        }
                    }
                }

                if (!read) {
                    return false;
                }

                boolean seeking = true;
                int t1;
                // render frames until one reaches the requested time
                for (t1 = 0; seeking && t1 < 512; t1++) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    extractor.peekOutput(info);

                    // When decoding to an exact time, each poll waits up to 512 more times for
                    // output, so one empty poll does not use up the loop.
                    if (useSyncFrame) {
                        for (int ni = 0; info.size <= 0 && ni < 512; ni++) {
                            extractor.peekOutput(info);
                        }
                    }
                    if (info.size > 0) {
                        if (info.presentationTimeUs < ms) {
                            extractor.releaseOutput(true);
                            activity.startTime = info.presentationTimeUs;

                            // Each early frame is matched by one more queued sample, keeping the
                            // decoder fed as it works toward ms.
                            if (useSyncFrame) {
                                mediaExtractor.advance();
                                extractor.queueInput(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags());
                            }
                            // Any early output restarts the 512 poll count, so a long stretch of
                            // frames before the target does not end the search.
                            t1 = 0;
                        } else {
                            extractor.releaseOutput(true);
                            activity.startTime = info.presentationTimeUs;
                            seeking = false;
                        }
                    } else if (scrollDirection > 1) {
                        mediaExtractor.advance();

                        if (mediaExtractor.getSampleTime() <= 1L) {
                            // eof
                            extractor.queueInput(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags() | MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            return false;
                        }
                        extractor.queueInput(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags());
                    }
                }
                if (!seeking) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Seeks the decoder, which must already render into the surface of frames as ThumbnailsTask
     * arranges with attachSurface, waits for the frame, draws it and writes it to path. Returns
     * false when the seek or the draw fails; an IOException from saveToFile is printed and the
     * result is still true.
     */
    public boolean saveFrameAt(OffscreenSurface frames, long timestamp, boolean useSyncFrame, boolean trackToNext, String path) {
        if (!seekDecoder(Long.valueOf(timestamp), useSyncFrame, trackToNext)) {
            return false;
        }

        try {
            frames.waitForFrame();
            frames.render(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            frames.saveToFile(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Queues the current sample, then takes one decoded output and releases it, rendering it when
     * render is true; startTime becomes its presentation time. With keepCurrent the extractor
     * moves past the sample once it was queued; with trackToNext up to 128 extra polls are made.
     * Returns false at end of stream, when no output arrives, or on an exception, and holds the
     * fragment's lock like seekDecoder.
     */
    public final synchronized boolean decodeNextFrame(boolean render, boolean keepCurrent, boolean trackToNext) {
        try {
            MediaExtractor mediaExtractor = activity.mediaExtractor;
            int flags = mediaExtractor.getSampleFlags();
            if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                return false;
            }

            VideoDecoder extractor = activity.extractor;
            boolean queued = extractor.queueInput(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags());
            if (queued && keepCurrent) mediaExtractor.advance();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            extractor.peekOutput(info);

            if (trackToNext) {
                int ni2 = 0;
                while (!(info.size > 0) && ni2 < 128) {
                    ni2++;
                    extractor.peekOutput(info);
                }
            }

            if (info.size <= 0) {
                return false;
            }

            extractor.releaseOutput(render);

            activity.startTime = info.presentationTimeUs;

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Shows the frame at the strip's targetOffset by one of three routes, picked by the activity's
     * flags in this order: decoder, loader lookup, or loader position.
     */
    public final void updateFrameDisplay() {
        if (activity.extracting) {
            thumbnailsPosition = thumbnailsView.targetOffset;
            if (!thumbnailsFixed) {
                // thumbnailsFixed is set in the task's onPreExecute, which runs inside execute,
                // and cleared in onPostExecute, so only one SeekToTimeTask runs from here at a
                // time; offsets passed meanwhile are picked up because the task rereads
                // targetOffset.
                new SeekToTimeTask(activity, this)
                        .execute(thumbnailsPosition, false);
            }
        } else if (activity.cancelled) {
            float offset = thumbnailsView.targetOffset;
            activity.loader.loadFrameAt(offset);
        } else if (activity.videoPlayable) {
            activity.loader.setPosition(thumbnailsView.targetOffset, false);
        } else {
            float offset = thumbnailsView.targetOffset;
            activity.loader.loadFrameAt(offset);
        }
    }

    /**
     * Hides all three views, then shows the chosen one: 0 shows framesPlayer together with the
     * texture container, 1 shows only the VideoView, and any other value, such as 2, shows only
     * the texture container.
     */
    public final void setVisibleView(int id) {
        if (textureViewContainer != null)
            textureViewContainer.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        framesPlayer.setVisibility(View.GONE);
        if (id == 0) {
            framesPlayer.setVisibility(View.VISIBLE);
        }
        if (id == 1) {
            videoView.setVisibility(View.VISIBLE);
        } else if (textureViewContainer != null) {
            textureViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives up VideoView playback: the frames player is shown, videoPlayable is cleared so later
     * calls use the loader, and the MediaPlayer and the loader's retriever are released.
     * mediaPlayer must be set here; any Throwable is rethrown unchecked.
     */
    public static void finishPlayer(VideoFramesFragment fragment) {
        try {
            fragment.setVisibleView(0);
            fragment.activity.videoPlayable = false;
            fragment.videoView.suspend();
            fragment.mediaPlayer.release();
            fragment.mediaPlayer = null;
            FrameView loader = fragment.activity.loader;
            final MediaMetadataRetriever retriever = loader.retriever;
            if (retriever != null) {
                retriever.release();
                loader.retriever = null;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        activity = (MainActivity) getActivity();
        rootView = getView();

        activity.currentFragment = this;

        activity.setBackArrowIcon();

        thumbnailsView = rootView.findViewById(R.id.thumbnails);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textureViewContainer = rootView.findViewById(R.id.textureViewCont);
        }
        videoView = rootView.findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new PreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));
        videoView.setOnErrorListener(new ErrorListener(this));

        totalTimeText = rootView.findViewById(R.id.player_total_time);
        currentTimeText = rootView.findViewById(R.id.player_curr_time);
        progressSlider = rootView.findViewById(R.id.player_slider);
        playButton = rootView.findViewById(R.id.player_play);

        playButton.setOnClickListener(new ExtractorClickListenerB(this));
        progressSlider.setOnSeekBarChangeListener(seekBarListener);

        framesPlayer = rootView.findViewById(R.id.frames_player);

        thumbnailsView.setHasFixedSize(true);
        // list of video thumbnails (images)
        thumbnailsView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        thumbnailsView.setThumbnailsViewScrollListener(new ThumbnailsCallbackB(this));
        thumbnailsView.setOnTouchListener(new TouchDownListener(this));

        thumbnailsAdapter = null;
        thumbnailsAdapter = new ThumbnailAdapter(this, thumbnailsView);
        // The snapshot button gets both this touch listener and the shared click listener below.
        PressTouchListener clickListener = new PressTouchListener(this);
        rootView.findViewById(R.id.fab_take_snapshot).setOnTouchListener(clickListener);
        thumbnailsView.setAdapter(thumbnailsAdapter);
        ExtractorClickListener viewsLooseListener = new ExtractorClickListener(this);
        rootView.findViewById(R.id.cancel_loading).setOnClickListener(viewsLooseListener);
        rootView.findViewById(R.id.fab_take_snapshot).setOnClickListener(viewsLooseListener);
        rootView.findViewById(R.id.advance_frame).setOnClickListener(viewsLooseListener);

        // A start flagged as pending on the activity runs once, here, after the views are bound.
        if (activity.backgroundPending) {
            activity.backgroundPending = false;

            activity.startBackgroundWork();
        }

        // With videoInfo present, the decoder route on API 16 and later waits for the TextureView
        // surface before anything is shown; the other route shows frames at once.
        if (activity.videoInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && activity.extracting) {
                videoView.setVisibility(View.GONE);
                if (textureViewContainer == null)
                    textureViewContainer = rootView.findViewById(R.id.textureViewCont);
                textureViewContainer.setVisibility(View.VISIBLE);
                getTextureView().setSurfaceTextureListener(new SurfaceTextureAvailableListener(this));
            } else {
                if (textureViewContainer != null)
                    textureViewContainer.setVisibility(View.GONE);
                prepareThenLoad();
            }
            VideoItem item = activity.currentVideo;
            if (item != null) activity.setTitle(item.title);
        } else {
            // No video yet: play, slider and time stay dimmed and disabled until
            // setThumbnailsEnabled(false) restores them.
            rootView.findViewById(R.id.player_play).setEnabled(false);
            rootView.findViewById(R.id.player_play).setAlpha(0.4F);
            rootView.findViewById(R.id.player_slider).setEnabled(false);
            rootView.findViewById(R.id.player_slider).setAlpha(0.4F);
            rootView.findViewById(R.id.player_curr_time).setAlpha(0.4F);
            VideoItem item = activity.currentVideo;
            if (item != null) loadVideoInfo(item);
        }
        sliderActive = true;
    }

    /**
     * Opens item as the new video: frees the previous one, decodes the path, builds videoInfo when
     * it is missing, sizes the views and starts the surface or native route.
     */
    public final void loadVideoInfo(VideoItem item) {
        releaseResources();

        videoUri = item.path;
        activity.setTitle(item.title);

        try {
            // Percent escapes in the stored path are decoded; if that throws, only spaces, plus,
            // equals and question marks are restored.
            videoUri = URLDecoder.decode(videoUri, "UTF-8");
        } catch (Exception ex) {
            videoUri = videoUri.replaceAll("%20", " ");
            videoUri = videoUri.replaceAll("%2B", "+");
            videoUri = videoUri.replaceAll("%3D", "=");
            videoUri = videoUri.replaceAll("%3F", "?");
        }
        controlsEnabled = false;
        textureClaimed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ThumbnailsTask.cancelled = false;
        }
        // A duration of zero, or any exception, including a null frame below, gives a videoInfo
        // built from the path alone.
        if (activity.videoInfo == null) {
            JNI jni = new JNI(activity);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoUri);
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (duration == 0) {
                    retriever.release();
                    activity.videoInfo = new RawVideoInfo();
                    jni.getRawVideoInfoComplex(activity.videoInfo, videoUri, null, 0, 0, 0, 0.0F);
                } else {
                    // The duration is in milliseconds and getFrameAtTime takes microseconds, so
                    // this is the middle of the video: 60,000 ms gives 30,000,000 microseconds.
                    long time = (long) ((duration / 2.0) * 1000.0);
                    Bitmap frame = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);

                    int maxw = frame.getWidth();
                    int maxh = frame.getHeight();
                    int max = maxw > maxh ? maxw : maxh;
                    int RESHUFFLE_SIDE_SIZE = 240;
                    // halve the size until the longest side fits
                    int shrink = 1;
                    // i stays equal to max, so the test is max / shrink > 240 with shrink doubling
                    // each pass. Example: for 1920 x 1080, shrink goes 2, 4, 8, leaving 240 x 135.
                    for (int i = max; i / shrink > RESHUFFLE_SIDE_SIZE; i /= 1) {
                        shrink *= 2;
                    }
                    maxw /= shrink;
                    maxh /= shrink;

                    Bitmap scaled = Bitmap.createScaledBitmap(frame, maxw, maxh, true);
                    retriever.release();
                    frame.recycle();

                    int scaleX = maxw;
                    int scaleY = maxh;
                    int bufferSize = scaleX * scaleY * 4;
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
                    int[] colorIntArray = new int[scaleX * scaleY];
                    // Pixels are packed ARGB ints; written through the buffer's default big endian
                    // int view, each takes four bytes in A, R, G, B order.
                    scaled.getPixels(colorIntArray, 0, scaleX, 0, 0, scaleX, scaleY);
                    byteBuffer.position(0);
                    byteBuffer.asIntBuffer().put(colorIntArray);

                    activity.videoInfo = new RawVideoInfo();
                    // The sample, its size, the shrink factor and its time in seconds go to the
                    // native side; 60,000 ms gives 30.0.
                    jni.getRawVideoInfoComplex(activity.videoInfo, videoUri, byteBuffer, scaleX, scaleY, shrink, duration / 1000.0F / 2.0F);
                    scaled.recycle();
                    byteBuffer.clear();
                }
            } catch (Exception ex) {
                try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
                activity.videoInfo = new RawVideoInfo();
                jni.getRawVideoInfoComplex(activity.videoInfo, videoUri, null, 0, 0, 0, 0.0F);
            }
            if (activity.videoInfo == null) {
                activity.showOkAlert(getString(R.string.sorry),
                        getString(R.string.couldnt_open_video), new ExtractorCallbacks(this));
                return;
            }
        }

        resizeViews();
        // On API 16 and later the route waits for the TextureView surface or the 500 ms runnable,
        // whichever claims the texture first; below that the native thumbnail run starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textureViewContainer.setVisibility(View.VISIBLE);
            TextureView textureView = getTextureView();
            textureView.setSurfaceTextureListener(new PlayerSurfaceListener(this));
            textureView.postDelayed(new DetachTextureRunnable(this, textureView), 500L);
        } else {
            showSingleFrame();
        }
    }

    /**
     * Stops whichever thumbnail run is active: the decoder run checks ThumbnailsTask.cancelled
     * before each thumbnail and ends with -2, while the native run is told to stop through JNI.
     */
    public final void cancelThumbnails() {
        if (activity.extracting) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ThumbnailsTask.cancelled = true;
            }
        } else {
            boolean cancelAudio = true;
            JNI.stopRequested = true;
            JNI.stopItJni(cancelAudio);
        }
    }

    public static float getIntervalSeconds(VideoFramesFragment fragment) {
        int TARGET_FRAMES = 100;
        // Same rule as ThumbnailsTask: duration over 100, never below 4. Example: 1000 gives
        // 10, 120 gives 1.2, which is raised to 4.
        float interval = fragment.activity.videoInfo.duration / (1.0F * TARGET_FRAMES);
        float minInterval = 4;
        if (interval < minInterval) {
            interval = minInterval;
        }
        return interval;
    }

    /**
     * Needs storage permission; without it the request is made with code 60 and this press
     * captures nothing. With it, ShowExtractingRunnable is queued for 800 ms later and the capture
     * starts now.
     */
    public void takeSnapshot() {
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 60);
            return;
        }
        snapshotRequested = true;

        rootView.postDelayed(new ShowExtractingRunnable(this), 800L);

        captureFrame();
    }

    /**
     * Captures the frame at the current position at full quality. The route depends on which view
     * shows and whether the decoder route is active; each route that does not stop early ends in
     * FrameCaptureTask or the native seekToFrame.
     */
    public final void captureFrame() {
        if (snapshotPending)
            return;

        if (activity.extracting) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (videoView.getVisibility() == View.VISIBLE) {
                    // VideoView positions are milliseconds, the task takes microseconds, and the
                    // frame is read at the view's size.
                    long timeUs = videoView.getCurrentPosition() * 1000L;
                    FrameCaptureTask task = new FrameCaptureTask(this);
                    Object[] params = new Object[4];
                    params[0] = videoView.getWidth();
                    params[1] = videoView.getHeight();
                    params[2] = timeUs;
                    params[3] = new PreviewFrameCallback(this, timeUs);
                    task.execute(params);
                } else {
                    // On the texture route, startTime, the decoder's last presentation time, is
                    // the position.
                    long timeUs = activity.startTime;
                    if (firstFrameShown) {
                        firstFrameShown = false;

                        FrameCaptureTask task = new FrameCaptureTask(this);
                        Object[] params = new Object[4];
                        params[0] = textureViewContainer.getChildAt(0).getWidth();
                        params[1] = textureViewContainer.getChildAt(0).getHeight();
                        params[2] = timeUs;
                        params[3] = new ThumbnailFrameCallback(this, timeUs);
                        task.execute(params);
                    } else {
                        // Later captures first show the TextureView's current image in the loader
                        // at once, then decode the same time at full size in the background.
                        TextureView textureView = (TextureView) textureViewContainer.getChildAt(0);
                        Bitmap frame = textureView.getBitmap(activity.videoInfo.width, activity.videoInfo.height);
                        activity.loader.drawFrame(frame);
                        frame.recycle();
                        seekToFrameAsync(timeUs);
                    }
                }
            }
            return;
        }
        // Playable video with no frame load in progress: the frame is loaded in single frame mode,
        // either at the VideoView's position or at the key frame under the loader's last position.
        if (!activity.cancelled && activity.videoPlayable && !frameSeekBusy) {
            boolean loaded;
            if (videoView.getVisibility() == View.VISIBLE) {
                frameSeekBusy = true;
                thumbnailsView.targetOffset = videoView.getCurrentPosition() / 1000.0F;
                activity.loader.decoder.setSingleFrameMode(true);
                loaded = activity.loader.loadFrameAt(thumbnailsView.targetOffset);
            } else {
                // The key frame pts is turned into seconds and back; if rounding lands before that
                // pts, seconds is nudged up until it maps at or after it.
                long keyFramePts = JNI.getKeyFramePts(0, 0, activity.loader.lastPosition);
                float seconds = activity.loader.decoder.timestampToTime(keyFramePts);
                long pts = activity.loader.decoder.timeToTimestamp(seconds);
                // step forward until the time maps onto the key frame pts
                float step = 1e-05F;
                while (pts < keyFramePts) {
                    float next = seconds + step;
                    // When the float cannot hold the small step, seconds + step equals seconds and
                    // the step doubles. Example: near 1000 s a float resolves about 6.1e-05 s, so
                    // 1e-05 and 2e-05 change nothing and 4e-05 is the first step to move it.
                    if (seconds == next) {
                        step *= 2.0F;
                    }
                    pts = activity.loader.decoder.timeToTimestamp(next);
                    seconds = next;
                }
                frameSeekBusy = true;
                activity.loader.decoder.setSingleFrameMode(true);
                loaded = activity.loader.loadFrameAt(seconds);
            }
            // A frame that does not load now leaves snapshotPending set and the capture waits; the
            // native seek below runs only after a frame has loaded.
            if (!loaded) {
                snapshotPending = true;
                return;
            }
        } else if (!frameSeekBusy && videoView.getVisibility() == View.VISIBLE) {
            frameSeekBusy = true;
            thumbnailsView.targetOffset = videoView.getCurrentPosition() / 1000.0F;
            activity.loader.decoder.setSingleFrameMode(true);
            if (!activity.loader.loadFrameAt(thumbnailsView.targetOffset)) {
                return;
            }
        }
        // lastTimestamp is the loader's frame just loaded; the native side decodes it at full
        // size.
        frameSeekBusy = false;
        seekToFrame(activity.loader.lastTimestamp, false);
    }

    /**
     * Removes the picture at tempFilePath: its MediaStore entry when getMediaUri finds one, and
     * the file itself. Without storage permission it requests it with code 100 and deletes
     * nothing.
     */
    public void deleteTempFile() {
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
            return;
        }

        Context context = activity;
        String path = this.tempFilePath;
        ContentResolver resolver = context.getContentResolver();
        Uri deleteUri = BitmapSaver.getMediaUri(context, path, true);
        if (deleteUri != null) {
            resolver.delete(deleteUri, null, null);
        }

        File audioTempFile = new File(path);
        if (audioTempFile.exists()) {
            audioTempFile.delete();
        }
    }

    /**
     * Tears down everything tied to the current video in this order: playback and audio, saved
     * thumbnails, the loader with its decoder buffers, then videoInfo and the frame buffer. Any
     * Throwable is rethrown unchecked.
     */
    public final void releaseResources() {
        try {
            activity.stopVideoFragment();
            thumbnailsView.setThumbnailsViewListener(null);
            JNI.releaseAudioVideoResources(0, true);

            // Must run before videoInfo is cleared below, since it reads its duration; the saved
            // interval defaults to "4.0".
            if (activity.thumbnails.size() > 0) {
                String thumbsDir = activity.getThumbnailsDir();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                String thumbsInterval = pref.getString("thumbs_interval", "4.0");
                float interval = Float.parseFloat(thumbsInterval);
                activity.deleteThumbnails(thumbsDir, interval, activity.videoInfo.duration);
            }

            // A loader is expected to hold a decoder here, as loadVideo builds both together.
            FrameView loader = activity.loader;
            if (loader != null) {
                loader.playerView.invalidate();
                loader.playerView = null;
                loader.bitmap = null;

                FrameDecoder decoder = loader.decoder;
                decoder.frameBitmap.recycle();
                decoder.primaryBuffer.clear();
                decoder.secondaryBuffer.clear();
                decoder.currentBuffer = null;
                decoder.primaryBuffer = null;
                decoder.secondaryBuffer = null;
                decoder.currentPixels = null;
                decoder.frameBitmap = null;
                loader.decoder = null;
                MediaMetadataRetriever retriever = loader.retriever;
                if (retriever != null) {
                    retriever.release();
                }
                activity.loader = null;
            }
            // videoPlayable returns to true for the next video, and wasLaunched to false so the
            // next ThumbnailsTask writes new thumbnails.
            activity.videoInfo = null;
            activity.videoPlayable = true;
            if (frameBuffer != null) {
                frameBuffer.clear();
                frameBuffer = null;
            }
            activity.wasLaunched = false;

            thumbnailsAdapter.thumbnailCache.clear();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Takes the strip's position in whole seconds. Only the first call of a scroll enters
     * scrolling mode; every call stores seconds and posts frameUpdater again, 250 ms later,
     * without removing earlier posts.
     */
    public static void seekFromThumbnails(VideoFramesFragment fragment, int seconds) {
        if (!fragment.scrolling && fragment.activity.loader != null) {
            fragment.thumbnailsView.resetScrollTracking();
            ThumbnailsView thumbnailsView = fragment.thumbnailsView;
            thumbnailsView.followScroll = true;
            fragment.scrolling = true;
            fragment.lastScrollSeconds = thumbnailsView.targetOffset;
            fragment.scrollBackPending = false;
            MainActivity activity = fragment.activity;
            // Playback stops and the view for the route shows: the texture container on the
            // decoder route, the frames player when VideoView playback is possible.
            if (activity.extracting) {
                if (fragment.videoView.isPlaying()) fragment.pausePlayback();
                fragment.setVisibleView(2);
            } else if (activity.videoPlayable) {
                if (fragment.videoView.isPlaying()) fragment.pausePlayback();
                fragment.setVisibleView(0);
            }
            fragment.setPlayingState(false);

            if (fragment.rootView.findViewById(R.id.tv_extracting) != null)
                fragment.rootView.findViewById(R.id.tv_extracting).setVisibility(View.GONE);
            fragment.firstFrameShown = false;
        }

        fragment.seekRequested = true;
        fragment.currentSeconds = seconds;
        fragment.targetSeconds = fragment.currentSeconds;

        fragment.rootView.postDelayed(fragment.frameUpdater, 250L);
    }

    /**
     * Puts the label, the slider and the strip at the video's last second; targetOffset is
     * assigned inside the scroll call, before the strip moves.
     */
    public static void moveToEnd(VideoFramesFragment fragment) {
        fragment.updateTimeLabel(fragment.activity.videoInfo.duration);
        fragment.setSliderProgress(fragment.activity.videoInfo.duration);
        ThumbnailsView thumbnailsView = fragment.thumbnailsView;
        thumbnailsView.scrollToOffset(thumbnailsView.targetOffset = fragment.activity.videoInfo.duration);
        fragment.thumbnailsView.invalidate();
    }

    /**
     * Ends a thumbnail run and leaves the screen through navigateBack; with a jni, frameBuffer
     * must be non-null and is cleared before the native side is released.
     */
    public static void finishExtraction(VideoFramesFragment fragment, JNI jni, String path) {
        if (jni != null) {
            fragment.frameBuffer.clear();
            jni.release();
        }
        fragment.navigateBack();
    }

    /**
     * Called with the strip's velocity on each draw. While the VideoView plays, strip, slider and
     * label follow the player; while scrolling, the frame follows the strip except for small
     * backward moves; otherwise, touching the strip still updates the frame.
     */
    public final void onScrollPosition(float scrollPos) {
        if (Math.abs(scrollPos) > 32) {
            if (scrollCount == 6 && activity.loader.isContinuous()) {
                activity.loader.decoder.setSingleFrameMode(true);
            }
            scrollCount++;
        }
        if (activity.videoPlayable && videoView.isPlaying()) {
            float pos = videoView.getCurrentPosition() / 1000.0F;
            setSliderProgress(pos);
            updateTimeLabel(pos);
            thumbnailsView.scrollToOffset(pos);
            thumbnailsView.invalidate();
        } else if (scrolling) {
            float delta = thumbnailsView.targetOffset - lastScrollSeconds;
            if (!scrollBackPending && delta < 0) {
                // Backward moves within 16 / 200 = 0.08 s are ignored. Example: last 10.00 s and
                // target 9.95 s gives -0.05 and returns; 9.90 s gives -0.10, which is shown, and a
                // continuous loader switches to single frame mode.
                float tolerance = 16 / 200.0F;
                boolean passed = delta < -tolerance;
                if (!passed) return;
                scrollBackPending = true;

                if (activity.loader.isContinuous()) {
                    activity.loader.decoder.setSingleFrameMode(true);
                }
            } else {
                lastScrollSeconds = thumbnailsView.targetOffset;
                scrollBackPending = false;
            }

            // Stored so playback can resume from the strip's position, in milliseconds: 12.345 s
            // gives 12345.
            if (activity.videoPlayable) {
                videoSeekMillis = (int) (thumbnailsView.targetOffset * 1000);
            }

            updateFrameDisplay();

            if (!thumbnailsTouched) {
                setSliderProgress(thumbnailsView.targetOffset);
                updateTimeLabel(thumbnailsView.targetOffset);
            }
        } else if (thumbnailsTouched) {
            updateFrameDisplay();
        }
    }

    public final void updateTimeLabel(float seconds) {
        // The rounded time in minutes and seconds, without zero padding: 125.4 s shows as "2:5",
        // 59.6 s as "1:0".
        int minutes = Math.round(seconds) / 60;
        int totalSeconds = Math.round(seconds) - (minutes * 60);
        // only redraw when the shown time changes
        if (Math.round(seconds) == lastDisplayedSeconds) return;
        currentTimeText.setText(String.format(Locale.ENGLISH, "%d:%d", minutes, totalSeconds));
        lastDisplayedSeconds = Math.round(seconds);
    }

    /**
     * True while the thumbnail progress circle shows; navigateBack then cancels the run instead of
     * leaving.
     */
    public final boolean isProgressVisible() {
        return rootView.findViewById(R.id.progress_circle_cont).getVisibility() == View.VISIBLE;
    }

    /**
     * true enters the progress state: circle shown, buttons and players hidden, and progressCircle
     * set for ThumbnailsTask's updates. false undoes it, shows the VideoView or frames player once
     * a loader exists, and returns the controls dimmed by onActivityCreated to full opacity.
     */
    public final void setThumbnailsEnabled(boolean enable) {
        rootView.findViewById(R.id.frame_captured).setVisibility(View.GONE);
        if (enable) {
            rootView.findViewById(R.id.progress_circle_cont).setVisibility(View.VISIBLE);
            setFabVisible(false);
            videoView.setVisibility(View.GONE);
            framesPlayer.setVisibility(View.GONE);
            progressCircle = rootView.findViewById(R.id.progress_circle);
        } else {
            ProgressCircle progress = rootView.findViewById(R.id.progress_circle);
            progress.setProgress(0.0F);
            rootView.findViewById(R.id.progress_circle_cont).setVisibility(View.GONE);
            setFabVisible(true);
            if (activity.loader != null) {
                if (activity.videoPlayable) {
                    videoView.setVisibility(View.VISIBLE);
                } else {
                    framesPlayer.setVisibility(View.VISIBLE);
                }
            }
            progressCircle = null;
            rootView.findViewById(R.id.player_play).setEnabled(true);
            rootView.findViewById(R.id.player_play).setAlpha(1.0F);
            rootView.findViewById(R.id.player_slider).setEnabled(true);
            rootView.findViewById(R.id.player_slider).setAlpha(1.0F);
            rootView.findViewById(R.id.player_curr_time).setAlpha(1.0F);
        }
    }

    public final void setFabVisible(boolean visible) {
        if (visible) {
            activity.showViewWithFading(rootView.findViewById(R.id.fab_cont));
            activity.showViewWithFading(rootView.findViewById(R.id.advance_frame));
        } else {
            activity.hideViewWithFading(rootView.findViewById(R.id.fab_cont));
            activity.hideViewWithFading(rootView.findViewById(R.id.advance_frame));
        }
    }

    /**
     * Swaps the play icon, and hides the snapshot and advance buttons while playing.
     */
    public final void setPlayingState(boolean playing) {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_32dp);
            setFabVisible(false);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_32dp);
            setFabVisible(true);
        }
    }

    public final void resizeViews() {
        // height to width ratio of the video
        float aspect = activity.videoInfo.height / (activity.videoInfo.width * 1.0F);

        Point size = BitmapSaver.getDisplaySize(activity.getWindowManager().getDefaultDisplay());

        // The frame is 70% of the display width, with height from the height / width
        // ratio, capped at a third of the display height. Example: on 1080 x 1920 with ratio
        // 0.5625 it is 756 x 425, under the 640 cap. With ratio 1.778 it would be 1344 tall, so it
        // becomes 640 tall and 360 wide.
        float enlargeRatio = 0.7F;

        int frameWidth = (int) (size.x * enlargeRatio);
        int frameHeight = (int) (frameWidth * aspect);

        // keep at most a third of the screen height
        int screenHeight = size.y;
        if (frameHeight > screenHeight / 3.0F) {
            frameHeight = (int) (screenHeight / 3.0F);
            frameWidth = (int) (frameHeight / aspect);
        }

        // The four views that can show a frame all get this size; each must have RelativeLayout
        // params for these casts.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) framesPlayer.getLayoutParams();
        layout.width = frameWidth;
        layout.height = frameHeight;
        RelativeLayout.LayoutParams layout2 = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.frame_captured).getLayoutParams();
        layout2.width = frameWidth;
        layout2.height = frameHeight;
        RelativeLayout.LayoutParams layout3 = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        layout3.width = frameWidth;
        layout3.height = frameHeight;

        if (textureViewContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textureViewContainer.getLayoutParams();
            layoutParams.width = frameWidth;
            layoutParams.height = frameHeight;
        }
    }

    /**
     * Opens a non-cancelable preview of the saved picture with SeekToggleListener as its host.
     */
    public final void showExtractedImage(String path) {
        final CapturePreviewFragment previewFragment = new CapturePreviewFragment();

        previewFragment.path = path;
        previewFragment.setCancelable(false);

        previewFragment.host = new SeekToggleListener(this);
        previewFragment.show(activity.getSupportFragmentManager(), "ExtractedImage");
    }

    public final void showSingleFrame() {
        // Enters the progress state and starts the native thumbnail run; the decoder is not used
        // on this route.
        setThumbnailsEnabled(true);
        String thumbsDir = activity.getThumbnailsDir();

        // Here the ratio is width over height, the inverse of resizeViews. Each side is
        // capped by the matching videoInfo value. Example: pixelsPerUnit 200 with 1920 and 1080
        // gives 200 x 112 and a buffer of 89,600 bytes.
        float aspect = activity.videoInfo.width * 1.0F / activity.videoInfo.height;
        int w = (int) ThumbnailsView.pixelsPerUnit;
        int h = (int) (w / aspect);
        if (w >= activity.videoInfo.width) {
            w = activity.videoInfo.width;
        }
        if (h >= activity.videoInfo.height) {
            h = activity.videoInfo.height;
        }
        int scaledSize = w * h * 4;

        // Kept in the field so finishExtraction can clear it after the native run.
        frameBuffer = ByteBuffer.allocateDirect(scaledSize);

        long start = System.currentTimeMillis();
        JNI jni = new JNI(activity);
        ExtractionCompleteCallback callback = new ExtractionCompleteCallback(this, start, jni, thumbsDir);
        jni.startThumbnails(frameBuffer, videoUri, thumbsDir, w, h, callback);
    }

    /**
     * Sets up frame display once thumbnails exist: native audio sources, a FrameView loader whose
     * FrameDecoder is sized to the frames player, the same video on the VideoView and the loader,
     * then the strip through onThumbnailsReady.
     */
    public final void loadVideo(String path, float interval, float duration) {
        audioSources = new String[]{videoUri};
        audioTrackIndices = new int[]{1};
        JNI.setAudioVideoSources(audioSources, audioTrackIndices);
        activity.loader = new FrameView(activity);
        activity.loader.positionListener = new SeekProgressListener(this);
        FrameView loader = activity.loader;
        VideoFramesPlayerView framesPlayer = this.framesPlayer;
        loader.playerView = framesPlayer;
        int width = framesPlayer.getWidth();
        // getWidth is 0 before layout, so 240 is used then; the decode width is also capped at
        // loader.maxSize.
        if (width <= 0) {
            width = 240;
        }
        int maxWidth = loader.maxSize;
        int decodeWidth = width > maxWidth ? maxWidth : width;
        // The decoder must exist before bitmap, bounds and attachPlayer, which read its bitmap and
        // frame size.
        loader.decoder = new FrameDecoder(loader.activity, 0, decodeWidth);
        FrameDecoder decoder = loader.decoder;
        loader.bitmap = decoder.frameBitmap;
        loader.bounds = new Rect(0, 0, decoder.frameWidth, decoder.frameHeight);
        loader.attachPlayer(framesPlayer, loader.decoder.frameWidth, loader.decoder.frameHeight);
        loader.decoder.listener = new ViewFrameListener(loader);
        videoView.setVideoPath(videoUri);
        activity.loader.setVideoPath(videoUri);
        onThumbnailsReady(path, interval, duration);
    }

    /**
     * Ends the progress state and loads the thumbnails written to path; get(0) throws when the
     * list is empty, so at least one thumbnail is needed.
     */
    public final void onThumbnailsReady(String path, float interval, float duration) {
        rootView.findViewById(R.id.progress_circle_cont).setVisibility(View.GONE);
        rootView.findViewById(R.id.frame_captured).setVisibility(View.GONE);
        rootView.findViewById(R.id.player_play).setEnabled(true);
        rootView.findViewById(R.id.player_slider).setEnabled(true);
        setPlayingState(false);
        MarkerFrameLayout layout = rootView.findViewById(R.id.marker_holder);
        layout.showMarker = true;
        layout.invalidate();
        thumbnailsView.setThumbnailsViewListener(new ThumbnailsListener(this));
        activity.loadThumbnails(path, interval, duration);
        activity.thumbnails.get(0);
        thumbnailsAdapter.thumbnailCache.clear();
        int minutes = Math.round(duration) / 60;
        int seconds = Math.round(duration) - minutes * 60;
        // The slider works in milliseconds: 125.4 s gives a max of 125400 and a total label of
        // 2:5.
        progressSlider.setMax((int) (duration * 1000.0F));
        totalTimeText.setText(String.format(Locale.ENGLISH, "%d:%d", minutes, seconds));
        updateTimeLabel(0.0F);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the fragment receive onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fr_video_loaded, container, false);
    }

    /**
     * Reads one frame at a given time on a background thread: the decoder moves to an
     * OffscreenSurface, decodes forward to the exact time, draws, and glReadPixels copies the
     * result into a Bitmap. The callback gets that Bitmap, or null on failure, on the main thread.
     * Params are width, height, time in microseconds and a FrameCallback, in that order.
     */
    public static class FrameCaptureTask extends AsyncTask {

        public FrameCallback callback = null;
        public VideoFramesFragment owner;

        public FrameCaptureTask(VideoFramesFragment owner) {
            this.owner = owner;
        }

        @Override
        public Object doInBackground(Object[] params) {

            int w = (int) params[0];
            int h = (int) params[1];
            long timeUs = (long) params[2];
            callback = (FrameCallback) params[3];

            OffscreenSurface frames = new OffscreenSurface(w, h);
            // attachSurface rebuilds the decoder on this surface from activity.mediaFormat.
            owner.attachSurface(frames.getSurface());

            // useSyncFrame true decodes from the previous sync sample up to timeUs, so the frame
            // is the one at the requested time, not the key frame.
            boolean res = owner.seekDecoder(Long.valueOf(timeUs), true, false);
            Bitmap pixels = null;
            if (res) {
                try {
                    frames.waitForFrame();
                    frames.render(true);
                } catch (Exception e) {
                    frames.release();
                    return pixels;
                }

                // glReadPixels reads the EGL context current on this thread, so the copy happens
                // here, as RGBA bytes, the byte layout copyPixelsFromBuffer takes for ARGB_8888.
                frames.pixelBuffer.rewind();
                GLES20.glReadPixels(0, 0, frames.width, frames.height,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frames.pixelBuffer);

                pixels = Bitmap.createBitmap(frames.width, frames.height, Bitmap.Config.ARGB_8888);
                frames.pixelBuffer.rewind();
                pixels.copyPixelsFromBuffer(frames.pixelBuffer);
            }
            // Released on the thread that holds its EGL context; onPostExecute then moves the
            // decoder back to the TextureView.
            frames.release();
            return pixels;
        }

        @Override
        public void onPostExecute(Object o) {
            Bitmap pixels = (Bitmap) o;
            // bring back the original surface
            TextureView textureView = (TextureView) owner.textureViewContainer.getChildAt(0);
            try {
                owner.attachSurface(new Surface(textureView.getSurfaceTexture()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onFrameReady(pixels);
            }
        }

        public interface FrameCallback {
            void onFrameReady(Bitmap frame);
        }
    }

    /**
     * Writes the thumbnail strip with the decoder on an OffscreenSurface, then hands over to
     * loadVideo. Params are thumbnail width, height and a VideoPathCallback typed as
     * ThumbnailsListener. The result is 0 when done or already done, -1 when the first frame or
     * thumbnail cannot be decoded, and -2 when cancelled.
     */
    public static class ThumbnailsTask extends AsyncTask {

        /**
         * Shared by every instance; cancelThumbnails sets it and loadVideoInfo clears it.
         */
        public static boolean cancelled;
        public ThumbnailsListener listener = null;
        public VideoFramesFragment owner;

        public ThumbnailsTask(VideoFramesFragment owner) {
            this.owner = owner;
        }

        @Override
        public Object doInBackground(Object[] params) {
            int w = (int) params[0];
            int h = (int) params[1];
            listener = (ThumbnailsListener) params[2];
            MainActivity act = (MainActivity) owner.getActivity();

            OffscreenSurface frames = new OffscreenSurface(w, h);

            owner.attachSurface(frames.getSurface());

            // wasLaunched is set after a finished run and cleared by releaseResources, so the work
            // is skipped when the strip already exists.
            if (!act.wasLaunched) {
                owner.scrollDirection = owner.seekToFirstFrame();
                if (owner.scrollDirection == -1) { frames.release(); return -1; }

                float totalDurationSeconds = act.videoInfo.duration;

                // target an average of 100 thumbnails
                int TARGET_FRAMES = 100;
                float thumbnailInterval = totalDurationSeconds / (1.0F * TARGET_FRAMES);
                float minInterval = 4;
                if (thumbnailInterval < minInterval) {
                    thumbnailInterval = minInterval;
                }
                // Example: 1000 s gives a 10 s interval and 100 thumbnails at 5, 15 and so on to
                // 985 s, then 995 s. 10 s takes the 4 s minimum and ceil(2.5) = 3 thumbnails at 2,
                // 6 and 9 s.
                int ROWS_COUNT = (int) Math.ceil(totalDurationSeconds / thumbnailInterval);

                long MICROS_PER_SECOND = 1000_000L;
                long offsetMicros = (long) (thumbnailInterval * MICROS_PER_SECOND);
                long startOffset = -offsetMicros / 2;
                long endOffset = (long) (totalDurationSeconds * MICROS_PER_SECOND);
                String thumbsDir = act.getThumbnailsDir();

                for (int i = 0; i < ROWS_COUNT; i++) {
                    if (cancelled) { frames.release(); return -2; }
                    long timeUs;
                    // the last thumbnail sits halfway between its slot and the end of the video
                    if (i == ROWS_COUNT - 1) {
                        timeUs = ((long) i * (long) offsetMicros + endOffset) / 2;
                    } else {
                        // The others sit in the middle of their slot: the first at half an
                        // interval, each next one a full interval later.
                        timeUs = startOffset + offsetMicros;
                    }
                    startOffset = timeUs;

                    String path = thumbsDir + "thumb_" + i + ".jpg";

                    // Seeks to the sync sample closest to timeUs and saves it without decoding
                    // forward, so thumbnails fall on key frames.
                    boolean res = owner.saveFrameAt(frames, timeUs, false, true, path);

                    // Only a failure at the first thumbnail aborts the run; a later failure leaves
                    // that file unwritten and the loop goes on.
                    if (!res && i == 0) {
                        frames.release();
                        return -1;
                    }
                    // Percent of thumbnails started: thumbnail 50 of 100 reports 50.
                    float progress = 100 * (i / (1.0F * ROWS_COUNT));

                    publishProgress(new Integer[]{(int) progress});
                }
            }

            frames.release();
            return 0;
        }

        @Override
        public void onPostExecute(Object result) {
            final int SHOW_SINGLE_FRAME = -1;
            final int USER_CANCELLED = -2;
            int status = (int) result;

            // -1 drops the extractor and falls back to the native route.
            if (status == SHOW_SINGLE_FRAME) {
                if (listener != null) {
                    VideoPathCallback callback = (VideoPathCallback) listener;
                    callback.owner.activity.releaseExtractor();
                    callback.owner.showSingleFrame();
                }
            } else if (status == USER_CANCELLED) {
                // -2 hides the progress and both players, drops the extractor, and leaves the
                // screen through finishExtraction without a jni.
                if (listener != null) {
                    VideoPathCallback callback = (VideoPathCallback) listener;
                    callback.owner.rootView.findViewById(R.id.progress_circle_cont).setVisibility(View.GONE);
                    callback.owner.framesPlayer.setVisibility(View.GONE);
                    callback.owner.videoView.setVisibility(View.GONE);
                    callback.owner.activity.releaseExtractor();
                    VideoFramesFragment.finishExtraction(callback.owner, null, "" + VideoFramesFragment.getIntervalSeconds(callback.owner));
                }
            } else {
                // bring back the original surface
                TextureView textureView = (TextureView) owner.textureViewContainer.getChildAt(0);
                try {
                    owner.attachSurface(new Surface(textureView.getSurfaceTexture()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (listener != null) {
                    VideoPathCallback callback = (VideoPathCallback) listener;
                    float intervalSeconds = VideoFramesFragment.getIntervalSeconds(callback.owner);
                    // releaseResources reads this interval back to delete these files.
                    BitmapSaver.savePreference(callback.owner.getContext(), "thumbs_interval", "" + intervalSeconds);
                    BitmapSaver.savePreference(callback.owner.getContext(), "src_video", callback.owner.videoUri);
                    VideoFramesFragment fragment = callback.owner;
                    fragment.loadVideo(callback.thumbsDir, intervalSeconds, fragment.activity.videoInfo.duration);
                    callback.owner.setThumbnailsEnabled(false);
                    // The decoder is flushed and the extractor rewound to the start, ready for
                    // browsing.
                    callback.owner.activity.extractor.flush();
                    callback.owner.activity.mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    callback.owner.activity.wasLaunched = true;
                }
            }
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            // progressCircle is set by setThumbnailsEnabled(true) in initPlayer before this task
            // starts.
            Integer progress = ((Integer[]) values)[0];
            if (listener != null) {
                int value = progress;
                ((VideoPathCallback) listener).owner.progressCircle.setProgress(value);
            }
        }

        public interface ThumbnailsListener {
        }
    }

    /**
     * Moves the decoder's shown frame to the strip's offset on a background thread and keeps
     * following the offset while it changes. Up to two seconds ahead it decodes frame by frame,
     * further ahead it seeks; a target at or behind the extractor's sample ends the loop.
     */
    public static class SeekToTimeTask extends AsyncTask {
        /**
         * Sample time before the last seek, to tell whether seekDecoder moved the extractor.
         */
        public long lastSampleTime = 0L;
        public MainActivity activity;
        public VideoFramesFragment owner;

        public SeekToTimeTask(MainActivity activity, VideoFramesFragment owner) {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        public void onPreExecute() {
            // Runs on the calling thread inside execute, so updateFrameDisplay sees the flag
            // before it could start another task.
            owner.thumbnailsFixed = true;
        }

        @Override
        public Object doInBackground(Object[] params) {
            Integer result = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return result;

            // Strip offset in seconds to microseconds: 12.5 gives 12,500,000.
            long timeUs = (long) (owner.thumbnailsView.targetOffset * 1000_000);
            // After advanceFrame the decoder first seeks to the sync sample before the target,
            // then the loop decodes forward from there.
            if (owner.advancing) {
                owner.advancing = false;
                owner.seekDecoder(timeUs, false, false);
            } else if (!owner.sliderActive) {
                owner.seekDecoder(timeUs, false, false);
                return result;
            }

            // Runs while the extractor is behind the target; a slider drag that clears
            // sliderActive stops it.
            while (activity.mediaExtractor.getSampleTime() < timeUs && owner.sliderActive) {
                long microSecondsDiff = timeUs - activity.mediaExtractor.getSampleTime();

                if (microSecondsDiff < 0) {
                    timeUs = (long) (owner.thumbnailsView.targetOffset * 1000_000);
                    continue;
                }
                // Example: target 12.5 s with the sample at 11.0 s is 1.5 s ahead and decoded
                // frame by frame; with the sample at 5.0 s it is 7.5 s ahead and sought.
                boolean forwardDiff = microSecondsDiff >= 0
                        && microSecondsDiff <= 2000_000;

                // more than two seconds ahead: seek instead of decoding frame by frame
                boolean skip = !forwardDiff;
                if (skip) {
                    lastSampleTime = activity.mediaExtractor.getSampleTime();
                    owner.seekDecoder(timeUs, false, false);
                    long sampleTime = activity.mediaExtractor.getSampleTime();
                    if (sampleTime == lastSampleTime) {
                        // the seek did not move, decode forward instead
                        int i = 0;
                        // At most 10,000 frames are decoded; a negative sample time, meaning no
                        // samples remain, ends the task.
                        while (sampleTime < timeUs && i < 10000) {
                            i++;

                            owner.decodeNextFrame(true, true, true);

                            sampleTime = activity.mediaExtractor.getSampleTime();

                            if (sampleTime < 0) {
                                return result;
                            }
                        }
                    }
                } else {
                    // End of stream or no output ends the loop.
                    boolean reachedEOF = !owner.decodeNextFrame(true, true, true);
                    if (reachedEOF) {
                        break;
                    }

                    if (activity.mediaExtractor.getSampleTime() < 0) {
                        break;
                    }
                }

                // Rereading the target after each step lets the loop follow the strip while it is
                // being scrolled.
                timeUs = (long) (owner.thumbnailsView.targetOffset * 1000_000);
            }

            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            // Lets the next updateFrameDisplay start a new task.
            owner.thumbnailsFixed = false;
        }
    }

    /**
     * Routes clicks of the four controls; the snapshot and play buttons also set autoAdvance, so
     * the next advanceFrame switches views again.
     */
    public final void handleClick(View v) {
        switch (v.getId()) {
            case R.id.advance_frame:
                advanceFrame();
                break;
            case R.id.cancel_loading:
                cancelThumbnails();
                break;
            case R.id.fab_take_snapshot:
                autoAdvance = true;
                takeSnapshot();
                break;
            case R.id.player_play:
                playing = true;
                autoAdvance = true;
                // Play toggles: a playing VideoView pauses; otherwise the file is reloaded, sought
                // to the strip position in milliseconds (7.5 s gives 7500) and started.
                if (activity.videoPlayable) {
                    if (videoView.isPlaying()) {
                        pausePlayback();
                    } else {
                        setVisibleView(1);
                        int positionMillis = (int) (thumbnailsView.targetOffset * 1000);
                        videoView.setVideoPath(videoUri);
                        videoView.seekTo(positionMillis);

                        videoView.start();
                        setPlayingState(true);
                        thumbnailsView.invalidate();
                    }
                } else {
                    activity.showOkAlert(getString(R.string.sorry),
                            getString(R.string.video_cant_be_played), null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pauses only a VideoView that is playing and can pause, keeping its position in
     * videoSeekMillis.
     */
    public void pausePlayback() {
        if (videoView != null && videoView.isPlaying() && videoView.canPause()) {
            videoSeekMillis = videoView.getCurrentPosition();
            videoView.pause();
            playButton.setImageResource(R.drawable.ic_play_arrow_32dp);
            setFabVisible(true);
        }
    }

    @Override
    public void navigateBack() {
        if (isProgressVisible()) {
            cancelThumbnails();
        } else {
            String path = BitmapSaver.getAppFolder(activity) + "temp_audio.m4a";
            File tempFile = new File(path);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            VideoItem item = activity.currentVideo;
            // A copied item's source file is deleted along with the rest.
            if (item != null && item.copied) {
                File toDelete = new File(item.path);
                if (toDelete.exists()) {
                    toDelete.delete();
                }
            }

            releaseResources();

            activity.navigateToTag(getBackFragment());
        }
    }

    @Override
    public void onNavigateAway(String tag) {
        FrameView loader = activity.loader;
        if (loader != null) {
            TextureView view = null;
            loader.attachPlayer((VideoFramesPlayerView) null, 0, 0);
            if (textureViewContainer != null) {
                if (textureViewContainer.getChildCount() > 0) {
                    view = (TextureView) textureViewContainer.getChildAt(0);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                    textureViewContainer.removeAllViews();
                }
                textureViewContainer.removeAllViews();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_video_loaded, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; only the pictures item acts.
        final int id = item.getItemId();
        if (id == R.id.action_extracted_pictures) {
            activity.navigateToMyImages();
        }
        return true;
    }

    /**
     * Opens the extractor with a decoder on the TextureView's surface, like openExtractor but
     * drawing to the screen, then picks the route: the decoder thumbnail run when opening worked,
     * the native run otherwise. The TextureView must already be in the container.
     */
    public static void initPlayer(VideoFramesFragment fragment) {
        String thumbsDir = fragment.activity.getThumbnailsDir();
        MainActivity activity = fragment.activity;
        String path = fragment.videoUri;
        boolean opened;
        if (activity.mediaExtractor == null) {
            activity.mediaExtractor = new MediaExtractor();
            Uri source = Uri.fromFile(new File(path));
            try {
                fragment.activity.mediaExtractor.setDataSource(fragment.activity, source, null);
                int trackCount = fragment.activity.mediaExtractor.getTrackCount();
                for (int t = 0; t < trackCount; t++) {
                    fragment.activity.mediaExtractor.unselectTrack(t);
                }
                TextureView textureView = (TextureView) fragment.textureViewContainer.getChildAt(0);
                for (int t = 0; t < trackCount; t++) {
                    MediaFormat format = fragment.activity.mediaExtractor.getTrackFormat(t);
                    fragment.activity.extractor = VideoDecoder.create(format, new Surface(textureView.getSurfaceTexture()));
                    if (fragment.activity.extractor != null) {
                        fragment.activity.mediaExtractor.selectTrack(t);
                        fragment.activity.mediaFormat = format;
                        break;
                    }
                }
                opened = true;
            } catch (Exception ex) {
                MediaExtractor extractor = fragment.activity.mediaExtractor;
                if (extractor != null) {
                    extractor.release();
                    fragment.activity.mediaExtractor = null;
                }
                ex.printStackTrace();
                opened = false;
            }
        } else {
            opened = true;
        }
        activity.extracting = opened;
        fragment.textureViewContainer.setVisibility(View.GONE);

        if (fragment.activity.extracting) {
            fragment.setThumbnailsEnabled(true);

            RawVideoInfo info = fragment.activity.videoInfo;
            if (info != null) {
                int width = info.width;
                // Same thumbnail size as showSingleFrame: pixelsPerUnit wide, height from the
                // ratio, each side capped by the video's size.
                float aspect = width / (info.height * 1.0F);

                int w = (int) ThumbnailsView.pixelsPerUnit;
                int h = (int) (w / aspect);

                if (w >= width) {
                    w = width;
                }
                int height = fragment.activity.videoInfo.height;
                if (h >= height) {
                    h = height;
                }
                new ThumbnailsTask(fragment).execute(w, h, new VideoPathCallback(fragment, thumbsDir));
            }
        } else {
            fragment.showSingleFrame();
        }
    }

    /** last scroll direction reported by the thumbnails strip */
    public boolean scrollingForward = true;

    /**
     * Static accessors for the listeners, runnables and views that act for this fragment. Each
     * setter returns the value it was given.
     */
    public static MainActivity getModel(VideoFramesFragment fragment) {
        return fragment.activity;
    }

    public static MainActivity getHostActivity(VideoFramesFragment fragment) {
        return fragment.activity;
    }

    public static View getRootView(VideoFramesFragment fragment) {
        return fragment.rootView;
    }

    public static ProgressCircle getProgressCircle(VideoFramesFragment fragment) {
        return fragment.progressCircle;
    }

    public static VideoFramesPlayerView getPlayerView(VideoFramesFragment fragment) {
        return fragment.framesPlayer;
    }

    public static ThumbnailsView getThumbnailsView(VideoFramesFragment fragment) {
        return fragment.thumbnailsView;
    }

    public static VideoView getVideoView(VideoFramesFragment fragment) {
        return fragment.videoView;
    }

    public static LinearLayout getTextureContainer(VideoFramesFragment fragment) {
        return fragment.textureViewContainer;
    }

    public static ByteBuffer getFrameBuffer(VideoFramesFragment fragment) {
        return fragment.frameBuffer;
    }

    /** the decoded path of the video being browsed */
    public static String getVideoPath(VideoFramesFragment fragment) {
        return fragment.videoUri;
    }

    public static Runnable getFrameUpdater(VideoFramesFragment fragment) {
        return fragment.frameUpdater;
    }

    /** the VideoView position to resume from, in milliseconds */
    public static int getPlaybackPosition(VideoFramesFragment fragment) {
        return fragment.videoSeekMillis;
    }

    /**
     * One flag, reset by loadVideoInfo, settles which path takes the texture: the first of
     * PlayerSurfaceListener (the surface arrived) and DetachTextureRunnable (it did not, in time)
     * sets it, and the other then does nothing.
     */
    public static boolean isTextureClaimed(VideoFramesFragment fragment) {
        return fragment.textureClaimed;
    }

    public static boolean setTextureClaimed(VideoFramesFragment fragment, boolean claimed) {
        fragment.textureClaimed = claimed;
        return claimed;
    }

    public static MediaPlayer setMediaPlayer(VideoFramesFragment fragment, MediaPlayer mediaPlayer) {
        fragment.mediaPlayer = mediaPlayer;
        return mediaPlayer;
    }

    /** set by takeSnapshot until the capture ends or the "extracting" notice shows */
    public static boolean isSnapshotRequested(VideoFramesFragment fragment) {
        return fragment.snapshotRequested;
    }

    public static boolean setSnapshotRequested(VideoFramesFragment fragment, boolean requested) {
        fragment.snapshotRequested = requested;
        return requested;
    }

    /** set by the play button until the VideoView fails or a scroll stops it */
    public static boolean isPlaying(VideoFramesFragment fragment) {
        return fragment.playing;
    }

    public static boolean setPlaying(VideoFramesFragment fragment, boolean playing) {
        fragment.playing = playing;
        return playing;
    }

    public static boolean keepsPlayingAfterScroll(VideoFramesFragment fragment) {
        return fragment.keepPlayingAfterScroll;
    }

    public static boolean isAutoAdvance(VideoFramesFragment fragment) {
        return fragment.autoAdvance;
    }

    public static boolean isUserScrubbing(VideoFramesFragment fragment) {
        return fragment.userScrubbing;
    }

    public static boolean setScrubbing(VideoFramesFragment fragment, boolean scrubbing) {
        fragment.userScrubbing = scrubbing;
        return scrubbing;
    }

    public static boolean setSeekRequested(VideoFramesFragment fragment, boolean requested) {
        fragment.seekRequested = requested;
        return requested;
    }

    /**
     * false from a slider drag until the next advanceFrame: SeekToTimeTask then only seeks to
     * sync samples
     */
    public static boolean setSliderActive(VideoFramesFragment fragment, boolean active) {
        fragment.sliderActive = active;
        return active;
    }

    /** a false clears the wait for a frame that captureFrame set */
    public static boolean setSnapshotPending(VideoFramesFragment fragment, boolean pending) {
        fragment.snapshotPending = pending;
        return pending;
    }

    public static boolean setFirstFrameShown(VideoFramesFragment fragment, boolean shown) {
        fragment.firstFrameShown = shown;
        return shown;
    }

    public static boolean isFrameSeekBusy(VideoFramesFragment fragment) {
        return fragment.frameSeekBusy;
    }

    /**
     * The slider is kept in step by SeekSyncRunnable while the thumbnails are touched, and by
     * onScrollPosition otherwise.
     */
    public static boolean isThumbnailsTouched(VideoFramesFragment fragment) {
        return fragment.thumbnailsTouched;
    }

    public static boolean setThumbnailsTouched(VideoFramesFragment fragment, boolean touched) {
        fragment.thumbnailsTouched = touched;
        return touched;
    }

    /**
     * Same value as getSeekTime, both set together by seekFromThumbnails.
     */
    public static int getCurrentTime(VideoFramesFragment fragment) {
        return fragment.currentSeconds;
    }

    public static int getSeekTime(VideoFramesFragment fragment) {
        return fragment.targetSeconds;
    }

    /** true while the thumbnails drive the frame display, false once the strip is idle */
    public static boolean setScrolling(VideoFramesFragment fragment, boolean scrolling) {
        fragment.scrolling = scrolling;
        return scrolling;
    }

    /** the count of fast jumps that onScrollPosition keeps */
    public static int setScrollCount(VideoFramesFragment fragment, int count) {
        fragment.scrollCount = count;
        return count;
    }

    public static float setThumbnailsPosition(VideoFramesFragment fragment, float seconds) {
        fragment.thumbnailsPosition = seconds;
        return seconds;
    }

    /** the time the next advanceFrame steps from */
    public static float setAdvanceStart(VideoFramesFragment fragment, float seconds) {
        fragment.advanceStartSeconds = seconds;
        return seconds;
    }

    public static boolean setScrollingForward(VideoFramesFragment fragment, boolean forward) {
        fragment.scrollingForward = forward;
        return forward;
    }

    /** the strip's velocity, handed over on every draw */
    public static void setVelocity(VideoFramesFragment fragment, float velocity) {
        fragment.onScrollPosition(velocity);
    }

    public static void handleClick(VideoFramesFragment fragment, View v) {
        fragment.handleClick(v);
    }

    public static void loadVideo(VideoFramesFragment fragment, String path, float interval, float duration) {
        fragment.loadVideo(path, interval, duration);
    }

    public static void loadVideoInfo(VideoFramesFragment fragment, VideoItem item) {
        fragment.loadVideoInfo(item);
    }

    public static void onScrollPosition(VideoFramesFragment fragment, float scrollPos) {
        fragment.onScrollPosition(scrollPos);
    }

    public static void setSliderProgress(VideoFramesFragment fragment, float seconds) {
        fragment.setSliderProgress(seconds);
    }

    public static void setThumbnailsEnabled(VideoFramesFragment fragment, boolean enable) {
        fragment.setThumbnailsEnabled(enable);
    }

    public static void setVisibleView(VideoFramesFragment fragment, int id) {
        fragment.setVisibleView(id);
    }

    public static void updateFrameDisplay(VideoFramesFragment fragment) {
        fragment.updateFrameDisplay();
    }

    public static void captureFrame(VideoFramesFragment fragment) {
        fragment.captureFrame();
    }

    public static void seekToFrame(VideoFramesFragment fragment, long timeUs, boolean takeFragment) {
        fragment.seekToFrame(timeUs, takeFragment);
    }

    public static void seekToFrameAsync(VideoFramesFragment fragment, long timeUs) {
        fragment.seekToFrameAsync(timeUs);
    }

    public static void showExtractedImage(VideoFramesFragment fragment, String path) {
        fragment.showExtractedImage(path);
    }

    public static void pausePlayback(VideoFramesFragment fragment) {
        fragment.pausePlayback();
    }

    /**
     * The preview's delete button: the saved picture becomes the file that deleteTempFile
     * removes, with its MediaStore row.
     */
    public static void setTempFile(VideoFramesFragment fragment, String path) {
        fragment.tempFilePath = path;
    }

    // rethrows checked exceptions unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so Java's checked exception rules
        // accept it; the cast is erased and the Throwable is thrown as it is. Callers write throw
        // before the call only so flow analysis sees the method end.
        throw (T) thrown;
    }
}
