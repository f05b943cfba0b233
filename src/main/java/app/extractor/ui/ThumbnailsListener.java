/*
 * Holds the frames fragment as a thumbnails view listener; it overrides no methods.
 */
package app.extractor.ui;

import com.pellania.pictureextractor.ThumbnailsView;

public class ThumbnailsListener implements ThumbnailsView.ThumbnailsViewListener {
    public final VideoFramesFragment owner;

    public ThumbnailsListener(VideoFramesFragment owner) {
        this.owner = owner;
    }
}
