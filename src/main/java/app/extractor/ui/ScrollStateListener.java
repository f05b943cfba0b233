/*
 * Tracks whether the video list is moving: any non-idle scroll state marks a reload pending, and
 * returning to idle clears it.
 */
package app.extractor.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollStateListener extends RecyclerView.OnScrollListener {
    public final VideoListFragment fragment;

    public ScrollStateListener(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Scroll distances are ignored; only state changes matter.
     */
    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            VideoListFragment.setReloadPending(fragment, true);
        }else{
            VideoListFragment.setReloadPending(fragment, false);
        }
    }
}
