/*
 * Lets a menu item's action view expand and collapse, and on collapse clears the search view's
 * text without submitting it.
 */
package app.extractor.ui;

import android.view.MenuItem;
import android.widget.SearchView;

public class ActionExpandListener implements MenuItem.OnActionExpandListener {
    public final SearchView searchView;

    /**
     * The fragment argument is not kept; only the search view is stored.
     */
    public ActionExpandListener(VideoListFragment fragment, SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        searchView.setQuery("", false);
        return true;
    }
}
