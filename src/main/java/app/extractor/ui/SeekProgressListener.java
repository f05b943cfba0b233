/*
 * Reacts to a change in the frame view's seek position: it clears any pending snapshot, resets the
 * first-frame flag and redraws thumbnails while the user scrubs, and captures a frame when a frame
 * seek is busy.
 */
package app.extractor.ui;

import app.videoframes.FrameView;

public class SeekProgressListener implements FrameView.PositionListener {
    public final VideoFramesFragment owner;

    public SeekProgressListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSeekChanged(float timeSec) {
        // timeSec is not read; each change only drives flags and capture.
        VideoFramesFragment.setSnapshotPending(owner, false);
        if (VideoFramesFragment.isUserScrubbing(owner)) {
            VideoFramesFragment.setFirstFrameShown(owner, false);
            VideoFramesFragment.getThumbnailsView(owner).invalidate();
        }
        if (VideoFramesFragment.isFrameSeekBusy(owner)) {
            // View 0 (the frames player) shows again before capture starts.
            VideoFramesFragment.setVisibleView(owner, 0);
            VideoFramesFragment.captureFrame(owner);
        }
    }
}
