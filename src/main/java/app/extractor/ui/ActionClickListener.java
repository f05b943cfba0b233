/*
 * Forwards every click it receives to the list fragment's handleClick, passing the clicked view
 * through unchanged.
 */
package app.extractor.ui;

import android.view.View;

public class ActionClickListener implements View.OnClickListener {
    public final VideoListFragment fragment;

    public ActionClickListener(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.handleClick(view);
    }
}
