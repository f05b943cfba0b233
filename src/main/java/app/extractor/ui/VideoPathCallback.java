package app.extractor.ui;

/**
 * Keeps the fragment and the video path, fixed at construction.
 */
public class VideoPathCallback implements VideoFramesFragment.ThumbnailsTask.ThumbnailsListener {
    public final VideoFramesFragment owner;

    public VideoPathCallback(VideoFramesFragment owner, String path) {
        this.owner = owner;
        videoPath = path;
    }

    public final String videoPath;
}
