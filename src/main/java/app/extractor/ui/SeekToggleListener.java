/*
 * When the capture preview switches to frame mode, cancels the model's extraction; switching the
 * other way does nothing.
 */
package app.extractor.ui;

import app.dialog.CapturePreviewFragment;

public class SeekToggleListener implements CapturePreviewFragment.PreviewHost {
    public final VideoFramesFragment owner;

    public SeekToggleListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onToggleChanged(boolean isFrame) {
        if (isFrame) {
            VideoFramesFragment.getModel(owner).cancelExtraction();
        }
    }
}
