/*
 * Handles clicks on the three clickable parts of a video row and dispatches on the clicked view's
 * id. The checkbox container toggles the row's selection, but only in selection mode. The play
 * area hands the row's item to the activity. The more button opens the item menu. It expects
 * adapter.listener to be a VideoOptionsMenuListener, reaches the fragment and its items through
 * it, and does nothing while no listener is set.
 */
package app.media;

import android.view.View;
import android.widget.CheckBox;

import app.util.Helpers;

import app.extractor.ui.VideoListFragment;
import app.extractor.ui.VideoOptionsMenuListener;

import com.pellania.pictureextractor.MyLinearLayoutManager;
import com.pellania.pictureextractor.R;

public class ItemClickListener implements View.OnClickListener {

    public final VideoAdapter adapter;

    public ItemClickListener(VideoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        if(adapter.listener != null) {
            int action = view.getId();
            switch(action) {
                case R.id.checkbox_cont:
                    if (adapter.selectionMode) {
                        CheckBox checkBox = view.findViewById(R.id.row_checkbox);
                        // The new state is the opposite of the box's current one, and
                        // selectedCount moves with it. For example, 3 selected plus an unchecked
                        // box gives 4.
                        boolean currentState = !checkBox.isChecked();
                        adapter.selectedCount += (currentState) ? 1 : -1;
                        checkBox.setChecked(currentState);
                        // The click lands on the container, so its parent view is the one
                        // positionOf resolves to an adapter position.
                        int position = VideoAdapter.positionOf(adapter, (View)view.getParent());
                        VideoOptionsMenuListener listener = (VideoOptionsMenuListener)adapter.listener;
                        listener.fragment.items.get(position).
                                checked = currentState;
                        // The fragment's menu is refreshed with the updated count.
                        VideoListFragment.updateMenuOf(listener.fragment, adapter.selectedCount);
                    }
                    break;
                case R.id.row_play_video:
                    int position = VideoAdapter.positionOf(adapter, view);
                    VideoOptionsMenuListener listener = (VideoOptionsMenuListener)adapter.listener;
                    // Hides the keyboard before playback, only while it is shown.
                    if(VideoListFragment.activityOf(listener.fragment).keyboardShown) Helpers.hideKeyboard(VideoListFragment.activityOf(listener.fragment));
                    // The item passed on is the same VideoItem object held in fragment.items at
                    // that position.
                    VideoListFragment.activityOf(listener.fragment).onExtractionFinished(listener.fragment.items.get(position));
                    break;
                case R.id.video_show_more:
                    ((MyLinearLayoutManager)adapter.recyclerView.getLayoutManager()).scrollingEnabled = false;
                    position = VideoAdapter.positionOf(adapter, (View)view.getParent());
                    listener = (VideoOptionsMenuListener)adapter.listener;
                    listener.showVideoMenu(view, position);
                    break;
            }
        }
    }
}
