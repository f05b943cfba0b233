/*
 * Restores the frames screen once its video is ready: it attaches the player surface at the
 * video's size, loads thumbnails at the saved interval, then picks a start offset and pushes it to
 * the scroll position, slider and frame display.
 */
package app.extractor.ui;

import android.preference.PreferenceManager;

public class ApplyPlaybackPositionRunnable implements Runnable {
    public final VideoFramesFragment owner;

    public ApplyPlaybackPositionRunnable(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        VideoFramesFragment.getModel(owner).loader.attachPlayer(
                VideoFramesFragment.getPlayerView(owner),
                VideoFramesFragment.getModel(owner).videoInfo.width,
                VideoFramesFragment.getModel(owner).videoInfo.height);
        // The interval preference is stored as a string and defaults to "4.0"; parseFloat turns it
        // into the float passed to loadVideo.
        float interval = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(owner.getContext()).getString(
                "thumbs_interval", "4.0"));
        VideoFramesFragment.loadVideo(owner, VideoFramesFragment.getModel(owner).getThumbnailsDir(), interval,
                VideoFramesFragment.getModel(owner).videoInfo.duration);
        // The playback position is divided by 1000 to give the offset; for example 12500 becomes
        // 12.5.
        VideoFramesFragment.getThumbnailsView(owner).targetOffset =
                VideoFramesFragment.getPlaybackPosition(owner) / 1000f;
        // While extracting, the start time divided by a million replaces that offset, so 3000000
        // gives 3.0; otherwise a playable video seeks to the saved position.
        if (VideoFramesFragment.getModel(owner).extracting) {
            VideoFramesFragment.getThumbnailsView(owner).targetOffset =
                    VideoFramesFragment.getModel(owner).startTime / 1000000f;
        } else {
            if (VideoFramesFragment.getModel(owner).videoPlayable) {
                VideoFramesFragment.getVideoView(owner).seekTo(VideoFramesFragment.getPlaybackPosition(owner));
            }
        }
        // These three updates all read targetOffset, so they run only after it has its final
        // value.
        VideoFramesFragment.onScrollPosition(owner, VideoFramesFragment.getThumbnailsView(owner).targetOffset);
        VideoFramesFragment.setSliderProgress(owner, VideoFramesFragment.getThumbnailsView(owner).targetOffset);
        VideoFramesFragment.updateFrameDisplay(owner);
    }
}
