/*
 * When run, calls reloadOf with the list fragment it was created with.
 */
package app.extractor.ui;

public class ReloadRunnable implements Runnable {
    public final VideoListFragment fragment;

    public ReloadRunnable(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        VideoListFragment.reloadOf(fragment);
    }
}
