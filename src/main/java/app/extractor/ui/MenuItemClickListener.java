/*
 * Opens the search action on a menu tap: the item's action view expands, the search view takes
 * focus and the soft keyboard is toggled on.
 */
package app.extractor.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

public class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final VideoListFragment fragment;

    public MenuItemClickListener(VideoListFragment fragment, SearchView searchView) {
        this.fragment = fragment;
        this.searchView = searchView;
    }

    public final SearchView searchView;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        item.expandActionView();
        searchView.onActionViewExpanded();
        searchView.requestFocus();
        // The input method service can be null, and then the keyboard is simply not toggled.
        InputMethodManager imm = (InputMethodManager) VideoListFragment.activityOf(fragment).getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        // Returning true marks the click as consumed.
        return true;
    }
}
