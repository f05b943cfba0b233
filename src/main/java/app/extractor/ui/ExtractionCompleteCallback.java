/*
 * Follows a native thumbnail extraction: progress drives the progress circle when it exists, a
 * result measures the speed, saves the interval and source video as preferences and reloads
 * thumbnails from the output folder, and an error hides the progress and player views before
 * finishing the extraction with the message.
 */
package app.extractor.ui;

import android.view.View;

import app.util.BitmapSaver;

import com.pellania.audio.JNI;
import com.pellania.pictureextractor.R;

public class ExtractionCompleteCallback implements JNI.ProgressListener {
    public final VideoFramesFragment owner;

    public ExtractionCompleteCallback(VideoFramesFragment owner, long time, JNI jni, String path) {
        this.owner = owner;
        startTime = time;
        this.jni = jni;
        this.path = path;
    }

    public final long startTime;
    public final JNI jni;
    public final String path;

    @Override
    public void onProgress(int progress) {
        // The circle can be null, and then the update is skipped.
        if (VideoFramesFragment.getProgressCircle(owner) != null) {
            VideoFramesFragment.getProgressCircle(owner).setProgress(progress);
        }
    }

    @Override
    public void onResult(String interval) {
        // startTime is a System.currentTimeMillis stamp taken when extraction began, so elapsed
        // covers the whole run in milliseconds.
        long elapsed = System.currentTimeMillis() - startTime;
        // The frame count is duration divided by interval, rounded up; for example a duration of
        // 10 at interval 4.0 gives ceil(2.5) = 3, so 900 ms elapsed is 300 ms per frame.
        float timePerFrame = elapsed / (1f *
                (int) Math.ceil(VideoFramesFragment.getModel(owner).videoInfo.duration / Float.parseFloat(interval)));
        // Under 120 ms per frame marks the device as fast.
        VideoFramesFragment.getModel(owner).fastDevice = timePerFrame < 120;
        BitmapSaver.savePreference(owner.getContext(), "thumbs_interval", interval);
        BitmapSaver.savePreference(owner.getContext(), "src_video", VideoFramesFragment.getVideoPath(owner));
        float interval2 = Float.parseFloat(interval);
        // The old frame buffer and native thumbnail are released before the new thumbnails load.
        VideoFramesFragment.getFrameBuffer(owner).clear();
        jni.releaseThumbnail();
        VideoFramesFragment.loadVideo(owner, path, interval2, VideoFramesFragment.getModel(owner).videoInfo.duration);
        VideoFramesFragment.setThumbnailsEnabled(owner, false);
    }

    @Override
    public void onError(String message) {
        View contentView = VideoFramesFragment.getRootView(owner);
        contentView.findViewById(R.id.progress_circle_cont).setVisibility(View.GONE);
        VideoFramesFragment.getPlayerView(owner).setVisibility(View.GONE);
        VideoFramesFragment.getVideoView(owner).setVisibility(View.GONE);
        VideoFramesFragment.finishExtraction(owner, jni, message);
    }
}
