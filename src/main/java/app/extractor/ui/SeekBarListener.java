/*
 * Connects the time slider to the frames screen. Starting a drag marks scrubbing and a seek
 * request, pauses playback and switches views. A progress change under auto-advance scrolls the
 * thumbnails to the slider's time. Releasing ends scrubbing and refreshes the shown frame.
 */
package app.extractor.ui;

import android.widget.SeekBar;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final VideoFramesFragment owner;

    public SeekBarListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Acts only under auto-advance; progress and fromUser are not read, and the time comes
        // from getSliderSeconds.
        if (VideoFramesFragment.isAutoAdvance(owner)) {
            float val = VideoFramesFragment.getSliderSeconds(owner);
            VideoFramesFragment.setSliderProgress(owner, val);
            VideoFramesFragment.getThumbnailsView(owner).scrollToOffset(val);
            VideoFramesFragment.getThumbnailsView(owner).invalidate();
        }
    }

    /**
     * Extraction shows view 2 and a prepared player view 0. When neither holds, playback is
     * not paused and the visible view stays unchanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        VideoFramesFragment.setScrubbing(owner, true);
        VideoFramesFragment.setSeekRequested(owner, true);
        if (VideoFramesFragment.getModel(owner).extracting) {
            owner.pausePlayback();
            VideoFramesFragment.setVisibleView(owner, 2);
        } else if (VideoFramesFragment.getModel(owner).videoPlayable) {
            owner.pausePlayback();
            VideoFramesFragment.setVisibleView(owner, 0);
        }
        // loader must be non-null here, unlike in SeekSyncRunnable, which checks for null.
        if (VideoFramesFragment.getModel(owner).loader.isContinuous()) {
            // A continuous loader's decoder is put into single-frame mode for the drag.
            VideoFramesFragment.getModel(owner).loader.decoder.setSingleFrameMode(true);
        }
        // The slider is marked inactive after the view switch.
        VideoFramesFragment.setSliderActive(owner, false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        VideoFramesFragment.setScrubbing(owner, false);
        // The frame display refreshes once the finger lifts, so it shows the final position.
        VideoFramesFragment.updateFrameDisplay(owner);
    }
}
