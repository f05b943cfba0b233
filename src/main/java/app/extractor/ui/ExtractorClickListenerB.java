/*
 * Forwards every click to the frames fragment's static handleClick, together with the fragment and
 * clicked view, like ExtractorClickListener.
 */
package app.extractor.ui;

import android.view.View;

public class ExtractorClickListenerB implements View.OnClickListener {
    public final VideoFramesFragment owner;

    public ExtractorClickListenerB(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        VideoFramesFragment.handleClick(owner, v);
    }
}
