package app.extractor.ui;

import android.media.MediaPlayer;

/**
 * Seek mode goes back to 0 before playback is reset.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoFramesFragment owner;

    public CompletionListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        VideoFramesFragment.setSeekMode(owner, 0);
        VideoFramesFragment.resetPlayback(owner);
        VideoFramesFragment.resetPlayback(owner);
    }
}
