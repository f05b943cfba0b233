/*
 * Feeds search text into the list fragment's query, except for one event right after a dialog was
 * shown.
 */
package app.extractor.ui;

import android.widget.SearchView;

public class QueryTextListener implements SearchView.OnQueryTextListener {
    public final VideoListFragment fragment;

    public QueryTextListener(VideoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!VideoListFragment.activityOf(fragment).dialogShown) {
            fragment.setQuery(query);
        }
        // The flag is cleared after every event, so only the first submit or change after a dialog
        // is skipped.
        VideoListFragment.activityOf(fragment).dialogShown = false;
        // Returning false lets the search view do its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (!VideoListFragment.activityOf(fragment).dialogShown) {
            fragment.setQuery(newText);
        }
        VideoListFragment.activityOf(fragment).dialogShown = false;
        return false;
    }
}
