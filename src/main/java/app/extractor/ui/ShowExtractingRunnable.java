package app.extractor.ui;

import android.view.View;

import com.pellania.pictureextractor.R;

/**
 * Acts only while the snapshot flag is set, and clears it first, so a repeated post shows the
 * indicator once.
 */
public class ShowExtractingRunnable implements Runnable {
    public final VideoFramesFragment owner;

    public ShowExtractingRunnable(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (VideoFramesFragment.isSnapshotRequested(owner)) {
            VideoFramesFragment.setSnapshotRequested(owner, false);
            View contentView = VideoFramesFragment.getRootView(owner);
            contentView.findViewById(R.id.tv_extracting).setVisibility(View.VISIBLE);
        }
    }
}
