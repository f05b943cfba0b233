/*
 * Once the media player is prepared, hands it to the frames fragment and invalidates the
 * thumbnails view so it redraws.
 */
package app.extractor.ui;

import android.media.MediaPlayer;

public class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoFramesFragment owner;

    public PreparedListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        VideoFramesFragment.setMediaPlayer(owner, mp);
        VideoFramesFragment.getThumbnailsView(owner).invalidate();
    }
}
