package app.extractor.ui;

import android.media.MediaPlayer;

/**
 * The frames player shows again, and the time label, slider and thumbnails move to the end.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoFramesFragment owner;

    public CompletionListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        VideoFramesFragment.setVisibleView(owner, 0);
        VideoFramesFragment.moveToEnd(owner);
    }
}
