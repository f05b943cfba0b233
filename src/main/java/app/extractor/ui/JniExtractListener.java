package app.extractor.ui;

import android.view.View;

import com.pellania.audio.JNI;
import com.pellania.pictureextractor.R;

/**
 * Ends a native extraction: progress is ignored, and an error ends it without the preview.
 */
public class JniExtractListener implements JNI.ProgressListener {
    public final VideoFramesFragment owner;
    public final JNI jni;

    public JniExtractListener(VideoFramesFragment owner, JNI jni) {
        this.owner = owner;
        this.jni = jni;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onResult(String path) {
        // The native frame buffer is released before the UI shows the result.
        jni.releaseFrameBuffer();
        VideoFramesFragment.setSnapshotRequested(owner, false);
        View contentView = VideoFramesFragment.getRootView(owner);
        contentView.findViewById(R.id.tv_extracting).setVisibility(View.GONE);
        VideoFramesFragment.showExtractedImage(owner, path);
    }

    /**
     * An error releases the frame buffer and clears the snapshot flag and the indicator.
     */
    @Override
    public void onError(String message) {
        jni.releaseFrameBuffer();
        VideoFramesFragment.setSnapshotRequested(owner, false);
        VideoFramesFragment.getRootView(owner).findViewById(R.id.tv_extracting).setVisibility(View.GONE);
    }
}
