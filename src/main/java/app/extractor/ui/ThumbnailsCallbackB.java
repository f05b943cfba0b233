/*
 * Holds the frames fragment as a thumbnails scroll listener; it overrides no methods.
 */
package app.extractor.ui;

import com.pellania.pictureextractor.ThumbnailsView;

public class ThumbnailsCallbackB implements ThumbnailsView.ThumbnailsViewScrollListener {
    public final VideoFramesFragment owner;

    public ThumbnailsCallbackB(VideoFramesFragment owner) {
        this.owner = owner;
    }
}
