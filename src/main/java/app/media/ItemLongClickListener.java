/*
 * A long press on a row's play area opens the same item menu as the more button, anchored on that
 * row's video_show_more view, after list scrolling is switched off.
 */
package app.media;

import android.view.View;

import app.extractor.ui.VideoOptionsMenuListener;

import com.pellania.pictureextractor.MyLinearLayoutManager;
import com.pellania.pictureextractor.R;

public class ItemLongClickListener implements View.OnLongClickListener {

    public final VideoAdapter adapter;
    public final View itemView;

    public ItemLongClickListener(VideoAdapter adapter, View itemView) {
        this.adapter = adapter;
        this.itemView = itemView;
    }

    @Override
    public boolean onLongClick(View v) {
        if(adapter.listener != null) {
            ((MyLinearLayoutManager)adapter.recyclerView.getLayoutManager()).scrollingEnabled = false;
            int position = VideoAdapter.positionOf(adapter, v);
            ((VideoOptionsMenuListener)adapter.listener).showVideoMenu(itemView.findViewById(R.id.video_show_more), position);
            // Returning true consumes the long press. With no listener set it returns false, so
            // the press is not consumed.
            return true;
        }
        return false;
    }
}
