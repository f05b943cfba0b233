/*
 * Draws a captured frame into the model's loader and recycles the bitmap, then continues seeking
 * asynchronously to the stored time.
 */
package app.extractor.ui;

import android.graphics.Bitmap;

public class PreviewFrameCallback implements VideoFramesFragment.FrameCaptureTask.FrameCallback {
    public final VideoFramesFragment owner;

    public PreviewFrameCallback(VideoFramesFragment owner, long timeUs) {
        this.owner = owner;
        startTime = timeUs;
    }

    /**
     * Time from the constructor's timeUs argument.
     */
    public final long startTime;

    @Override
    public void onFrameReady(Bitmap frame) {
        // A null frame skips drawing, but the seek still runs.
        if (frame != null) {
            VideoFramesFragment.getModel(owner).loader.drawFrame(frame);
            frame.recycle();
        }
        VideoFramesFragment.seekToFrameAsync(owner, startTime);
    }
}
