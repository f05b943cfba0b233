/*
 * Keeps the slider in step with playback while the thumbnails are touched, posting the fragment's
 * frame updater every 250 ms until the current time trails the seek time by a small margin.
 */
package app.extractor.ui;

import android.view.View;

import app.util.BitmapSaver;

public class SeekSyncRunnable implements Runnable {
    public final VideoFramesFragment owner;

    public SeekSyncRunnable(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // When the thumbnails are not touched, nothing is posted again.
        if (VideoFramesFragment.isThumbnailsTouched(owner)) {
            // diff is current time minus seek time, so it is negative while playback is still
            // behind the seek target.
            float diff = VideoFramesFragment.getCurrentTime(owner) -
                    VideoFramesFragment.getSeekTime(owner);

            // With a 2x scale from dpToPx, this stops when -32 < diff < -4. The decoder leaves
            // single-frame mode and the updater is not reposted, which ends the loop.
            if (diff < -BitmapSaver.dpToPx(VideoFramesFragment.getModel(owner), 2.0F) &&
                    diff > -BitmapSaver.dpToPx(VideoFramesFragment.getModel(owner), 16.0F) &&
                    VideoFramesFragment.getModel(owner).loader != null &&
                    !VideoFramesFragment.getModel(owner).loader.isContinuous()) {
                VideoFramesFragment.getModel(owner).loader.decoder.setSingleFrameMode(false);
                return;
            }
            // Otherwise the slider moves to the current time and the updater is posted again after
            // 250 ms.
            VideoFramesFragment.setSliderProgress(owner, VideoFramesFragment.getCurrentTime(owner));
            View contentView = VideoFramesFragment.getRootView(owner);
            contentView.postDelayed(VideoFramesFragment.getFrameUpdater(owner), 250);
        }
    }
}
