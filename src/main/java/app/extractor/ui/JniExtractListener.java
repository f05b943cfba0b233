package app.extractor.ui;

import android.view.View;

import com.pellania.audio.JNI;
import com.pellania.pictureextractor.R;

/**
 * Ends a native extraction: progress and errors are ignored.
 */
public class JniExtractListener implements JNI.ProgressListener {
    public final VideoFramesFragment owner;
    public final JNI JNI;

    public JniExtractListener(VideoFramesFragment owner, JNI JNI) {
        this.owner = owner;
        this.JNI = JNI;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onResult(String path) {
        // The native frame buffer is released before the UI shows the result.
        JNI.releaseFrameBuffer();
        VideoFramesFragment.setExtracting(owner, false);
        View contentView = VideoFramesFragment.getRootView(owner);
        contentView.findViewById(R.id.tv_extracting).setVisibility(View.GONE);
        VideoFramesFragment.showExtractedImage(owner, path);
    }

    /**
     * An error leaves the extracting flag and the indicator as they were.
     */
    @Override
    public void onError(String message) {

    }
}
