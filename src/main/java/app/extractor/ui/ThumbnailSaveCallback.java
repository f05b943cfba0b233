/*
 * Saves a captured frame as an image and shows it, or seeks again when no frame came back.
 */
package app.extractor.ui;

import android.graphics.Bitmap;
import android.view.View;

import app.util.BitmapSaver;

import com.pellania.pictureextractor.R;

public class ThumbnailSaveCallback implements VideoFramesFragment.FrameCaptureTask.FrameCallback {
    public final VideoFramesFragment owner;

    public ThumbnailSaveCallback(VideoFramesFragment owner, long timeUs) {
        this.owner = owner;
        startTime = timeUs;
    }

    public final long startTime;

    @Override
    public void onFrameReady(Bitmap frame) {
        if (frame != null) {
            // The bitmap is recycled only after save has returned its path.
            String path = BitmapSaver.save(VideoFramesFragment.getModel(owner), frame, true);
            frame.recycle();
            // Clearing the snapshot flag keeps a pending ShowExtractingRunnable from showing the
            // indicator.
            VideoFramesFragment.setSnapshotRequested(owner, false);
            View contentView = VideoFramesFragment.getRootView(owner);
            contentView.findViewById(R.id.tv_extracting).setVisibility(View.GONE);
            VideoFramesFragment.showExtractedImage(owner, path);
        } else {
            // A null frame seeks again to the same time with the flag set to true.
            VideoFramesFragment.seekToFrame(owner, startTime, true);
        }
    }
}
