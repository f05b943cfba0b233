package app.extractor.ui;

/**
 * Keeps the fragment and the thumbnails folder, fixed at construction.
 */
public class VideoPathCallback implements VideoFramesFragment.ThumbnailsTask.ThumbnailsListener {
    public final VideoFramesFragment owner;

    public VideoPathCallback(VideoFramesFragment owner, String path) {
        this.owner = owner;
        thumbsDir = path;
    }

    public final String thumbsDir;
}
