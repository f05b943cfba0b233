/*
 * Turns a media player error into UI state: a running playback is marked stopped and a sorry alert
 * is shown, then finishPlayer tears the player down in either case.
 */
package app.extractor.ui;

import android.media.MediaPlayer;

import com.pellania.pictureextractor.R;

/**
 * Reports a playback failure only while playing; the player is always finished.
 */
public class ErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoFramesFragment owner;

    public ErrorListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (VideoFramesFragment.isPlaying(owner)) {
            // Playing is cleared before the alert, so a further error finds it false and raises no
            // second alert.
            VideoFramesFragment.setPlaying(owner, false);
            VideoFramesFragment.getModel(owner).showOkAlert(
                    owner.getString(R.string.sorry),
                    owner.getString(R.string.video_cant_be_played), null);
        }
        VideoFramesFragment.finishPlayer(owner);
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call the
        // completion listener.
        return true;
    }
}
