/*
 * The video is read from the model when this runs, not when it is posted, so it follows later
 * changes.
 */
package app.extractor.ui;

/**
 * Reloads video info using the model's currentVideo.
 */
public class RefreshProgressRunnable implements Runnable {
    public final VideoFramesFragment owner;

    public RefreshProgressRunnable(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        VideoFramesFragment.loadVideoInfo(owner, VideoFramesFragment.getModel(owner).currentVideo);
    }
}
