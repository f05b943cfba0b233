/*
 * Re-enables scrolling in the video list, through its custom layout manager, when a video's
 * options popup closes.
 */
package app.extractor.ui;

import androidx.appcompat.widget.PopupMenu;

import com.pellania.pictureextractor.MyLinearLayoutManager;

public class PopupDismissListener implements PopupMenu.OnDismissListener {
    public final VideoOptionsMenuListener owner;

    public PopupDismissListener(VideoOptionsMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // The recycler view and its layout manager can each be null, and then nothing changes; the
        // manager is cast without a type check.
        if (owner.fragment.recyclerView != null) {
            MyLinearLayoutManager llm =
                    (MyLinearLayoutManager) owner.fragment.recyclerView.getLayoutManager();
            if (llm != null) {
                llm.scrollingEnabled = true;
            }
        }
    }
}
