/*
 * When run, starts the activity's background work for the list fragment it was created with.
 */
package app.extractor.ui;

public class RefreshRunnable implements Runnable {
    public final VideoListFragment fragment;

    public RefreshRunnable(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        VideoListFragment.activityOf(fragment).startBackgroundWork();
    }
}
